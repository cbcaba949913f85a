/*
 * Drives camera recording through the engine held by a bound BlackboxService and moves the preview
 * between a caller's surface and the service's own overlay surface. The constructor starts the
 * command thread and binds the service. Connecting fetches the engine, registers this object as
 * its listener and sets the command state to READY. start and stop share this object's monitor
 * with the command thread's wait and the notify calls. Engine callbacks reset the state to READY
 * and forward info and errors to the caller's listeners.
 */
package com.torvivio.lib.blackbox.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.Camera;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.BlackboxConst;
import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.media.camera.CameraUtils;

import java.io.IOException;

/**
 * Records the camera through the bound BlackboxService. start and stop run only while the command
 * state is READY. Otherwise they set a pending flag, and the command thread replays it once the
 * service connects or the engine reports that it has started, stopped or failed.
 */
public class Blackbox implements Runnable, BlackboxEngine.OnStateChangeListener,
		BlackboxEngine.OnBlackboxErrorListener, BlackboxEngine.OnBlackboxInfoListener {

	static final String TAG = "blackbox";
	public static final int BLACKBOX_INFO_STARTED = 1;
	public static final int BLACKBOX_INFO_STOPPED = 2;

	public static final int BLACKBOX_INFO_EVENT_DETECTED = 3;
	public static final int BLACKBOX_INFO_EVENT_EXTRACTED = 4;
	public static final int BLACKBOX_INFO_FREE_SPACE = 5;

	/**
	 * Of the error codes, this class only reports BLACKBOX_ERROR_UNKNOWN, passing the engine's
	 * error ordinal as the extra value.
	 */
	public static final int BLACKBOX_ERROR_NOT_ENOUGH_FREE_SPACE = 1;
	public static final int BLACKBOX_ERROR_ILLEGAL_STATE = 2;	
	public static final int BLACKBOX_ERROR_ILLEGAL_ARGUEMENT = 3;
	public static final int BLACKBOX_ERROR_IO = 4;
	public static final int BLACKBOX_ERROR_NORMAL_FILE_NOT_FOUND = 5;
	public static final int BLACKBOX_ERROR_UNKNOWN = 99;
	
	private final int BLACKBOX_NOTIFICATION_ID = 1;
	/**
	 * IDLE holds before the service connects and after release; START and STOP mean a command went
	 * to the engine and its started or stopped callback has not yet arrived.
	 */
	private final int CMD_STATE_IDLE = 0;
	private final int CMD_STATE_READY = 1;
	private final int CMD_STATE_START = 2;
	private final int CMD_STATE_STOP = 3;

	private int mState = CMD_STATE_IDLE;
	/**
	 * Guards only mState and is separate from the instance monitor, so the state can be read
	 * without blocking on a running start or stop.
	 */
	private final Object mStateLock = new Object();
	
	private Context mContext;
	private Thread mThread;
	private boolean mThreadRun;
	private boolean mPendingStart;
	private boolean mPendingStop;
	
	private BlackboxConfig mConfig;
	private int mDegrees;
	private CameraUtils.CameraInstance mCameraInstance;

	
	private BlackboxService mBlackboxService;
	private BlackboxEngine mBlackboxEngine;
	private SurfaceHolder mHolder;
	private Notification mNotification;
	
	private boolean mIsBound;
	/**
	 * True after startBackground has moved recording onto the service surface; startForeground
	 * uses it to stop that session before restarting on the caller's surface.
	 */
	private boolean mIsBackground;

	public interface OnInfoListener {
		public void onInfo(Blackbox blackbox, BlackboxEngine.Info info, Object extra);

		public void onBlackboxStarted();

		public void onBlackboxStopped();
	}

	private OnInfoListener mOnInfoListener;

	public void setOnInfoListener(OnInfoListener l) {
		mOnInfoListener = l;
	}
	
	public interface OnErrorListener {
		public void onError(Blackbox blackbox, int what, int extra);
	}
	
	private OnErrorListener mOnErrorListener;

	public void setOnErrorListener(OnErrorListener l) {
		mOnErrorListener = l;
	}
	
	/**
	 * The state stays IDLE until the service connects, so start or stop calls made before then
	 * only set pending flags.
	 */
	public Blackbox(Context context) {
		mContext = context;
		mThread = new Thread(this, "cmd_thread");
		mThread.start();
		doBindService();
	}

	/**
	 * Whichever comes second, the notification or the service connection, triggers the promotion,
	 * because both paths call setForegroundService.
	 */
	public void setNotification(Notification notification) {
		mNotification = notification;
		setForegroundService();
	}
	
	/**
	 * initBlackbox is the only place that hands the config to the engine, so it reaches the engine
	 * only if set before the service connects; onStart still reads videoOrientation from it on
	 * every start.
	 */
	public void setConfig(BlackboxConfig config) {
		mConfig = config;		
	}

	/**
	 * onStart replaces this instance with a freshly opened camera, so a value set here is used
	 * only until the first start.
	 */
	public void setCameraInstance(CameraUtils.CameraInstance instance) {
		mCameraInstance = instance;
	}
	
	/**
	 * Throws NullPointerException if no camera instance has been set or opened yet.
	 */
	public Camera getCamera() {
		return mCameraInstance.camera;
	}

	/**
	 * When returning from background, stop moves the state to STOP, so the following start only
	 * sets the pending flag, and the command thread runs it once onBlackboxStopped restores READY.
	 */
	public void startForeground(SurfaceHolder surface) {
		if (surface == null) {
			throw new IllegalArgumentException();
		}
		
		Log.d(TAG, "startForeground()");
		mHolder = surface;

		if (mIsBackground) { // 백그라운드로 전환된 경우 포그라운드로 돌아와야 함.
			mIsBackground = false;
			stop();
		}
		
		start();
	}

	/**
	 * With finishing true nothing happens; otherwise recording restarts on the service overlay,
	 * and getSurfaceHolder throws IllegalStateException if the service is not connected.
	 */
	public void startBackground(boolean finishing) {
		Log.d(TAG, "[+] startBackground() : " + (!finishing));
		
		if (!finishing) {
			mHolder = getSurfaceHolder();
			mIsBackground = true; // 백그라운드로 전환된 경우
			stop();
			SystemClock.sleep(500);
			start();
		}
		Log.d(TAG, "[-] startBackground()");
	}

	private SurfaceHolder getSurfaceHolder() {
		if (mBlackboxService != null) {
			return mBlackboxService.getSurfaceHolder();
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Ignored until the service has connected and supplied the engine.
	 */
	public void event() {
		if (mBlackboxEngine != null) {
			mBlackboxEngine.event(BlackboxConst.BlackboxEventType.USER);
		}
	}

	/**
	 * If a start is still queued while READY, stop cancels it and leaves the running session
	 * alone; the final log prints true when the stop was not deferred.
	 */
	public synchronized void stop() {
		Log.d(TAG, "[+] stop()");
		if (isCommandStateReady()) {
			if (mPendingStart) {
				mPendingStart = false;
			} else {
				setCommandState(CMD_STATE_STOP);
				onStop();
			}		
		} else {
			mPendingStop = true;
		}
		Log.d(TAG, "[-] stop() : " + (!mPendingStop));
	}

	/**
	 * The engine is stopped before the camera handed to it in onStart is released.
	 */
	private void onStop() {
		mBlackboxEngine.stop();
		mCameraInstance.camera.release();
	}
	
	private void blockingStop() {
		mBlackboxEngine.stop();
		waiting();
	}

	Object mBlockingLock = new Object();
	
	/**
	 * Blocks the caller by joining a helper thread that waits on mBlockingLock, so the caller
	 * resumes only after that lock is notified or the helper is interrupted; interrupts are
	 * swallowed.
	 */
	private void waiting() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronized (mBlockingLock) {
						mBlockingLock.wait();
					}
				} catch (InterruptedException e) {
					
				}
			}
		});
		
		thread.start();
		
		try {
			thread.join();
		} catch (InterruptedException e) {
			
		}
	}

	/**
	 * Setting IDLE first makes any concurrent start or stop only set a flag, and the interrupt
	 * breaks the command thread out of wait, ending its loop.
	 */
	public void release() {
		setCommandState(CMD_STATE_IDLE);
		mPendingStart = false;
		mPendingStop = false;
		mThreadRun = false;
		if (mThread != null) {
			mThread.interrupt();
		}
		if (mBlackboxService != null) {
			mBlackboxService.stopForeground(true);
		}
		if (mBlackboxEngine != null) {
			mBlackboxEngine.exit();
		}
		doUnbindService();
	}
	
	@Override
	public void run() {
		mThreadRun = true;
		Log.d(TAG, "Starting handler thread");
		try {
			while (mThreadRun) {
				synchronized(this) {
					this.wait();
				}
				if (isCommandStateReady()) {
					if (mPendingStop) {
						mPendingStop = false;
						stop();
					} else if (mPendingStart) {
						mPendingStart = false;					
						start();
					}
				}
			}
		} catch (InterruptedException e) {
			Log.e(TAG, TAG + e);
		} catch (Exception e) {
			Log.e(TAG, TAG + " " + e);
		}
		Log.w(TAG, "Finishing blackbox thread");
	}

	/**
	 * Reached from startForeground, startBackground or the command thread; READY moves to START
	 * until onBlackboxStarted resets it.
	 */
	private synchronized void start() {
		Log.d(TAG, "[+] start");
		if (isCommandStateReady()) {
			setCommandState(CMD_STATE_START);
			onStart();
		} else {
			mPendingStart = true;
		}
		Log.d(TAG, "[-] start : " + (!mPendingStart));
	}
	
	/**
	 * Opens a new camera on every start, and the engine gets whichever holder was set last, either
	 * the caller's or the service overlay.
	 */
	private void onStart() {	
		// open a camera instance
		initCameraInstance();
		mCameraInstance.camera.setDisplayOrientation(mConfig.videoOrientation);		
		mBlackboxEngine.setCameraInstance(mCameraInstance);	
		mBlackboxEngine.setSurfaceHolder(mHolder);
		mBlackboxEngine.start();
	}

	
	private void setCamerPreviewDisplay() {
		if (mCameraInstance != null) {
			// A failed attach is only logged, and the camera keeps no preview display.
			try {
				mCameraInstance.camera.setPreviewDisplay(mHolder);
			} catch (IOException e) {
				Log.e(TAG, "serPreviewDisplay", e);
			}
		}
	}
	
	private final ServiceConnection mConnection = new ServiceConnection() {

		// READY is set only after initBlackbox has assigned the engine, since start and stop call
		// it; the notify then lets the command thread replay a start queued before connection.
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.d(TAG, "[+] onServiceConnected()");
			mBlackboxService = ((BlackboxService.BlackboxServiceBinder) service)
					.getService();

			setForegroundService();
			initBlackbox();
			setCommandReady();
			synchronized(Blackbox.this) {
				Blackbox.this.notify();
			}
			Log.d(TAG, "[-] onServiceConnected()");
		}

		// Only the service reference is cleared; the engine reference and command state are kept.
		public void onServiceDisconnected(ComponentName className) {
			mBlackboxService = null;
			Log.w(TAG, "onServiceDisconnected()");
		}
	};

	private void setForegroundService() {
		if (mBlackboxService != null && mNotification != null) {
			mBlackboxService.startForeground(BLACKBOX_NOTIFICATION_ID, mNotification);
			Log.d(TAG, "blackbox service run in the foreground");
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running, which runs its onCreate before
	 * onServiceConnected.
	 */
	void doBindService() {
		if (mContext.bindService(new Intent(mContext, BlackboxService.class),
				mConnection, Context.BIND_AUTO_CREATE)) {
			mIsBound = true;
			Log.d(TAG, "successfully bound to the service");
		} else {
			Log.d(TAG, "the connection is not made");
		}
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	private boolean isCommandStateReady() {
		return getCommandState() == CMD_STATE_READY;
	}

	private void setCommandReady() {
		setCommandState(CMD_STATE_READY);
	}

	private void setCommandState(int state) {
		synchronized(mStateLock) {
			mState = state;
		}
	}

	private int getCommandState() {
		synchronized(mStateLock) {
			return mState;
		}
	}
	
	/**
	 * The camera and config are forwarded only if they were already set; this object is registered
	 * for state, info and error callbacks.
	 */
	private void initBlackbox() {
		if (mBlackboxService != null) {	
			mBlackboxEngine = mBlackboxService.getBlackboxEngine();
			if (mCameraInstance != null) {			
				mBlackboxEngine.setCameraInstance(mCameraInstance);
			}
			if (mConfig != null) {				
				mBlackboxEngine.setConfig(mConfig);
			}			
			mBlackboxEngine.registerOnStateChangeListener(this);
			mBlackboxEngine.registerOnInfoListener(this);
			mBlackboxEngine.registerOnErrorListener(this);
		}
	}

	private void initCameraInstance() {
		mCameraInstance = CameraUtils.openCamera();
		// The exception propagates out of start; on the command thread it reaches the catch in run
		// and ends that thread's loop.
		if (mCameraInstance == null) {
			throw new RuntimeException("cannot open camera");
		}
		
		mCameraInstance.camera.setErrorCallback(new Camera.ErrorCallback() {

			@Override
			public void onError(int error, Camera camera) {
				Log.e(TAG, "Camera.onError : " + error);
				// Only a dead camera server triggers release; other errors are just logged.
				if (Camera.CAMERA_ERROR_SERVER_DIED == error) {
					camera.release();
				}
			}
			
		});
	}
	
	/**
	 * notifyAll lets the command thread replay a stop requested while the start was in progress.
	 */
	@Override
	public void onBlackboxStarted(BlackboxEngine blackbox) {
		setCommandReady();
		synchronized(Blackbox.this) {
			Blackbox.this.notifyAll();
		}
		Log.i(TAG, "onBlackboxStarted()");
		if (mOnInfoListener != null) {
			mOnInfoListener.onBlackboxStarted();
		}
	}

	@Override
	public void onBlackboxStopped(BlackboxEngine blackbox) {
		setCommandReady();
		synchronized(Blackbox.this) {
			Blackbox.this.notifyAll();
		}
		if (mOnInfoListener != null) {
			mOnInfoListener.onBlackboxStopped();
		}
		Log.w(TAG, "onBlackboxStopped()");
	}

	@Override
	public void onError(BlackboxEngine blackbox, BlackboxEngine.BlackboxError error) {
		// The engine is in ERROR, where a STOP returns it to IDLE, so commands are taken again.
		setCommandReady();
		synchronized(Blackbox.this) {
			Blackbox.this.notifyAll();
		}
		// The engine's error enum ordinal goes out as the extra value under the single UNKNOWN
		// code.
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, BLACKBOX_ERROR_UNKNOWN, error.ordinal());
		}
	}

	@Override
	public void onInfo(BlackboxEngine blackbox, BlackboxEngine.Info info, Object obj) {
		// Passes engine info through, with this Blackbox in place of the engine as source.
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, info, obj);
		}
	}
}
