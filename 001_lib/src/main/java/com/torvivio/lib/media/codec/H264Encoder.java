/*
 * Encodes raw frames in a preview image format to H.264 through buffer input, with output read by
 * EncoderBase's dequeue thread. The constructor stores size, bit rate, frame rate and codec color
 * format, works out the byte size of one frame, and only then calls init(), because init() reads
 * these fields to build the MediaFormat. Longer frames are cut to that size before they are
 * queued.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.ColorFormat;
import com.torvivio.lib.media.reader.MediaReader;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264Encoder extends EncoderBase {

	public static final String TAG = MediaFormat.MIMETYPE_VIDEO_AVC;
	
	private int mFrameWidth = 720;
	private int mFrameHeight = 480;
	private int mBitRate = 1000000; // 1 Mbps
	private int mFrameRate = 30; // 30 fps
	private int I_FRAME_INTERVAL = 1; // 1 second

	private int mColorFormat;
	private int mCapacity = -1;

	public H264Encoder(int width, int height, int bitRate, int frameRate, int colorFomat,
			MediaEncoderCallback callback) throws IOException {
		
		super(MediaFormat.MIMETYPE_VIDEO_AVC, callback);
		
		mFrameWidth = width;
		mFrameHeight = height;
		mBitRate = bitRate;
		mFrameRate = frameRate;
		mColorFormat = colorFomat;

		// Must be set before init() starts the codec, because onData clamps each frame to this
		// size. The codec color format is sized through its preview format.
		mCapacity = getPreviewBufferSize(width, height, ColorFormat.getPreviewFormat(colorFomat, null));

		init();
	}

	@Override
	protected MediaFormat createMediaForamt() {
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				this.type, mFrameWidth, mFrameHeight);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
		return mediaFormat;
	}

	@Override
	protected void onConfigured() {
	}

	@Override
	public void onData(MediaReader reader, byte[] data, int length, long timestamp) {
		// Extra bytes past the computed frame size are dropped rather than queued.
		if (mCapacity < length) length = mCapacity;
		super.onData(reader, data, length, timestamp);
	}

	@Override
	public void onError(MediaReader reader, int what) {
	}

	private int getPreviewBufferSize(int previewWidth, int previewHeight, int previewFormat) {
		// YV12 pads each plane row: for 720x480, yStride 720 gives ySize 345600, cStride
		// align(360, 16) = 368 gives cSize 88320 per chroma plane, and the total is 522240 bytes.
		if (previewFormat == ImageFormat.YV12) {
			int yStride   = align(previewWidth, 16);
			int ySize = yStride * previewHeight;
			int cStride   = align(yStride/2, 16);
			int cSize = cStride * previewHeight / 2;
			return ySize + cSize * 2;
        } else {
			int bitPerPixel = ImageFormat.getBitsPerPixel(previewFormat);
			// Other formats are sized as width x height x bits per pixel / 8, e.g. 720x480 at 12
			// bits gives 518400 bytes.
			return previewWidth * previewHeight * bitPerPixel / 8;
        }
	}

	private int align(int toAlign, int alignment) {
		// Rounds up to a multiple of alignment, which must be a power of two for the mask to work:
		// align(360, 16) = 375 & ~15 = 368.
		return (toAlign + (alignment - 1)) & ~(alignment - 1);
	}
}
