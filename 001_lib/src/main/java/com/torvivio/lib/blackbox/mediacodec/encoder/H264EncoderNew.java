/*
 * H.264 encoder on the library's media.codec EncoderBase, with every format value fixed at
 * construction and init() called once they are set. It sizes one frame from the preview format
 * matching the color format and never passes more bytes than that to the base class.
 */
package com.torvivio.lib.blackbox.mediacodec.encoder;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.ColorFormat;
import com.torvivio.lib.media.codec.MediaEncoder;
import com.torvivio.lib.media.reader.MediaReader;

import java.io.IOException;

/**
 * for API level 16
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264EncoderNew extends com.torvivio.lib.media.codec.EncoderBase {
	public final static String TAG = "video/avc";

	private int mFrameWidth = 720;
	private int mFrameHeight = 480;
	private int mBitRate = 1000000;
	private int mFrameRate = 30;
	private int I_FRAME_INTERVAL = 1;
	private int mColorFormat;
	private int mCapacity = -1;
	
	public H264EncoderNew(int width, int height, int bitRate, int frameRate, int colorFormat, MediaEncoder.MediaEncoderCallback callback) throws IOException {
		super(MediaFormat.MIMETYPE_VIDEO_AVC, callback);
		
		mFrameWidth = width;
		mFrameHeight = height;
		mBitRate = bitRate;
		mFrameRate = frameRate;
		mColorFormat = colorFormat;
		// The cap is one frame's byte size, so extra trailing input is cut off in onData. The codec
		// color format is sized through its preview format.
		mCapacity = getPreviewBufferSize(width, height, ColorFormat.getPreviewFormat(colorFormat, null));
		
		// All fields are assigned before init() so anything it triggers sees the final values.
		init();
	}

	@Override
	protected MediaFormat createMediaForamt() {
		MediaFormat format = MediaFormat.createVideoFormat(type, mFrameWidth, mFrameHeight);
		
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
		format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
		
		return format;
	}

	@Override
	protected void onConfigured() {
	}
	
	@Override
	public void onData(MediaReader reader, byte[] data, int size, long timestamp) {
		// mCapacity is always set in the constructor here, so no -1 check is needed.
		if( mCapacity < size ) {
			size = mCapacity;
		}
		super.onData(reader, data, size, timestamp);
	}
	
	@Override
	public void onError(MediaReader reader, int errorCode) {
		
	}
	
	private int getPreviewBufferSize(int width, int height, int format) {
		// General case from bits per pixel, e.g. a 12-bit format at 640x480 gives 640*480*12/8 =
		// 460800.
		int size = width * height * ImageFormat.getBitsPerPixel(format) / 8;
		// YV12: Y plane and both chroma planes use 16-aligned strides
		if( ImageFormat.YV12 == format) {
			// E.g. 100x10 YV12: Y stride 112, Y size 1120, chroma stride align(56,16) = 64, each
			// chroma plane 64*10/2 = 320, total 1760.
			int ystride = align(width, 16);
			int ysize = ystride * height;
			int crstride = align(ystride/2, 16);
			int crsize = crstride * height/2;
			int cbsize = crsize;
			size = ysize + crsize + cbsize;
		}
		return size;
	}
	
	private int align(int x, int align) {
		// Rounds x up to a multiple of align, which must be a power of two; e.g. align(100, 16) =
		// 112.
		return (x + (align -1)) & ~(align - 1);
	}
}
