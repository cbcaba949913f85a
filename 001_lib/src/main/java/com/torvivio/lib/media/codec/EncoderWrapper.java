/*
 * Wraps one MediaCodec encoder created for a MIME type and exposes its calls to subclasses. Some
 * calls gated on a newer platform do nothing or return null when Util.isSupportedVersion rejects
 * it, while the buffer getters and the key-frame check fall back to older APIs. close() ends
 * input, stops and then always releases the codec, so the object cannot be used afterwards.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class EncoderWrapper {
	private final MediaCodec mMediaCodec;

	public EncoderWrapper(String type) throws IOException {
		mMediaCodec = MediaCodec.createEncoderByType(type);
	}

	public void close() {
		try {
			// If signalling or stopping throws IllegalStateException, it is dropped so that
			// release() below still runs.
			signalEndOfInputStream();
			stop();
		} catch (IllegalStateException e) {
		}
		release();
	}

	protected void start() {
		mMediaCodec.start();
	}

	private void stop() {
		mMediaCodec.stop();
	}

	private void release() {
		mMediaCodec.release();
	}

	protected void configure(MediaFormat mediaFormat) {
		// No output surface and no crypto are passed; the encode flag makes this an encoder
		// configuration.
		mMediaCodec.configure(mediaFormat, null, null,
				MediaCodec.CONFIGURE_FLAG_ENCODE);
	}

	protected void releaseOutputBuffer(int index, boolean render) {
		mMediaCodec.releaseOutputBuffer(index, render);
	}

	protected int dequeueInputBuffer(long timeoutUs) {
		return mMediaCodec.dequeueInputBuffer(timeoutUs);
	}

	protected void queueInputBuffer(int index, int size, long presentationTimeUs) {
		// Data always starts at offset 0 of the input buffer and no flags are set, so end of
		// stream is never signalled through this path.
		mMediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
	}

	protected final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		return mMediaCodec.dequeueOutputBuffer(info, timeoutUs);
	}

	protected boolean isOutputFormatChangedIndex(int outputBufferIndex) {
		return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferIndex;
	}

	protected boolean isCodecConfigFlag(int flags) {
		// Compares for equality, so a flags value carrying the config bit together with any other
		// bit does not match.
		return MediaCodec.BUFFER_FLAG_CODEC_CONFIG == flags;
	}

	protected MediaFormat getOutputFormat() {
		return mMediaCodec.getOutputFormat();
	}

	protected ByteBuffer[] getInputBuffers() {
		return mMediaCodec.getInputBuffers();
	}

	protected ByteBuffer[] getOutputBuffers() {
		return mMediaCodec.getOutputBuffers();
	}
	
	protected boolean isOutputBuffersChangedIndex(int outputBufferIndex) {
		return MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == outputBufferIndex;
	}

	protected void signalEndOfInputStream() {
		// When Util.isSupportedVersion rejects JELLY_BEAN_MR2 this does nothing, and the two
		// getters below return null in that case.
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			mMediaCodec.signalEndOfInputStream();
		}
	}

	protected Surface createInputSurface() {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			return mMediaCodec.createInputSurface();
		}
		return null;
	}

	protected MediaCodecInfo getCodecInfo() {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			return mMediaCodec.getCodecInfo();
		}
		return null;
	}

	
	protected boolean isKeyFrameFlag(int flags) {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.LOLLIPOP)) {
			return MediaCodec.BUFFER_FLAG_SYNC_FRAME == flags;
		} else {
			return MediaCodec.BUFFER_FLAG_KEY_FRAME == flags;
		}
	}

	protected ByteBuffer getInputBuffer(int index) {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.LOLLIPOP)) {
			return mMediaCodec.getInputBuffer(index);
		} else {
			// The fallback fetches the whole array on each call; EncoderBase overrides both
			// getters with its cached arrays.
			return getInputBuffers()[index];
		}
	}

	protected ByteBuffer getOutputBuffer(int index) {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.LOLLIPOP)) {
			return mMediaCodec.getOutputBuffer(index);
		} else {
			return getOutputBuffers()[index];
		}
	}
	
	protected void setCallback(MediaCodec.Callback callback) {
		if (com.torvivio.lib.Util.isSupportedVersion(Build.VERSION_CODES.LOLLIPOP)) {
			mMediaCodec.setCallback(callback);
		}
	}
	
}
