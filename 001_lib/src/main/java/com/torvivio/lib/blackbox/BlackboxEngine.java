/*
 * Runs a recorder on a Handler thread. The public start, stop, event, exit and startPrivew calls
 * only post messages. handleMessage then routes each message by the current State to a per-state
 * handler, which runs the subclass hooks onPrepare, onStart, onEvent, onStop and onRelease.
 * setConfig copies profile values into the preview and video fields and computes the minimum free
 * space that the start handlers pass to StorageManager. Storage notices, sensor detections and
 * subclass file callbacks are relayed to four listener lists, each guarded by its own lock. An
 * error moves the engine to ERROR, where only stop and exit are accepted.
 */
package com.torvivio.lib.blackbox;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEventType;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxSensorLevel;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.MediaCodecEngine;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderEngine;
import com.torvivio.lib.blackbox.storage.StorageManager;
import com.torvivio.lib.blackbox2.mc.MediaCodecEngine2;
import com.torvivio.lib.blackbox2.mr.MediaRecorderEngine2;
import com.torvivio.lib.media.camera.CameraNew;
import com.torvivio.lib.media.camera.CameraUtils;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * As a Handler bound to the constructor's looper, every handle* method and every subclass hook
 * runs on that looper's thread, one message at a time.
 */
public abstract class BlackboxEngine extends Handler implements
		BlackboxSensor.OnDetectedListener, StorageManager.StorageInfoListener {

	//@formatter:off
	final String TAG								= "bb";
		
	public static final String VERSION 				= "1.1.0";
	
	/**
	 * Message codes posted by the public methods; a code that the current state does not accept
	 * goes to handleInvalidState and is dropped.
	 */
	protected static final int MSG_START 			= 1;
	protected static final int MSG_STOP 			= 2;
	protected static final int MSG_EXIT				= 3;
	protected static final int MSG_EVENT			= 4;
	protected static final int MSG_START_PREVIEW	= 10;
	protected static final int MSG_STOP_PREVIEW		= 11;
	
	protected static final int MSG_ERROR 			= 99;
	
	/**
	 * getConfig hands out clone() results and setConfig copies through set(), so this instance
	 * itself is never returned to callers.
	 */
	protected final BlackboxConfig 					mConfig;
	protected final ArrayList<OnStateChangeListener> mOnStateChangeListeners;
	protected final ArrayList<OnBlackboxInfoListener> mOnInfoListeners;
	protected final ArrayList<OnStorageInfoListener> mOnStorageInfoListeners;
	protected final ArrayList<OnBlackboxErrorListener> mOnErrorListeners; 

	protected final Context							mContext;
	protected StorageManager 						mStorageManager;
	protected BlackboxContentsHelper 				mContentsHelper;

    protected CameraUtils.CameraInstance 			mCameraInstance;
	protected Camera     							mCamera;
	protected SurfaceHolder 						mSurfaceHolder;
	protected SurfaceTexture 						mSurfaceTexture;
	protected int 									mTextureWidth, mTextureHeight;

	/**
	 * Defaults stay in effect until setConfig overwrites them from the matching BlackboxProfile.
	 */
	protected int 									mPreviewWidth = 640;
	protected int 									mPreviewHeight = 480;
	protected int 									mPreviewFormat = ImageFormat.NV21;
	
	protected int 									mVideoWidth = 640;
	protected int 									mVideoHeight = 480;
	protected int 									mVideoFrameRate = 30;
	protected int 									mVideoBitRate = 1000000;
	
	/**
	 * Holds the profile's videoFormat after setConfig; -1 before that.
	 */
	protected int 									mColorFormat = -1;	
	/**
	 * Read and written only through the synchronized isEventReady/setEventReady pair; the start
	 * handlers re-arm it after entering RUNNING.
	 */
	protected boolean 								mIsEventReady = true;
	/**
	 * Bytes required free, computed in setConfig; it stays zero if setConfig is never called, and
	 * the start handlers pass it to StorageManager.
	 */
	protected long 									mStorageMinFreeSpace = 0;

    /**
     * Detections from this monitor arrive in onDetected and raise a SENSOR event.
     */
    private 										BlackboxSensor mSensorMonitor;
	
	public static interface OnStateChangeListener {
		public void onBlackboxStarted(BlackboxEngine bb);
		public void onBlackboxStopped(BlackboxEngine bb);
	}
	
	public static interface OnBlackboxInfoListener {
		public void onInfo(BlackboxEngine bb, Info info, Object obj);
	}
	
	public static interface OnStorageInfoListener {
		public void onUsageInfo(long usedSpace, long freeSpace);
	}
	
	public static interface OnBlackboxErrorListener {
		public void onError(BlackboxEngine bb, BlackboxError err);
	}
	
	/**
	 * PREPARED lasts only inside a start handler, between prepare() and the move to RUNNING or
	 * ERROR; handleMessage has no case for it.
	 */
	public static enum State {
		IDLE, PREPARED, RUNNING, ERROR
	}
	
	/**
	 * The obj passed with each Info is a FileWriteOperationInfo for the four write start/stop
	 * kinds, the BlackboxEventType for ON_EVENT_DETECTED, the boxed integer 0 for the three
	 * storage notices, and null for the pause/resume kinds.
	 */
	public static enum Info	{	
		// internal storage info
		ON_NORMAL_FILE_DELETED,
		
		ON_EVENT_DETECTED,
		ON_MAX_STORAGE_SIZE_REACHED,
		ON_MIN_STORAGE_SIZE_REACHED,
		
		ON_NORMAL_RECORDING_PAUSED,
		ON_NORMAL_RECORDING_RESUMED,
		
		ON_EVENT_RECORDING_PAUSED,
		ON_EVENT_RECORDING_RESUMED,
		
		// internal content file info
		ON_NORMAL_FILE_WRITE_START,
		ON_NORMAL_FILE_WRITE_STOP,
		ON_EVENT_FILE_WRITE_START,
		ON_EVENT_FILE_WRITE_STOP,
	}
	
	/**
	 * This class itself reports START_ERROR from the start handlers and EVENT_ERROR from
	 * handleEvent.
	 */
	public static enum BlackboxError {
		PREPARE_ERROR,
		START_ERROR,
		RUNNING_ERROR,
		STOP_ERROR,
		EVENT_ERROR,
		WRITE_ERROR,
		STORAGE_ERROR,
		UNKOWN
	}
	
	/**
	 * Payload for the write start/stop notices, carrying the file and the time the subclass passed
	 * in.
	 */
	public static class FileWriteOperationInfo {
		
		public FileWriteOperationInfo(long operationTime, File writeFile) {
			this.operationTime = operationTime;
			this.writeFile = writeFile;
		}
		
		public long operationTime;
		public File writeFile;
	}
	
	/**
	 * Guarded by this object's monitor through setState/getState.
	 */
	private State 									mState = State.IDLE;
	//@formatter:on
	
	protected abstract void onPrepare() throws Exception;
	/**
	 * If onPrepare or onStart throws, it becomes START_ERROR; if onEvent throws, it becomes
	 * EVENT_ERROR. onStop and onRelease are not wrapped here.
	 */
	protected abstract void onStart() throws Exception;
	protected abstract void onEvent() throws Exception;
	protected abstract void onStop();
	protected abstract void onRelease();
	
	/**
	 * The looper decides the thread on which all messages and hooks run.
	 */
	public BlackboxEngine(Context context, Looper looper) {
		super(looper);
		
		// create blackbox profile instance
		BlackboxProfileInstance.getInstance(context);
		
		mConfig = new BlackboxConfig();
		mOnStateChangeListeners = new ArrayList<OnStateChangeListener>();
		mOnInfoListeners = new ArrayList<OnBlackboxInfoListener>();
		mOnStorageInfoListeners = new ArrayList<OnStorageInfoListener>();
		mOnErrorListeners = new ArrayList<OnBlackboxErrorListener>();
		mSensorMonitor = new BlackboxSensor(context);
		mSensorMonitor.setOnDetectedListener(this);
		mStorageManager = new StorageManager(this);
		mContext = context;
	}
	
	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	/**
	 * Only this setter gives prepare() a camera instance to set preview size and format on;
	 * setCamera alone skips that step. A null instance throws at the field read.
	 */
	public void setCameraInstance(CameraUtils.CameraInstance instance) {
		mCameraInstance = instance;
		mCamera = mCameraInstance.camera;
	}
	
	public void setSurfaceHolder(SurfaceHolder surfaceHolder) {
		mSurfaceHolder = surfaceHolder;
	}

	public void setSurfaceTexture(SurfaceTexture surfaceTexture, int width, int height) {
		mSurfaceTexture = surfaceTexture;
		mTextureWidth = width;
		mTextureHeight = height;
	}

	public void setCameraExposure(int exposure) throws IllegalArgumentException {
		// no-op by default; engines may override
	}

	public void setCameraFocusMode(int mode) throws IllegalArgumentException {
		// no-op by default; engines may override
	}

	@SuppressWarnings("deprecation")
	public int getMaxExposureCompensation() {
		return 0;
	}

	@SuppressWarnings("deprecation")
	public int getMinExposureCompensation() {
		return 0;
	}

	/**
	 * Returns null by default, so callers must handle a missing list.
	 */
	public List<Integer> getControlAfAvailableModes(){
		return null;
	}

	public BlackboxConfig getConfig() {
		return mConfig.clone();
	}
	
	/**
	 * Runs on the caller's thread rather than the handler. The profile is chosen by engine type,
	 * the resolution's profile quality and the quality value, and if no profile matches, an
	 * IllegalStateException is thrown after mConfig has already been updated.
	 */
	public void setConfig(BlackboxConfig config) {
		mConfig.set(config);
		
		BlackboxProfile p = BlackboxProfile.get(getEngineType(),	
				mConfig.resolution.getProfileQuality(),
				mConfig.quality);

		if (p == null)
            throw new IllegalStateException("blackbox profile is null");

        mPreviewWidth = p.previewWidth;
        mPreviewHeight = p.previewHeight;
        mPreviewFormat = p.previewFormat;
        mVideoWidth = p.videoFrameWidth;
        mVideoHeight = p.videoFrameHeight;
        mVideoFrameRate = p.videoFrameRate;
        mVideoBitRate = p.videoBitRate;
        mColorFormat = p.videoFormat;
        Log.i(TAG, "setConfig@" + BlackboxProfileInstance.getInstance().getPrefsVersion() + ": " + p.flatten());

        // This must come after mVideoBitRate is set, because getStorageMinFreeSpace reads the new
        // bit rate together with mConfig.normalDuration.
        mStorageMinFreeSpace = getStorageMinFreeSpace();
	}
	
	/**
	 * bitRate is in bits per second and duration in milliseconds, and both are divided as
	 * integers: 1000000 and 60000 give 125000 × 60 = 7,500,000 bytes, while any duration under
	 * 1000 gives 0.
	 */
	protected long getEstimatedContentSize(int bitRate, long duration) {
		return bitRate/8 * (duration/1000);
	}
	
	/**
	 * This is room for BlackboxConst.MIN_FILE_NUM normal files; at 1000000 bps with a 60000 ms
	 * duration, each file counts 7,500,000 bytes.
	 */
	protected long getStorageMinFreeSpace() {
		return getEstimatedContentSize(mVideoBitRate, mConfig.normalDuration) * BlackboxConst.MIN_FILE_NUM;
	}
	
	/**
	 * The message is acted on only in IDLE; in any other state it is logged and dropped.
	 */
	public void start() {
		Log.i(TAG, "start");
		sendEmptyMessage(MSG_START);
	}
	
	public void stop() {
		Log.i(TAG, "stop");
		sendEmptyMessage(MSG_STOP);
	}
	
	/**
	 * Only one event is in flight at a time. The flag is cleared here and re-armed by
	 * onEventFileStop while RUNNING, or by the next start, so events raised meanwhile are dropped. The type
	 * travels as its name and is parsed back in handleEvent.
	 */
	public void event(BlackboxEventType type) {
		if (isEventReady()) {
			setEventReady(false);
			sendMessage(obtainMessage(MSG_EVENT, 0, 0, type.name()));
		}
	}
	
	/**
	 * Every state that handleMessage routes accepts MSG_EXIT. Because handleRelease quits the
	 * looper, messages posted afterwards are not handled.
	 */
	public void exit() {
		Log.i(TAG, "exit");
		sendEmptyMessage(MSG_EXIT);
	}
	
	/**
	 * Handled only in IDLE, where it runs the same storage check, prepare, start and sensor
	 * sequence as start() and ends in RUNNING.
	 */
	public void startPrivew() {
		sendEmptyMessage(MSG_START_PREVIEW);
	}
	
	public void registerOnStateChangeListener(OnStateChangeListener listener) {
		synchronized(mOnStateChangeListeners) {
			// Duplicates are allowed, so a listener registered twice is called twice.
			mOnStateChangeListeners.add(listener);
		}
	}
	
	public void unregisterOnStateChangeListener(OnStateChangeListener listener) {
		synchronized(mOnStateChangeListeners) {
			while (mOnStateChangeListeners.remove(listener));
		}
	}
	
	public void registerOnInfoListener(OnBlackboxInfoListener listener) {
		synchronized (mOnInfoListeners) {
			mOnInfoListeners.add(listener);
		}		
	}
	
	public void unregisterOnInfoListener(OnBlackboxInfoListener listener) {
		synchronized (mOnInfoListeners) {
			while (mOnInfoListeners.remove(listener));
		}
	}
	
	public void registerOnStorageInfoListeners(OnStorageInfoListener listener) {
		synchronized (mOnStorageInfoListeners) {
			mOnStorageInfoListeners.add(listener);
		}
	}
	
	public void unregisterOnStorageInfoListeners(OnStorageInfoListener listener) {
		synchronized (mOnStorageInfoListeners) {
			while (mOnStorageInfoListeners.remove(listener));
		}
	}
	
	public void registerOnErrorListener(OnBlackboxErrorListener listener) {
		synchronized (mOnErrorListeners) {
			mOnErrorListeners.add(listener);
		}
	}
	
	public void unregisterOnErrorListener(OnBlackboxErrorListener listener) {
		synchronized (mOnErrorListeners) {
			while (mOnErrorListeners.remove(listener));
		}
	}
	
    /**
     * Listeners in every list are called while that list's lock is held, so a callback that
     * registers or unregisters on the same list alters it during the iteration.
     */
    @Override
	public void onStorageUsageInfo(long usedSpace, long freeSpace) {
		synchronized (mOnStorageInfoListeners) {
			for (OnStorageInfoListener listener : mOnStorageInfoListeners) {
				listener.onUsageInfo(usedSpace, freeSpace);
			}
		}
	}
	
	@Override
    public void onMinStorageSizeReached() {
    	synchronized (mOnInfoListeners) {
	    	for (OnBlackboxInfoListener listener : mOnInfoListeners) {
	    		listener.onInfo(this, Info.ON_MIN_STORAGE_SIZE_REACHED, 0);
	    	}
    	}
    }
    
	@Override
    public void onMaxStorageSizeReached() {
    	synchronized (mOnInfoListeners) {
	    	for (OnBlackboxInfoListener listener : mOnInfoListeners) {
	    		listener.onInfo(this, Info.ON_MAX_STORAGE_SIZE_REACHED, 0);
	    	}
    	}
    }
    
	@Override
    public void onNormalFileDeleted() {
    	synchronized (mOnInfoListeners) {
	    	for (OnBlackboxInfoListener listener : mOnInfoListeners) {
	    		listener.onInfo(this, Info.ON_NORMAL_FILE_DELETED, 0);
	    	}
    	}
    }
	
	@Override
	public void onDetected(float magnitude, float threshold) {
		event(BlackboxEventType.SENSOR);
	}	
	
	@Override
	public void handleMessage(Message msg) {
		switch (getState()) {
		case IDLE :
			processIdleState(msg);
			break;
			
		case RUNNING :
			processRunningState(msg);
			break;
			
		case ERROR :
			processErrorState(msg);
			break;
		
		default : 
			break;
		}
	}
    
	/**
	 * Subclasses call these four file methods; one info object is built per call and shared by all
	 * listeners.
	 */
	protected void onNormalFileStart(File file, long time) {
		synchronized (mOnInfoListeners) {
			FileWriteOperationInfo info = new FileWriteOperationInfo(time, file);
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_NORMAL_FILE_WRITE_START, info);
			}
		}
	}
	
	protected void onNormalFileStop(File file, long time) {
		synchronized (mOnInfoListeners) {
			FileWriteOperationInfo info = new FileWriteOperationInfo(time, file);
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_NORMAL_FILE_WRITE_STOP, info);
			}
		}
	}
	
	protected void onEventFileStart(File file, long time) {
		synchronized (mOnInfoListeners) {
			FileWriteOperationInfo info = new FileWriteOperationInfo(time, file);
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_EVENT_FILE_WRITE_START, info);
			}
		}
	}
	
	/**
	 * Listeners are told before the flag is re-armed, so an event raised from inside one of these
	 * callbacks is still dropped.
	 */
	protected void onEventFileStop(File file, long time) {
		synchronized (mOnInfoListeners) {
			FileWriteOperationInfo info = new FileWriteOperationInfo(time, file);
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_EVENT_FILE_WRITE_STOP, info);
			}
		}
		
		// release event
		setEventReady(true);
	}
	
	protected void onNormalRecordingPaused() {
		synchronized (mOnInfoListeners) {
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_NORMAL_RECORDING_PAUSED, null);
			}
		}
	}
	
	protected void onNormalRecordingResumed() {
		synchronized (mOnInfoListeners) {
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_NORMAL_RECORDING_RESUMED, null);
			}
		}
	}
	
	protected void onEventRecordingPaused() {
		synchronized (mOnInfoListeners) {
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_EVENT_RECORDING_PAUSED, null);
			}
		}
	}
	
	protected void onEventRecordingResumed() {
		synchronized (mOnInfoListeners) {
			for (OnBlackboxInfoListener listener : mOnInfoListeners) {
				listener.onInfo(this, Info.ON_EVENT_RECORDING_RESUMED, null);
			}
		}
	}
	
	/**
	 * The state is set first, so later messages are routed to processErrorState. A null Throwable
	 * skips the stack-trace log.
	 */
	protected void onError(BlackboxError err, Throwable t) {
		setState(State.ERROR);
		
		if (t != null) {
			StringWriter sw = new StringWriter();					
			PrintWriter pw = new PrintWriter(sw);				
			t.printStackTrace(pw);
			Log.e(TAG, sw.toString());
		}
		
		synchronized (mOnErrorListeners) {
			for (OnBlackboxErrorListener listener : mOnErrorListeners) {
				listener.onError(this, err);
			}
		}
	}
	
	/**
	 * IDLE accepts start, exit and start preview.
	 */
	private void processIdleState(Message msg) {
		switch (msg.what) {
		case MSG_START:
			handleStart(msg);
			break;
		case MSG_EXIT:
			handleRelease(msg);
			break;
		case MSG_START_PREVIEW:
			handleStartPreview();
			break;
		default:
			handleInvalidState(msg);
			break;
		}
	}

	/**
	 * RUNNING accepts stop, exit and events.
	 */
	private void processRunningState(Message msg) {
		switch (msg.what) {
		case MSG_STOP:
			handleStop(msg);
			break;
		case MSG_EXIT:
			handleRelease(msg);
			break;
		case MSG_EVENT:
			handleEvent(msg);
			break;
		default:
			handleInvalidState(msg);
			break;
		}
	}
	
	/**
	 * ERROR accepts only stop, which returns to IDLE, and exit.
	 */
	private void processErrorState(Message msg) {
		switch (msg.what) {
		case MSG_STOP:
			handleStop(msg);
			break;
		case MSG_EXIT:
			handleRelease(msg);
			break;
		default:
			handleInvalidState(msg);
			break;
		}
	}	
	
	private void handleStart(Message msg) {
		try {
			// check & ensure free space
		    mStorageManager.setConfig(mConfig.clone(), mStorageMinFreeSpace);

			// On a false result the engine goes to ERROR without touching the camera or the
			// sensor; a stop and then a new start are needed to retry.
			if(!mStorageManager.checkAndEnsureFreeSpace()) {
				// if result is false, do not start camera recording
				Log.e(TAG, "[handleStart] Min & Max FreeSpace Check Result is False: DO NOT START!");
				onError(BlackboxError.START_ERROR, new IllegalStateException("Min & Max FreeSpace Check Result is False"));
				return;
			}
			
			// storage ok, make blackbox saving file
			mContentsHelper = new BlackboxContentsHelper(mStorageManager, mConfig.clone(), mVideoWidth, mVideoHeight);						
			
			// prepare blackbox and start
			prepare();
			onStart();
				
			// start sensor detection
			if ( mConfig.sensorLevel != BlackboxSensorLevel.OFF ) {
		    	mSensorMonitor.setLevel(mConfig.sensorLevel);
				mSensorMonitor.run();
			}
			
			// RUNNING must be set before the flag is re-armed, because setEventReady only arms
			// while RUNNING; in the reverse order, events would stay disabled.
			setState(State.RUNNING);
			setEventReady(true);
			
			synchronized(mOnStateChangeListeners) {
				for(OnStateChangeListener listener : mOnStateChangeListeners) {
					listener.onBlackboxStarted(this);	
				}
			}		
		} 
		catch (Exception e) {
			// The monitor is stopped even when the failure came before it was started.
			mSensorMonitor.stop();
			this.onError(BlackboxError.START_ERROR, e);
		}
	}


	/**
	 * Any other subclass yields null, which setConfig passes to BlackboxProfile.get.
	 */
	private BlackboxEngineType getEngineType() {
		if (this instanceof MediaCodecEngine || this instanceof MediaCodecEngine2) {
			return BlackboxEngineType.MEDIA_CODEC;
		}

		if (this instanceof MediaRecorderEngine || this instanceof MediaRecorderEngine2) {
			return BlackboxEngineType.MEDIA_RECORDER;
		}

		return null;
	}

	/**
	 * msg is not read, which lets handleRelease pass null. The sensor is stopped only when the
	 * current config's level is not OFF.
	 */
	private void handleStop(Message msg) {
		// stop sensor detection
		if ( mConfig.sensorLevel != BlackboxSensorLevel.OFF ) {
			mSensorMonitor.stop();
		}
		
	    onStop();

	    setState(State.IDLE);	
		// Unlike the start handlers, an exception from a stop listener is caught and logged here
		// and does not change the state.
		try {
			synchronized (mOnStateChangeListeners) {
				for (OnStateChangeListener listener : mOnStateChangeListeners) {
					listener.onBlackboxStopped(this);
				}							
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}
	
	private void handleEvent(Message msg) {
		try {
			// If onEvent throws, no ON_EVENT_DETECTED is sent and the state becomes ERROR;
			// setEventReady refuses to re-arm outside RUNNING, so events stay off until the next
			// start.
			onEvent();
			
			// handle event detected event info.
			BlackboxEventType event = BlackboxEventType.valueOf((String)msg.obj);
			synchronized (mOnInfoListeners) {
				for (OnBlackboxInfoListener listener : mOnInfoListeners) {
					listener.onInfo(this, Info.ON_EVENT_DETECTED, event);
				}
			}
		} catch (Exception e) {
			onError(BlackboxError.EVENT_ERROR, e);
		}		
	}

	private void handleRelease(Message msg) {
		// From ERROR, onStop is not called before onRelease.
		if (getState() == State.RUNNING) {
			handleStop(null);
		}
		
		onRelease();
		getLooper().quit();
	}
	
	private void handleStartPreview() {
		try {
			// check & ensure free space
			mStorageManager.setConfig(mConfig.clone(), mStorageMinFreeSpace);

			if(!mStorageManager.checkAndEnsureFreeSpace()) {
				// if result is false, do not start camera recording
				Log.e(TAG, "[handleStart] Min & Max FreeSpace Check Result is False: DO NOT START!");
				onError(BlackboxError.START_ERROR, new IllegalStateException("Min & Max FreeSpace Check Result is False"));
				return;
			}

			// storage ok, make blackbox saving file
			mContentsHelper = new BlackboxContentsHelper(mStorageManager, mConfig.clone(), mVideoWidth, mVideoHeight);

			// prepare blackbox and start
			prepare();
			onStart();

			// start sensor detection
			if ( mConfig.sensorLevel != BlackboxSensorLevel.OFF ) {
				mSensorMonitor.setLevel(mConfig.sensorLevel);
				mSensorMonitor.run();
			}

			setState(State.RUNNING);
			setEventReady(true);

			synchronized(mOnStateChangeListeners) {
				for(OnStateChangeListener listener : mOnStateChangeListeners) {
					listener.onBlackboxStarted(this);
				}
			}
		}
		catch (Exception e) {
			mSensorMonitor.stop();
			this.onError(BlackboxError.START_ERROR, e);
		}
	}
	
	protected void setState(State newState) {
		// This uses the same monitor as the synchronized event-flag methods, so setEventReady's
		// call to getState re-enters the lock rather than blocking.
		synchronized(this) {
			mState = newState;
		}
	}
	
	private State getState() {
		synchronized(this) {
			return mState;
		}
	}
	
	private synchronized boolean isEventReady() {
		return mIsEventReady;
	}
	
	private synchronized void setEventReady(boolean ready) {
		// Re-arming is refused unless RUNNING, so a late file-stop callback after stop leaves
		// events disabled until the next start.
		if (ready && (State.RUNNING == getState())) {
			mIsEventReady = true;
		} else {
			mIsEventReady = false;
		}
	}
	
	/**
	 * Preview size and format come from the profile fields set in setConfig.
	 */
	protected void prepare() throws Exception {
		if (mCameraInstance != null) {
			CameraUtils.setPreviewSize(mCameraInstance, mPreviewWidth, mPreviewHeight);
			CameraUtils.setPreviewFormat(mCameraInstance, mPreviewFormat);
		}
		
		onPrepare();
		setState(State.PREPARED);
	}
	
	/**
	 * Only the state is logged, and the message is discarded; subclasses may override this.
	 */
	protected void handleInvalidState(Message msg) {
		Log.w(TAG, "Invalid state: " + getState().toString());
	}	
	
	/**
	 * Retrieves information about blackbox profiles including camera.
	 * @param context The application context
	 * @return The blackbox information string
	 */

	public static String getBlackboxInfo(Context context) {
		// This is static and posts nothing, so it runs on the caller's thread. Sections whose
		// value is null are left out, and the camcorder section has no header.
		BlackboxProfileInstance instance = null;
		try{
			instance = BlackboxProfileInstance.getInstance(context);
		}
		catch(Exception ex){
			return "cannot create blackbox infomation!";
		}

		StringBuilder sb = new StringBuilder();
		String value = null;
		
		sb.append("[Blackbox Information]\n");
		
		value = instance.getBlackboxProfiles();
		if (value != null) {
			sb.append("* Profiles:\n");
			sb.append(value + "\n");
		}
		
		value = instance.getCameraParameters();
		if (value != null) {
			sb.append("* Camera:\n");
			sb.append(value + "\n");
		}

		value = instance.getCamcorderProfiles();
		if(value != null){
			sb.append(value + "\n");
		}
		
		return sb.toString();
	}


	public CameraNew getCameraInstance(){
		// This class never assigns mCameraNew, so the result is null unless a subclass sets it.
		return mCameraNew;
	}
	protected CameraNew mCameraNew;

}
