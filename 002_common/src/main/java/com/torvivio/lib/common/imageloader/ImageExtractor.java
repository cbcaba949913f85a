/*
 * Turns a video file path into a thumbnail bitmap for the image loader. The inherited processing
 * hook converts its data object to a string. extractBitmap pulls a mini-size frame from the file
 * through the platform thumbnail utility. The frame is then scaled to the width and height held by
 * the parent resizer, and a missing file or failed extraction yields null.
 */
package com.torvivio.lib.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class ImageExtractor extends ImageResizer {

	private static final String TAG = ImageExtractor.class.getSimpleName();
	
	private Context mContext;
	
	public ImageExtractor(Context context, int imageWidth, int imageHeight) {
		super(context, imageWidth, imageHeight);
		mContext = context;
	}

	public ImageExtractor(Context context, int imageSize) {
		super(context, imageSize);
		mContext = context;
	}

	@Override
    protected Bitmap processBitmap(Object data) {
        return processBitmap(String.valueOf(data));
    }
	
	private Bitmap processBitmap(String videoFilePath) {
        
    	Log.d(TAG, "processBitmap - " + videoFilePath);
        
        Bitmap bitmap = extractBitmap(mContext, videoFilePath);
        if (bitmap != null) {
        	// Scaling ignores aspect ratio, so with a 100x100 target a 512x384 frame is stretched
        	// to 100x100.
        	return Bitmap.createScaledBitmap(bitmap, 
        			mImageWidth, mImageHeight, true);
        }
        
        return bitmap;
	}
	
	public static Bitmap extractBitmap(Context context, String videoFilePath) {
		Log.d(TAG, "extractBitmap - extracting - " + videoFilePath);
		Bitmap bitmap = null;
		File videoFile = new File(videoFilePath);
		// The existence check skips the thumbnail call entirely for paths that name no file.
		if (videoFile.exists()) {
			bitmap = ThumbnailUtils.createVideoThumbnail(videoFilePath,
					MediaStore.Images.Thumbnails.MINI_KIND);
			if (bitmap != null)
				return bitmap;
		}
		return null;
	}
}
