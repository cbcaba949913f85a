/*
 * Sets up the encoder base for H.264 ("video/avc") with adjustable frame size, bit rate and frame
 * rate (defaults 720x480, 1000000 bit/s, 30 fps), the caller's color format and a one-second key
 * frame interval. The setters only matter before open, which builds the format.
 */
package com.torvivio.lib.blackbox.mediacodec.encoder;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.codec.MediaEncoder;
import com.torvivio.lib.media.reader.MediaReader;

import java.io.IOException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class H264Encoder extends EncoderBase {
	final static String TAG = H264Encoder.class.getSimpleName();
	public final static String MIME= "video/avc";

	private int mFrameWidth = 720;
	private int mFrameHeight = 480;
	private int mBitRate = 1000000;
	private int mFrameRate = 30;
	
	/**
	 * Fixed at construction and passed as KEY_COLOR_FORMAT, so input bytes must follow this
	 * layout.
	 */
	private final int mColorFormat;
	private int mCapacity = -1;
	
	public H264Encoder(MediaEncoder.MediaEncoderCallback callback, int colorFormat) throws IOException {
		super(MIME, callback);
		
		mColorFormat = colorFormat;
	}

	@Override
	protected MediaFormat createMediaForamt() {
		MediaFormat format = MediaFormat.createVideoFormat(MIME, mFrameWidth, mFrameHeight);
		
		format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
	
		format.setInteger(MediaFormat.KEY_FRAME_RATE, mFrameRate);
		// The interval is in seconds, so at 30 fps a key frame is requested about every 30 frames.
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		return format;
	}

	@Override
	protected void onError(Throwable tr) {
	}

	public void setFrameSize(int width, int height) {
		mFrameWidth = width;
		mFrameHeight = height;
	}

	public void setBitRate(int bitrate) {
		mBitRate = bitrate;
	}

	public void setFrameRate(int frameRate) {
		mFrameRate = frameRate;
	}

	/**
	 * Sets the per-frame cap applied in onData. It starts at -1, no cap, until set.
	 */
	public void setBufferSize(int size) {
		mCapacity = size;
	}
	
	@Override
	public void onData(MediaReader reader, byte[] data, int size, long timestamp) {
		// Input longer than a set mCapacity is truncated to mCapacity, not rejected.
		if( mCapacity >= 0 && mCapacity < size ) {
			size = mCapacity;
		}
		// E.g. cap 518400 (720x480 at 12 bits per pixel) and size 600000: only 518400 bytes go on.
		super.onData(reader, data, size, timestamp);
	}

	@Override
	public void onError(MediaReader reader, int errorCode) {
		
	}
}
