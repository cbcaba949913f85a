/*
 * Drives a buffer-input encoder from its own output thread. init() lets the superclass configure
 * and start the codec, then caches the buffer arrays and starts a maximum-priority thread that
 * blocks on the codec for each output buffer and hands it to MediaEncoder's output handler.
 * close() clears the run flag before the codec is shut down, so the loop stops on its next pass.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;

import com.torvivio.lib.blackbox.log.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class EncoderBase extends MediaEncoder implements Runnable {
	
	private boolean mThreadRun;
	private Thread mDequeueThread;
	private MediaCodec.BufferInfo mBufferInfo;
	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;
	private int mOutputBufferIndex;
	
	protected EncoderBase(String type, MediaEncoderCallback callback)
			throws IOException {
		super(type, callback);
	}

	@Override
	protected void init() {
		super.init();

		mBufferInfo = new MediaCodec.BufferInfo();
		// The arrays are read after super.init() has started the codec; only the output array is
		// refreshed later, when the codec reports that its output buffers changed.
		mInputBuffers = getInputBuffers();
		mOutputBuffers = getOutputBuffers();

		mThreadRun = true;
		mDequeueThread = new Thread(this, this.type + "@dequeue_thread");
		mDequeueThread.setPriority(Thread.MAX_PRIORITY);
		mDequeueThread.start();
	}

	@Override
	protected ByteBuffer getInputBuffer(int index) {
		return mInputBuffers[index];
	}

	@Override
	protected ByteBuffer getOutputBuffer(int index) {
		return mOutputBuffers[index];
	}
	
	@Override
	public void close() {
		mThreadRun = false;
		super.close();
	}
	
	private void dequeueOutputBuffer(long timeout) {
		mOutputBufferIndex = dequeueOutputBuffer(mBufferInfo, timeout);
		if (mOutputBufferIndex >= 0) {
			dequeueOutputBuffer(mOutputBufferIndex, getOutputBuffer(mOutputBufferIndex), mBufferInfo);
		} else if (isOutputBuffersChangedIndex(mOutputBufferIndex)) {
			mOutputBuffers = getOutputBuffers();
			Log.i(this.type, "INFO_OUTPUT_BUFFERS_CHANGED");
		} else if (isOutputFormatChangedIndex(mOutputBufferIndex)) {
			Log.i(this.type, "INFO_OUTPUT_FORMAT_CHANGED@" + getOutputFormat());
		}
	}
	
	@Override
	public void run() {
		try {
			while(mThreadRun) {
				dequeueOutputBuffer(-1);
			}
		} catch (IllegalStateException e) {
		} catch (Exception e) {
			// Any other failure ends the output, so it is logged and reported to the caller.
			Log.e(this.type, "dequeue@" + e.getMessage(), e);
			mCallback.onError(this, MediaEncoderCallback.ERROR_MEDIA_ENCODER_OUTPUT);
		}
	}
	
}
