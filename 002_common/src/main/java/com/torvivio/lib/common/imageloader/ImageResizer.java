package com.torvivio.lib.common.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Gives bitmaps of a fixed target size: processBitmap decodes the image file that its data names
 * and scales it to mImageWidth x mImageHeight. Subclasses override processBitmap for other inputs.
 */
public class ImageResizer {
	protected int mImageWidth;
	protected int mImageHeight;

	public ImageResizer(Context context, int imageWidth, int imageHeight) {
		mImageWidth = imageWidth;
		mImageHeight = imageHeight;
	}

	public ImageResizer(Context context, int imageSize) {
		this(context, imageSize, imageSize);
	}

	protected Bitmap processBitmap(Object data) {
		Bitmap bitmap = BitmapFactory.decodeFile(String.valueOf(data));
		if (bitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(bitmap, mImageWidth, mImageHeight, true);
	}
}
