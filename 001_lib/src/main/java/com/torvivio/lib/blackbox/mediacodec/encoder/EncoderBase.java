/*
 * Wraps a MediaCodec encoder. Raw input arrives through onData, which copies each chunk into a
 * free codec input buffer. A dequeue thread started by open pulls encoded output and passes it to
 * the MediaEncoderCallback. open must precede onData, since it builds the subclass's format,
 * configures and starts the codec and caches the buffer arrays. close clears the run flag and
 * stops and releases the codec; the dequeue loop ends on that flag or on an IllegalStateException
 * from the codec.
 */
package com.torvivio.lib.blackbox.mediacodec.encoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.media.codec.MediaEncoder;
import com.torvivio.lib.media.reader.MediaReader;
import com.torvivio.lib.media.reader.MediaReaderCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class EncoderBase implements Runnable, MediaReaderCallback {
	final String TAG = "ebase";

	private final String mime;
	protected final MediaCodec mMediaCodec;

	/**
	 * Reused for every output buffer; written and read only on the dequeue thread.
	 */
	private final MediaCodec.BufferInfo bufferInfo;

	/**
	 * Cached arrays used below Lollipop; the output array is refreshed on
	 * INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[] mInputBuffers;
	private ByteBuffer[] mOutputBuffers;

	/**
	 * Input fields are used on the thread calling onData, output fields on the dequeue thread.
	 */
	private int mInputBufferIndex;
	private int mOutputBufferIndex;

	private ByteBuffer mInputBuffer;
	private ByteBuffer mOutputBuffer;

	private final MediaEncoder.MediaEncoderCallback mCallback;

	
	private boolean mThreadRun;	
	private Thread mDequeueThread;

	public EncoderBase(String mime, MediaEncoder.MediaEncoderCallback callback) throws IOException {
		if (mime == null || callback == null) {
			throw new IllegalArgumentException();
		}

		// Throws IOException if no encoder exists for the MIME type.
		mMediaCodec = MediaCodec.createEncoderByType(mime);
		bufferInfo = new MediaCodec.BufferInfo();
		mCallback = callback;
		this.mime = mime;
	}

	public void open() throws Exception {
		// The format is built here, so subclass setters called before open take effect.
		configure(createMediaForamt());
		mThreadRun = true;
		// Thread name carries the MIME type, e.g. "video/avc_dequeue_thread".
		mDequeueThread = new Thread(this, this.mime + "_dequeue_thread");
		mDequeueThread.setPriority(Thread.MAX_PRIORITY);
		mDequeueThread.start();
	}

	public void close() {
		mThreadRun = false;
		try {
			// Any exception from stop or release is ignored, so close does not throw.
			mMediaCodec.stop();
			mMediaCodec.release();
		} catch (Exception ignore) {
		}
	}


	@Override
	public void run() {
		Log.d(TAG, mime + " : " + Thread.currentThread().getName() + " started");
		try {
			while (mThreadRun) {
				dequeueOutputBuffer();
			}
		} catch (IllegalStateException e) {
			
		} catch(OutOfMemoryError e) {
			// Out of memory goes to onError; an IllegalStateException ends the loop silently.
			onError(e);
		}
		Log.d(TAG, mime + " : " + Thread.currentThread().getName() + "is terminated");
	}

	protected abstract MediaFormat createMediaForamt();
	protected abstract void onError(Throwable tr);
	private void configure(MediaFormat format) {
		// No surface and no crypto: input comes only as bytes through onData.
		mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		mInputBuffers = mMediaCodec.getInputBuffers();
		mOutputBuffers = mMediaCodec.getOutputBuffers();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void dequeueOutputBuffer() {
		// A timeout of -1 blocks until an output buffer or an info code is available.
		mOutputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, -1);
		
		if(mOutputBufferIndex >= 0) {
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				mOutputBuffer = mMediaCodec.getOutputBuffer(mOutputBufferIndex);
			} else {
				mOutputBuffer = mOutputBuffers[mOutputBufferIndex];	
			}
			
			// Flags are compared for equality, so onConfig gets a buffer only when its flags equal
			// BUFFER_FLAG_CODEC_CONFIG exactly.
			if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == bufferInfo.flags) {
				mCallback.onConfig(null, mOutputBuffer, bufferInfo.offset, bufferInfo.size);
			} else {
				mCallback.onFrame(null, mOutputBuffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME == bufferInfo.flags);
			}
			
			// The callback must use the data before returning, since the buffer is cleared and
			// given back to the codec right after.
			mOutputBuffer.clear();
			mMediaCodec.releaseOutputBuffer(mOutputBufferIndex, false);
		} else if (MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == mOutputBufferIndex) {
			mOutputBuffers = mMediaCodec.getOutputBuffers();
			Log.i(TAG, mime + " : " + "INFO_OUTPUT_BUFFERS_CHANGED");
		} else if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == mOutputBufferIndex) {
			Log.i(TAG, mime + " : " + "INFO_OUTPUT_FORMAT_CHANGED : " + mMediaCodec.getOutputFormat());
		}
	}	

	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onData(MediaReader reader, byte[] data, int size, long timestamp) {
		try {
			// Blocks until the codec frees an input buffer.
			mInputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
			if(mInputBufferIndex >= 0) {
				if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
					mInputBuffer = mMediaCodec.getInputBuffer(mInputBufferIndex);
				} else {
					mInputBuffer = mInputBuffers[mInputBufferIndex];	
				}
				
				
				// clear resets position to 0 so put starts at the front; data larger than the
				// buffer throws, which the generic catch logs and the chunk is dropped.
				mInputBuffer.clear();
				mInputBuffer.put(data, 0, size);
				
				// The timestamp becomes presentationTimeUs and returns later through onFrame.
				mMediaCodec.queueInputBuffer(mInputBufferIndex, 0, size, timestamp, 0);
			}
		} catch (IllegalStateException e) {
			android.util.Log.w(TAG, String.valueOf(e.getMessage()), e);
		} catch (Exception e) {
			Log.e(TAG, "encode@"+e.getMessage(), e);
		}
	}
}
