/*
 * Wraps one camera2 device for preview and recording. The constructor picks the first camera that
 * is not front-facing, logs its capabilities and output sizes, and starts a background
 * HandlerThread. openCamera chooses a preview size, takes the open/close permit and asks
 * CameraManager to open the device. The StateCallback gives the permit back and, on success,
 * builds one TEMPLATE_RECORD request and a capture session that feeds the SurfaceTexture and, if
 * given, the recording Surface. The control setters edit that shared builder and most of them
 * resubmit it as the repeating request. Called before the session exists, they hit the null
 * builder or session inside their catch-all and return false. closeCamera waits for the permit,
 * closes the session and then the device, and stops the thread.
 */
package com.torvivio.lib.media.camera;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;

import com.torvivio.lib.blackbox.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Each instance holds one camera id, one device, one session and one request builder, so a second
 * open on the same instance replaces the earlier references.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraNew {
    
	/**
	 * Orders sizes by pixel count. 1920x1080 (2,073,600) against 1280x720 (921,600) gives signum
	 * of a positive difference, so 1. chooseOptimalSize uses it to pick the smallest size that
	 * qualifies.
	 */
	static class CompareSizesByArea implements Comparator<Size> {

        @Override
        public int compare(Size lhs, Size rhs) {
            // We cast here to ensure the multiplications won't overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }

    }

    private static final String TAG = "CameraNew";

    /**
     * Stays null, along with mCharacteristics, when every listed camera is front-facing.
     */
    private String mCameraId;
    /**
     * Receives preview frames. Its default buffer size is set to mPreviewSize before each session
     * is built.
     */
    private final SurfaceTexture mTexture;
    /**
     * Default open dimensions, used by the no-argument openCamera.
     */
    private final int mTextureWidth, mTextureHeight;
    private CameraManager mCameraManager;
    private CameraCharacteristics mCharacteristics;
    
    /**
     * Set in onOpened and cleared by onDisconnected, onError or closeCamera.
     */
    private CameraDevice mCameraDevice;
    
    /**
     * Created in the constructor and again by openCamera after closeCamera has nulled it.
     */
    private HandlerThread mBackgroundThread;
    
    /**
     * Runs the session callbacks and repeating-request callbacks. Device state callbacks do not
     * use it: openCamera passes a null handler, so they run on the calling thread's Looper.
     */
    private Handler mBackgroundHandler;
    
    /**
     * One permit guards opening. openCamera takes it, and each StateCallback outcome or a refused
     * open gives it back, so closeCamera blocks until a pending open has either succeeded or failed.
     */
    private Semaphore mCameraOpenCloseLock = new Semaphore(1);

    /**
     * Smallest SurfaceTexture output with the aspect ratio of mVideoSize; see setUpOutputs.
     */
    private Size mPreviewSize;
    /**
     * Holds the requested dimensions. Only its aspect ratio is used, as the ratio for the preview
     * search.
     */
    private Size mVideoSize;

    /**
     * Assigned only in onConfigured. Every setter that resubmits a request depends on it.
     */
    private CameraCaptureSession mCaptureSession;
    /**
     * Built once per session from TEMPLATE_RECORD. Values written by the setters accumulate here,
     * and every resubmit sends all of them together.
     */
    private CaptureRequest.Builder mRequestBuilder;

    /**
     * Optional recording target. When null, the session carries the preview surface only.
     */
    private Surface mSurface;

    /**
     * Maps a Surface rotation constant to degrees. ROTATION_0 gives 90 and each further quarter
     * turn takes away 90 modulo 360, so ROTATION_180 gives 270 and ROTATION_270 gives 180.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    /**
     * Read only in onConfigured, so it must be set before the session is configured to have any
     * effect on that session.
     */
    public boolean mIsVideoStabilizationEnabled;
    
    /**
     * The size lists logged below come from the first non-front camera, the one selected above.
     */
    public CameraNew(Context context, SurfaceTexture texture, int in_width, int in_height, Surface surface) throws CameraAccessException {
        mTexture = texture;
        mSurface = surface;
        mTextureWidth = in_width;
        mTextureHeight = in_height;
        // Keeps the CameraManager for openCamera; the static helpers below fetch their own.
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The first non-front camera listed is selected, the one getCharacteristics describes.
        for (String id : mCameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = mCameraManager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            
            mCharacteristics = characteristics;
            mCameraId = id;
            // Runs only once mCharacteristics has been assigned, because every query in it reads
            // that field.
            printCameraCharacteristics();
            break;
        }
        
        Log.i(TAG, " MediaRecorder.class");
        // Each getSupportedSize call walks the camera list again through the static
        // getCharacteristics, so it reports the same camera that was selected above.
        for(Size size : getSupportedSize(context, MediaRecorder.class)){
        	Log.w(TAG, String.format("%dx%d",size.getWidth(), size.getHeight()));
        }
        
        Log.i(TAG, " MediaCodec.class");
        for(Size size : getSupportedSize(context, MediaCodec.class)){
        	Log.w(TAG, String.format("%dx%d",size.getWidth(), size.getHeight()));
        }
        
        Log.i(TAG, " Surface.class");
        for(Size size : getSupportedSize(context, SurfaceTexture.class)){
        	Log.w(TAG, String.format("%dx%d",size.getWidth(), size.getHeight()));
        }
        
        // Starting the thread here means the first openCamera sees a non-null thread and does not
        // start a second one.
        startBackgroundThread();
    }
    
    /**
     * Throws if no camera was selected. Otherwise returns the range in compensation steps; the
     * size of each step in EV is CONTROL_AE_COMPENSATION_STEP, which is logged in
     * printCameraCharacteristics.
     */
    public Range<Integer> getAeCompensationRange(){
    	if(mCharacteristics == null)
    		throw new IllegalStateException();
    	
    	try {
			return mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
		} catch(IllegalArgumentException e){
			return null;
		}
    }
    
    /**
     * Opens at the dimensions given to the constructor.
     */
    public void openCamera(){
    	openCamera(mTextureWidth, mTextureHeight);
    }

	/**
	 * setUpOutputs must come before the open: onOpened goes straight to createCaptureSession,
	 * which reads mPreviewSize.
	 */
	public void openCamera(int in_width, int in_height) {
		Log.d(TAG, "openCamera");
		if (mBackgroundThread == null) {
			startBackgroundThread();
		}
		setUpOutputs(in_width, in_height);
        try {
            // Waits at most 2.5 seconds for an earlier open or close to finish. The permit taken
            // here is given back by the StateCallback, not by this method.
            if (!mCameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }

            // With a null handler, the StateCallback runs on the calling thread's Looper.
            mCameraManager.openCamera(mCameraId, mStateCallback, null);
        } catch (CameraAccessException e){
        	Log.e(TAG, e.getMessage(), e);
        	// No StateCallback will arrive after a refused open, so the permit is returned here.
        	mCameraOpenCloseLock.release();
        } catch (InterruptedException e) {
            // The permit was never taken on this path, so nothing is released.
            throw new RuntimeException("Interrupted while trying to lock camera opening.", e);
        }
    }
    
    /**
     * Blocks until a pending open has reported back, so the device it closes is not replaced
     * halfway through.
     */
    public void closeCamera() {
        try {
			mCameraOpenCloseLock.acquire();
		} catch (InterruptedException e) {
		}
        // The session is closed before the device that owns it. Each field is cleared only if its
        // close call returns normally.
        if (null != mCaptureSession) {
        	try {
        		mCaptureSession.close();
        		mCaptureSession = null;
        	} catch(Exception e){}
        }

        if (null != mCameraDevice) {
        	try {
        		mCameraDevice.close();
        		mCameraDevice = null;
        	} catch(Exception e){}
        }

        mCameraOpenCloseLock.release();
        // Stopped after the permit is released. The next openCamera starts it again.
        stopBackgroundThread();
    }

	/**
	 * True only when the ON mode is listed. A null characteristics object or a missing key throws
	 * inside the try, so both report false.
	 */
	public boolean hasOpticalStabilization() {
		try {
			int[] oisModes = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
			for(int mode : oisModes){
				if(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON == mode)
					return true;
			}
			return false;
		} catch(Exception e){
			Log.w(TAG, "hasOpticalStabilization@" + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Same pattern as hasOpticalStabilization, applied to the digital video stabilization modes.
	 */
	public boolean hasVideoStabilization() {
		try {
			int[] videoStabilization = mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
			for(int mode : videoStabilization){
				if(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON == mode)
					return true;
			}
			return false;
		} catch(Exception e){
			Log.w(TAG, "hasVideoStabilization@" + e.getMessage());
		}
		return false;
	}
	
    /**
     * getLooper blocks until the started thread has made its Looper, so the Handler is always
     * bound to a live loop.
     */
    private void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * quitSafely lets messages that are already due run first, and join then waits for the thread
     * to end. The fields are cleared only when the join is not interrupted.
     */
    private void stopBackgroundThread() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sets the autofocus mode like setAfMode, then logs the current stabilization values. A
     * CameraAccessException returns false without logging.
     */
    public boolean setFocusMode(int af_mode){
    	try {
			mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, af_mode);
			mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
			Log.i(TAG, "LENS_OPTICAL_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
			Log.i(TAG, "CONTROL_VIDEO_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
			return true;
		} catch (CameraAccessException e) {
		} catch (Exception e) {
			Log.w(TAG, "setFocusMode@" + e.getMessage());
		}
    	return false;
    }
    
    /**
     * The index counts compensation steps, so it is meant to lie within getAeCompensationRange.
     * The whole builder is resubmitted, so earlier settings stay in force.
     */
    public boolean setCameraExposureCompensation(int compensationIndex){
		try {
			mRequestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, compensationIndex);
			mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
			Log.i(TAG, "LENS_OPTICAL_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
			Log.i(TAG, "CONTROL_VIDEO_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
			return true;
		} catch(Exception e){
			Log.w(TAG, "setCameraExposureCompensation@" + e.getMessage());
		}
		return false;
    }
    
	/**
	 * Returns false without touching the builder when the lens does not list optical stabilization
	 * ON.
	 */
	public boolean setOpticalStabilizationMode(boolean enabled) {
		if (hasOpticalStabilization()) {
			int mode;
			if (enabled)
				mode = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON;
			else
				mode = CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF;
			
			try {
				mRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, mode);
				mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
				return true;
			} catch (Exception e) {
				Log.w(TAG, "setOpticalStabilizationMode@" + e.getMessage());
			}
		}
		return false;
	}
	
	/**
	 * Reports the mode last written into the builder, which is the requested value and not one
	 * read back from a capture result.
	 */
	public boolean isOpticalStabilizationEnabled(){
		if(mRequestBuilder == null){
			Log.w(TAG, "isOpticalStabilizationEnabled@builder is null");
			throw new IllegalStateException("istance not created");
		}

		try {
			int mode = mRequestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE);
			if(mode == CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON)
				return true;
		} catch(IllegalArgumentException e){
			Log.w(TAG, "isOpticalStabilizationEnabled@" + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Only writes the builder. The camera gets the new value the next time onConfigured or one of
	 * the resubmitting setters sends the builder as the repeating request.
	 */
	public boolean setVideoStabilizationMode(boolean enabled) {
		if (hasVideoStabilization()) {
			int mode;
			if (enabled)
				mode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON;
			else
				mode = CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF;
			
			try {
				mRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode);
				return true;
			} catch (Exception e) {
				Log.w(TAG, "setVideoStabilizationMode@" + e.getMessage());
			}
		}
		return false;
	}
   
	/**
	 * Like isOpticalStabilizationEnabled, this reads the requested value from the builder.
	 */
	public boolean isVideoStabilizationEnabled(){
		if(mRequestBuilder == null){
			Log.w(TAG, "getVideoStabilizationMode@builder is null");
			throw new IllegalStateException();
		}

		try {
			int mode = mRequestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE);
			if(mode == CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON)
				return true;
		} catch(IllegalArgumentException e){
			Log.w(TAG, "getVideoStabilizationMode@" + e.getMessage());
		}
		return false;
	}
	
    /**
     * Sets only the flag that onConfigured reads. The running request is not changed.
     */
    public void setVideoStabilization(boolean enabled){
    	mIsVideoStabilizationEnabled = enabled;
    }

	/**
	 * The value must be one of getControlAeAvailableModes; otherwise the exception is caught and
	 * false is returned.
	 */
	public boolean setAeMode(int aeMode){
    	try {
    		mRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, aeMode);
    		mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
    		return true;
    	} catch(Exception e) {
    		Log.w(TAG, "setAeMode@" + e.getMessage());
    	}
    	return false;
	}
    
	/**
	 * Same as setFocusMode apart from the extra logging.
	 */
	public boolean setAfMode(int afMode){
    	try {
    		mRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
    		mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
    		return true;
    	} catch(Exception e){
    		Log.w(TAG, "setAfMode@" + e.getMessage());
    	}
    	return false;
	}
	
	/**
	 * Returns an empty list when the query fails, so callers such as printCameraCharacteristics
	 * just iterate nothing.
	 */
	public List<Integer> getControlAfAvailableModes(){
		List<Integer> modes = new ArrayList<Integer>();
    	try {
    		int[] supportedModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
    		for(int mode : supportedModes){
    			modes.add(mode);
    		}
    	} catch(Exception e){
    		Log.w(TAG, "getControlAeAvailableModes@" + e.getMessage());
    	}
    	return modes;
	}
	
	/**
	 * Same as getControlAfAvailableModes, but for the auto-exposure modes.
	 */
	public List<Integer> getControlAeAvailableModes(){
		List<Integer> modes = new ArrayList<Integer>();
    	try {
    		int[] supportedModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
    		for(int mode : supportedModes){
    			modes.add(mode);
    		}
    	} catch(Exception e){
    		Log.w(TAG, "getControlAeAvailableModes@" + e.getMessage());
    	}
    	return modes;
	}
    
    /**
     * Requires a selected camera. For a 1280x720 request with outputs 1920x1080, 1280x720 and
     * 640x480, the preview becomes 1280x720: 640x480 fails the ratio test, and 1280x720 has the
     * smaller area of the two that pass.
     */
    private void setUpOutputs(int in_width, int in_height) {
    	StreamConfigurationMap configMap = mCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
    	mVideoSize = new Size(in_width, in_height);
        mPreviewSize = chooseOptimalSize(configMap.getOutputSizes(SurfaceTexture.class), in_width, in_height, mVideoSize);
        // Each size is logged twice: once to the platform log and once through the library Log.
        android.util.Log.e(TAG, "preview size@" + mPreviewSize.getWidth() + " x " +  mPreviewSize.getHeight());
        android.util.Log.i(TAG, "texture size@" + mTextureWidth + " x " + mTextureHeight);
        Log.e(TAG, "preview size@" + mPreviewSize.getWidth() + " x " +  mPreviewSize.getHeight());
        Log.i(TAG, "texture size@" + mTextureWidth + " x " + mTextureHeight);
    }

    private void createCaptureSession() {
        try {
            // Sets the buffer size before the Surface is wrapped around the texture, so preview
            // frames come out at mPreviewSize.
            mTexture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
            
            // Both surfaces are targets of this one request, so preview and recording receive the
            // same frames under the same settings.
            mRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            List<Surface> surfaces = new ArrayList<>();
            // for preview
            Surface previewSurface = new Surface(mTexture);
            surfaces.add(previewSurface);
            mRequestBuilder.addTarget(previewSurface);
            // for record
            if(mSurface != null){
                surfaces.add(mSurface);
                mRequestBuilder.addTarget(mSurface);
            }
            
            // The session callbacks run on the background handler, so onConfigured writes the
            // builder on that thread.
            mCameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
				
				@Override
				public void onConfigured(CameraCaptureSession session) {
					// Stored first, because the setters use this field to resubmit the builder.
					mCaptureSession = session;
					try {
						mRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
						// When stabilization is enabled, optical stabilization wins. Digital
						// stabilization is turned on only if optical is not available, so on a
						// device with both, only optical is set and the digital mode keeps its
						// template value.
						if(mIsVideoStabilizationEnabled){
							if(hasOpticalStabilization()){
								mRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_ON);
							} else if(hasVideoStabilization()){
								mRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
							}
						}
						// When stabilization is disabled, each supported kind is explicitly set to
						// OFF rather than left at the template default.
						if(!mIsVideoStabilizationEnabled && hasOpticalStabilization()){
							mRequestBuilder.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE_OFF);
						}
						if(!mIsVideoStabilizationEnabled && hasVideoStabilization()){
							mRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
						}
						
						mCaptureSession.setRepeatingRequest(mRequestBuilder.build(), null, mBackgroundHandler);
						Log.i(TAG, "LENS_OPTICAL_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE));
						Log.i(TAG, "CONTROL_VIDEO_STABILIZATION_MODE@" + mRequestBuilder.get(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
					} catch (CameraAccessException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
				}
			}, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The ratio test uses integer arithmetic. For ratio 1280x720, option 1920x1080 gives
     * 1920*720/1280 = 1080, which matches, while 640x480 gives 360 and is rejected. If nothing is
     * both matching and at least width by height, the first listed choice is returned whatever its
     * ratio.
     */
    private static Size chooseOptimalSize(Size[] choices, int width, int height, Size aspectRatio){
    	List<Size> bigEnough = new ArrayList<Size>();
    	int w = aspectRatio.getWidth();
    	int h = aspectRatio.getHeight();
    	for (Size option : choices) {
    		if (option.getHeight() == option.getWidth() * h / w &&
    				option.getWidth() >= width && option.getHeight() >= height) {
    			bigEnough.add(option);
    		}
    	}

    	if (bigEnough.size() > 0) {
    		return Collections.min(bigEnough, new CompareSizesByArea());
    	} else {
    		Log.e(TAG, "Couldn't find any suitable preview size");
    		return choices[0];
    	}
    }
    
    /**
     * Uses the same rule as the constructor: the first camera not facing front. Returns null when
     * only front cameras exist.
     */
    public static CameraCharacteristics getCharacteristics(Context context) throws CameraAccessException{
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics characteristics = null;
        for (String id : cameraManager.getCameraIdList()) {
            CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);
            Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                continue;
            }
            characteristics = cc;
            break;
        }
        
        return characteristics;
    }
    
    /**
     * klass is passed to StreamConfigurationMap.getOutputSizes(Class). Returns null when the
     * camera cannot be accessed.
     */
    public static <T> Size[] getSupportedSize(Context context, Class<T> klass){
    	try {
	    	CameraCharacteristics cc = getCharacteristics(context);
	    	StreamConfigurationMap configMap = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			return configMap.getOutputSizes(klass);
		} catch (CameraAccessException e) {
			return null;
		} 
    }
    
    /**
     * Every outcome gives back the permit openCamera took, so a closeCamera waiting on it can go
     * ahead.
     */
    private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice cameraDevice) {
        	Log.i(TAG, "onOpened@CameraDevice.StateCallback");
            mCameraOpenCloseLock.release();
            mCameraDevice = cameraDevice;
            // The session is built at once, with the preview size chosen in openCamera.
            createCaptureSession();
        }
        
        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
        	Log.i(TAG, "onDisconnected@CameraDevice.StateCallback");
            mCameraOpenCloseLock.release();
            // The device passed in is closed and the field is cleared, so closeCamera will not
            // close it a second time.
            cameraDevice.close();
            mCameraDevice = null;
        }
        
        @Override
        public void onError(CameraDevice cameraDevice, int error) {
        	Log.i(TAG, "onError#"+ error + "@CameraDevice.StateCallback");
            mCameraOpenCloseLock.release();
            // The error code is only logged. Handling is the same as for a disconnect.
            cameraDevice.close();
            mCameraDevice = null;
        }

    };


    /**
     * Logs the reason code of each failed capture.
     */
    private CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
    	
    	public void onCaptureFailed(CameraCaptureSession session, 
    			CaptureRequest request, CaptureFailure failure) {
    		Log.w(TAG, "onCaptureFailed@CaptureCallback#" + failure.getReason());
    	};
    };
    
    /**
     * Returns null for values not listed. In the log line, string concatenation prints that as
     * "null".
     */
    private String controlAeModeToString(int mode){
        switch (mode) {
        case CameraMetadata.CONTROL_AE_MODE_OFF:
            return "CONTROL_AE_MODE_OFF";
        case CameraMetadata.CONTROL_AE_MODE_ON:
            return "CONTROL_AE_MODE_ON";
        case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH:
            return "CONTROL_AE_MODE_ON_AUTO_FLASH";
        case CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH:
            return "CONTROL_AE_MODE_ON_ALWAYS_FLASH";
        case CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE:
            return "CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE";
        }
        return null;
    }
    
    /**
     * Same as controlAeModeToString, for the autofocus modes.
     */
    private String controlAfModeToString(int mode){
        switch (mode) {
        case CameraMetadata.CONTROL_AF_MODE_AUTO:
            return "CONTROL_AF_MODE_AUTO";
        case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
            return "CONTROL_AF_MODE_CONTINUOUS_PICTURE";
        case CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
            return "CONTROL_AF_MODE_CONTINUOUS_VIDEO";
        case CameraMetadata.CONTROL_AF_MODE_EDOF:
            return "CONTROL_AF_MODE_EDOF";
        case CameraMetadata.CONTROL_AF_MODE_MACRO:
            return "CONTROL_AF_MODE_MACRO";
        case CameraMetadata.CONTROL_AF_MODE_OFF:
            return "CONTROL_AF_MODE_OFF";
        }
        return null;
    }

    /**
     * Each query has its own try, so a missing key stops only its own block. Hardware levels other
     * than the three tested log nothing.
     */
    private void printCameraCharacteristics() {
        try {
        	int supportedHardwareLevel = mCharacteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        	if(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL == supportedHardwareLevel)
        		Log.w(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL_FULL");
        	else if(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED == supportedHardwareLevel)
        		Log.w(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED");
        	else if(CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY == supportedHardwareLevel)
        		Log.w(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY");
        } catch(Exception e){
        	Log.w(TAG, "INFO_SUPPORTED_HARDWARE_LEVEL@" + e.getMessage());
        }
        
        // The one-argument hasProfile does not take mCameraId, so this answer may not describe the
        // selected camera.
        Log.w(TAG, "supported 1080p " + CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P));
        
        try {
        	int[] abberationModes = mCharacteristics.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES);
        	for(int abberationMode : abberationModes){
        		switch (abberationMode) {
        		case CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_FAST:
        			Log.i(TAG, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES#COLOR_CORRECTION_ABERRATION_MODE_FAST");
        			break;
				case CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY:
					Log.i(TAG, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES#COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY");
					break;
				case CameraMetadata.COLOR_CORRECTION_ABERRATION_MODE_OFF:
					Log.i(TAG, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES#COLOR_CORRECTION_ABERRATION_MODE_OFF");
					break;
				}
        	}
        } catch(Exception e){
        	Log.w(TAG, "COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES@" + e.getMessage());
        }
        
        try {
        	int[] antiBandingModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES);
        	for(int antiBandingMode : antiBandingModes){
        		switch (antiBandingMode) {
        		case CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ:
        			Log.i(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES#CONTROL_AE_ANTIBANDING_MODE_50HZ");
        			break;
				case CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ:
					Log.i(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES#CONTROL_AE_ANTIBANDING_MODE_60HZ");
					break;
				case CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO:
					Log.i(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES#CONTROL_AE_ANTIBANDING_MODE_AUTO");
					break;
				case CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF:
					Log.i(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES#CONTROL_AE_ANTIBANDING_MODE_OFF");
					break;
				}
        	}
        } catch(Exception e){
        	Log.w(TAG, "CONTROL_AE_AVAILABLE_ANTIBANDING_MODES@" + e.getMessage());
        }
        
        for(int aeMode : getControlAeAvailableModes()){
        	Log.i(TAG, "CONTROL_AE_AVAILABLE_MODES#" + controlAeModeToString(aeMode));
        }
        
        try {
	        Range<Integer>[] fpsRanges = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
	        for(Range<Integer> range : fpsRanges){
	        	// Prints the upper bound first, then the lower.
	        	Log.i(TAG, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES#" + range.getUpper() + ">>" + range.getLower());
	        }
        } catch(Exception e){
        	Log.w(TAG, "CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES@" + e.getMessage());
        }
        
        try {
        	Range<Integer> compensationRages = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        	// Also printed upper bound first.
        	Log.i(TAG, "CONTROL_AE_COMPENSATION_RANGE#" + compensationRages.getUpper() + ">>" +compensationRages.getLower());
        } catch(Exception e){
        	Log.w(TAG, "CONTROL_AE_COMPENSATION_RANGE" + e.getMessage());
        }
        
        try {
	        Rational rational = mCharacteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
	        Log.i(TAG, "CONTROL_AE_COMPENSATION_STEP#" + rational.toString());
        } catch(Exception e){
        	Log.w(TAG, "CONTROL_AE_COMPENSATION_STEP@" + e.getMessage());
        }
        
        // Unlisted modes appear as "null" here because controlAfModeToString returns null for
        // them.
        for(int afMode : getControlAfAvailableModes()){
        	Log.i(TAG, "CONTROL_AF_AVAILABLE_MODES#" + controlAfModeToString(afMode));
        }
        
        try {
        	int[] videoStabilizationModes = mCharacteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);
        	for(int mode : videoStabilizationModes){
        		switch (mode) {
    			case CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON:
    				Log.i(TAG, "CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES#" + "CONTROL_VIDEO_STABILIZATION_MODE_ON");
    				break;
    			case CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF:
    				Log.i(TAG, "CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES#" + "CONTROL_VIDEO_STABILIZATION_MODE_OFF");
    				break;
				}
        	}
        } catch(Exception e){
        	Log.w(TAG, "CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES@" + e.getMessage());
        }
        
        try {
        	int[] oisModes = mCharacteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
        	for(int oisMode : oisModes){
        		// Logged as raw integer mode values, with no names.
        		Log.i(TAG, "LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION#" + oisMode);
        	}
        } catch(Exception e){
        	Log.w(TAG, "LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION@" + e.getMessage());
        }
    }
}
