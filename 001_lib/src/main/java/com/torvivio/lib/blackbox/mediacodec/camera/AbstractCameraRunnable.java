/*
 * Feeds camera preview frames to a worker thread through a pool of five byte arrays. The preview
 * callback stamps the array it just filled, moves it to a read queue and gives the camera a free
 * array; the worker, started in the constructor, waits for a notify, drains the read queue into
 * processFrame and returns each array to the free queue. Subclasses supply processFrame,
 * setOutputFormat and onError. onPrepare (reached through CameraBase.prepare) builds the pool and
 * registers the callback before start; stop ends preview and joins the worker.
 */
package com.torvivio.lib.blackbox.mediacodec.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.media.camera.CameraHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AbstractCameraRunnable extends CameraBase implements
		Runnable {
	protected int mPreviewWidth;
	protected int mPreviewHeight;
	protected int mPreviewFormat;
	/**
	 * Pool size: one array sits with the camera, the rest are free, queued or being processed.
	 */
	protected final int FRAME_BUFFER_COUNT = 5;

	/**
	 * Free arrays the callback can swap in for the next frame.
	 */
	private Queue<BufferInfo> mWriteInfo;
	/**
	 * Filled arrays waiting for the worker thread.
	 */
	private Queue<BufferInfo> mReadInfo;
	/**
	 * The array the camera is currently writing into.
	 */
	private BufferInfo mBufferInfo;
	private BufferInfo mNextBufferInfo;

	private boolean mThreadRun;
	private final Thread mProcessFrameThread;

	class BufferInfo {
		long timestamp;
		byte[] frame;

		BufferInfo(byte[] data, long timestamp) {
			this.timestamp = timestamp;
			this.frame = data;
		}
	}

	public AbstractCameraRunnable() {
		mThreadRun = true;
		mProcessFrameThread = new Thread(this, "process_frame_thread");
		mProcessFrameThread.setPriority(Thread.MAX_PRIORITY);
		mProcessFrameThread.start();
	}

	@Override
	protected void onPrepare(final int width, final int height, final int format) {
		mPreviewWidth = width;
		mPreviewHeight = height;
		mPreviewFormat = format;
		this.prepare();

		mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(final byte[] data, Camera camera) {
				// With no free array the swap is skipped and the camera gets the same array back,
				// so that frame is overwritten, e.g. when all four other arrays are still queued
				// or in processFrame.
				mNextBufferInfo = mWriteInfo.poll();
				if (mNextBufferInfo != null) {
					// Microsecond timestamp taken on arrival of the frame in mBufferInfo, just
					// before it is queued for reading.
					mBufferInfo.timestamp = System.nanoTime() / 1000;
					mReadInfo.add(mBufferInfo);
					mBufferInfo = mNextBufferInfo;
					// notify needs the monitor held; it wakes the worker blocked in wait() inside
					// run.
					synchronized (AbstractCameraRunnable.this) {
						AbstractCameraRunnable.this.notify();
					}
				}
				// The camera always gets an array back, otherwise buffered preview callbacks would
				// stop.
				camera.addCallbackBuffer(mBufferInfo.frame);
			}
		});

		// Primes the camera with the first array; with setPreviewCallbackWithBuffer no frame
		// arrives until a buffer is added.
		mCamera.addCallbackBuffer(mBufferInfo.frame);

		setOutputFormat();
	}

	public void start(SurfaceHolder holder) throws IOException {
		startPreview(holder);
	}

	public void stop() {
		stopPreview();
		// Clearing the flag and then interrupting lets a worker blocked in wait() leave its loop;
		// join returns once leftover frames are processed.
		mThreadRun = false;
		mProcessFrameThread.interrupt();
		try {
			mProcessFrameThread.join();
		} catch (InterruptedException e) {
		}
	}

	@Override
	public void run() {
		BufferInfo bi;
		try {
			while (mThreadRun) {
				synchronized (this) {
					// Each wake-up drains every queued frame, so one notify can cover several
					// frames.
					wait();
				}
				while ((bi = mReadInfo.poll()) != null) {
					processFrame(bi.frame, bi.timestamp);
					// Array goes back to the free pool only after processFrame returns.
					mWriteInfo.add(bi);
				}
			}
		} catch (InterruptedException e) {
		} catch (Exception e) {
			// Any other exception ends the loop, goes to onError and is logged.
			onError(mCamera, e);
			Log.e("camera", String.valueOf(e.getMessage()), e);
		}
		// Frames still queued after the loop are processed once more but not returned to the pool.
		while ((bi = mReadInfo.poll()) != null) {
			processFrame(bi.frame, bi.timestamp);
		}
	}

	protected abstract void processFrame(byte[] frame, long timestamp);

	protected abstract void setOutputFormat();

	protected abstract void onError(Camera camera, Throwable tr);

	private void prepare() {
		int size = CameraHelper.getPreviewBufferSize(mPreviewWidth,
				mPreviewHeight, mPreviewFormat);
		mWriteInfo = new ConcurrentLinkedQueue<BufferInfo>();
		mReadInfo = new ConcurrentLinkedQueue<BufferInfo>();

		for (int i = 0; i < FRAME_BUFFER_COUNT; ++i) {
			mWriteInfo.add(new BufferInfo(ByteBuffer.allocate(size)
					.array(), 0));
		}
		// Takes one array as the camera's first buffer, leaving four in the free queue.
		mBufferInfo = mWriteInfo.poll();
	}
}
