/*
 * Encodes H.264 from frames drawn onto an input surface, with output delivered through EncoderL's
 * codec callbacks. The constructor stores size, bit rate and frame rate before calling init(),
 * since createMediaForamt() reads them; the surface is created in onConfigured(), between
 * configure() and start(), and getSurface() hands it to the producer.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import com.torvivio.lib.media.reader.MediaReader;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class H264EncoderL extends EncoderL {

	public static final String TAG = MediaFormat.MIMETYPE_VIDEO_AVC;
	
	private int mFrameWidth = 720;
	private int mFrameHeight = 480;
	private int mBitRate = 1000000; // 1 Mbps
	private int mFrameRate = 30; // 30 fps
	private int I_FRAME_INTERVAL = 1; // 1 second

	private Surface mInputSurface;

	public H264EncoderL(int width, int height, int bitRate, int frameRate,
			MediaEncoderCallback callback) throws IOException {
		
		super(MediaFormat.MIMETYPE_VIDEO_AVC, callback);
		
		mFrameWidth = width;
		mFrameHeight = height;
		mBitRate = bitRate;
		mFrameRate = frameRate;

		init();
	}

	@Override
	protected MediaFormat createMediaForamt() {
		MediaFormat mediaFormat = MediaFormat.createVideoFormat(
				this.type, mFrameWidth, mFrameHeight);
		mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
				MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
		return mediaFormat;
	}

	@Override
	protected void onConfigured() {
		mInputSurface = createInputSurface();
	}

	@Override
	public void close() {
		super.close();
	}
	
	public Surface getSurface() {
		// Null before init() has run, or when createInputSurface() returned null on an older
		// platform.
		return mInputSurface;
	}

	@Override
	public void onError(MediaReader reader, int what) {
	}

}
