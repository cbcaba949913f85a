/*
 * Base for the encoders: it owns the MediaEncoderCallback, copies frames from a MediaReader into
 * codec input buffers, and turns each finished output buffer into an onConfig or onFrame call.
 * Subclasses supply the format and call init(), which configures the codec, runs onConfigured()
 * and starts it in that order; subclass output handlers call dequeueOutputBuffer(int, ...) to
 * report and release each buffer.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.reader.MediaReader;
import com.torvivio.lib.media.reader.MediaReaderCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaEncoder extends EncoderWrapper implements
		MediaReaderCallback {

	public final String type;

	protected abstract MediaFormat createMediaForamt();

	protected abstract void onConfigured();

	protected final MediaEncoderCallback mCallback;

	private ByteBuffer mInputBuffer;
	private int mInputBufferIndex;

	protected MediaEncoder(String type, MediaEncoderCallback callback)
			throws IOException {

		super(type);
		// A null callback is rejected; the output path calls it without a null check.
		if (callback == null) {
			throw new IllegalArgumentException("must implement callbacks");
		}
		this.type = type;
		mCallback = callback;
	}

	@Override
    public void onData(MediaReader reader, byte[] data, int length, long timestamp) {
    
        try {
			// Blocks until an input buffer is free; codec errors and calls on a stopped or
			// released codec are swallowed, so such frames are dropped. A length past the buffer's
			// capacity makes put() throw BufferOverflowException, which is not caught here.
			mInputBufferIndex = dequeueInputBuffer(-1);
			if (mInputBufferIndex >= 0) {
			    mInputBuffer = getInputBuffer(mInputBufferIndex);
			    mInputBuffer.clear();
				mInputBuffer.put(data, 0, length);
			    queueInputBuffer(mInputBufferIndex, length, timestamp);
			}
		} catch (MediaCodec.CodecException e) {
			
		} catch (IllegalStateException e) {
			
		}
    }

	protected void init() {
		configure(createMediaForamt());
		onConfigured();
		start();
	}

	protected void queueInputBuffer(int inputBufferIndex, ByteBuffer srcBuffer,
			byte[] srcByte, int srcByteLength, long presentationTimeUs) {

		srcBuffer.clear();
		srcBuffer.put(srcByte, 0, srcByteLength);
		queueInputBuffer(inputBufferIndex, srcByteLength, presentationTimeUs);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected void dequeueOutputBuffer(int outputBufferIndex,
			ByteBuffer outputBuffer, MediaCodec.BufferInfo bufferInfo) {

		// Position and limit frame the valid bytes, e.g. offset 0 and size 1500 give position 0
		// and limit 1500.
		outputBuffer.position(bufferInfo.offset);
		outputBuffer.limit(bufferInfo.offset + bufferInfo.size);
		if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == bufferInfo.flags) {
			mCallback.onConfig(this, outputBuffer, bufferInfo.offset,
					bufferInfo.size);
		} else {
			mCallback.onFrame(this, outputBuffer, bufferInfo.offset,
					bufferInfo.size, bufferInfo.presentationTimeUs,
					isKeyFrameFlag(bufferInfo.flags));
		}
		// The buffer goes back to the codec right after the callback returns, so callbacks must
		// copy any bytes they keep.
		releaseOutputBuffer(outputBufferIndex, false);
	}

	protected void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
	}

	public abstract static class MediaEncoderCallback {

		public static final int ERROR_MEDIA_ENCODER_READER = 1;
		public static final int ERROR_MEDIA_ENCODER_OUTPUT = 2;
		public static final int ERROR_MEDIA_ENCODER_UNKOWN = 99;

		public void onConfig(MediaEncoder encoder, ByteBuffer config,
				int offset, int size) {
		}

		public abstract void onFrame(MediaEncoder encoder, ByteBuffer frame,
				int offset, int size, long presentationTimeUs, boolean isKeyFrame);

		public abstract void onError(MediaEncoder encoder, int errorCode);

		public void onClosed(MediaEncoder encoder) {
		}
	}

}
