/*
 * Opens a device camera through the android.hardware.Camera API, either synchronously or on a
 * worker thread, and reads or changes its preview, focus, white-balance and exposure settings.
 * Each handle is a CameraInstance pairing the Camera with its id. The setting methods lock on that
 * instance while they read and write Camera.Parameters, so calls through these helpers on one
 * camera are serialized. Most methods return false or null instead of throwing when the instance
 * is null or the camera call fails. openCamera prefers the first back-facing camera on API 9 and
 * later, and releaseCamera ends the use of a handle.
 */
package com.torvivio.lib.media.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.Surface;

import com.torvivio.lib.blackbox.log.Log;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {
	private static final String TAG = "CameraUtils";
	
	/**
	 * Handle passed to every helper and also the lock object for the setting methods; id is the
	 * index given to Camera.getCameraInfo, set to 0 when the camera came from the no-argument
	 * Camera.open.
	 */
	public static class CameraInstance {
		public Camera camera;
		public int id;
	}
	
	public static interface OpenCameraCallback {
		void onOpened(CameraInstance cameraInstance);
	}

	/**
	 * Opens the camera on a new thread, trying up to retryCount times, waiting delayUs
	 * microseconds after each failed attempt.
	 */
	public static Thread openCameraAsync(final OpenCameraCallback callback, 
			final int retryCount, final int delayUs) {
		// The callback runs on this worker thread, not the caller's, and receives null when every
		// attempt failed. Interrupting the thread during a sleep ends it without calling back at
		// all.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				CameraInstance cameraInstance = null;

				// A failed attempt sleeps even when it is the last one. With retryCount 3 and
				// delayUs 100000, that is up to three openCamera calls and three 100 ms sleeps, on top
				// of each call's own 500 ms retry. A retryCount of 0 or less reports null at once.
				for (int i = 0; i < retryCount; i++) {
					cameraInstance = openCamera();
					if (cameraInstance != null) {
						break;
					}

					try {
						// delayUs is split into whole milliseconds and leftover nanoseconds: 1500
						// microseconds becomes 1 ms plus 500000 ns.
						Thread.sleep(delayUs / 1000, delayUs % 1000 * 1000);
					} catch (InterruptedException e) {
						return;
					}
				}
				
				callback.onOpened(cameraInstance);
			}
		}, "open_camera_thread");
		thread.start();
		return thread;
	}
	
	public static CameraInstance openCamera() {
		CameraInstance cameraInstance = null;
		
		// From API 9 a back-facing camera is chosen by id; earlier releases only get the
		// no-argument Camera.open.
		if (isGingerBreadSupported()) {
			try {
				cameraInstance = openById();
				
				// A null result gets one more try after a 500 ms pause, which blocks the calling
				// thread.
				if (cameraInstance == null) {
					Log.w(TAG, "failed to open camera -> retry");
					
					SystemClock.sleep(500);
					
					cameraInstance = openById();
				}
				
			} catch (RuntimeException e) {
				// Camera.open throws RuntimeException when the camera cannot be opened; it is
				// caught here so the method returns null, and an exception on the first attempt
				// skips the 500 ms retry.
				Log.e(TAG, "failed to open camera: with cameraId");

			}
			
		} else {
			try {
				cameraInstance = openDefault();
				
				if (cameraInstance == null) {
					Log.w(TAG, "failed to open camera -> retry");
					
					SystemClock.sleep(500);

                    cameraInstance = openDefault();
				}
				
			}  catch (RuntimeException e) {
				Log.e(TAG, "failed to open camera: default");
				
			}
		}
		
		return cameraInstance;
	}
	
	public static void releaseCamera(CameraInstance cameraInstance) {
		if (cameraInstance != null) {
			// The camera field is left set, so this instance must not be used again after release.
			cameraInstance.camera.release();
			
			Log.i(TAG, "Camera released!");
		}
	}
	
	public static boolean setDisplayOrientation(CameraInstance cameraInstance, int displayOrientation) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				if (isGingerBreadSupported()) {
					try {
						// Only attempted on API 9 and later; any failure is reported just as
						// false.
						cameraInstance.camera.setDisplayOrientation(displayOrientation);
						return true;
					} catch (Exception e) {
						
					}
				}
			}
		}
		
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getDisplayOrientation(CameraInstance cameraInstance, Display display) {
		int degree = 0;
		
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				if (isGingerBreadSupported()) {
					// display must not be null; the screen rotation is turned into 0, 90, 180 or
					// 270 degrees.
					int rotation = display.getRotation();
					
					switch (rotation) {
					case Surface.ROTATION_0:
						degree = 0;
						break;
					
					case Surface.ROTATION_90:
						degree = 90;
						break;
						
					case Surface.ROTATION_180:
						degree = 180;
						break;
						
					case Surface.ROTATION_270:
						degree = 270;
						break;
					}

					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(cameraInstance.id, info);

                    // Front camera adds the sensor orientation and then mirrors: orientation 270
                    // with rotation 90 gives (270+90)%360 = 0, then (360-0)%360 = 0. Back camera
                    // subtracts: orientation 90 with rotation 270 gives (90-270+360)%360 = 180.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        degree = (info.orientation + degree) % 360;
                        degree = (360 - degree) % 360; // compensate the mirror
                    } else { // back-facing
                        degree = (info.orientation - degree + 360) % 360;
                    }
				}
			}
		}
		
		return degree;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isReverseScreenSupported() {
		return isGingerBreadSupported();
	}
	
	public static List<String> getSupportedFocusModes(CameraInstance cameraInstance) {
		// Starts as an empty list, so a null instance or a failed parameter read returns empty
		// rather than null.
		List<String> focusModes = new ArrayList<String>(0);
		
		try {
			if (cameraInstance != null) {
				synchronized (cameraInstance) {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					focusModes = params.getSupportedFocusModes();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSupportedFocusModes@" + e.getMessage(), e);
		}
		
		return focusModes;
	}
	
	public static boolean isFocusModeSupported(CameraInstance cameraInstance, String focusMode) {
		List<String> focusModes = getSupportedFocusModes(cameraInstance);
		
		// A null list counts as unsupported.
		if (focusModes != null) {
			return focusModes.contains(focusMode);
		} else {
			return false;
		}
	}
	
	public static List<String> getSupportedWhiteBalance(CameraInstance cameraInstance) {
		List<String> supportedWhiteBalances = new ArrayList<String>(0);
		
		try {
			if (cameraInstance != null) {
				synchronized (cameraInstance) {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					supportedWhiteBalances = params.getSupportedWhiteBalance();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "getSupportedWhiteBalance@" + e.getMessage(), e);
		}
		
		return supportedWhiteBalances;
	}
	
	public static boolean isWhiteBalanceSupported(CameraInstance cameraInstance, String whiteBalance) {
		List<String> supportedWhiteBalance = getSupportedWhiteBalance(cameraInstance);
		
		if (supportedWhiteBalance != null) {
			return supportedWhiteBalance.contains(whiteBalance);
		} else {
			return false;
		}
	}
	
	public static boolean setPreviewSize(CameraInstance cameraInstance, int width, int height) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					// The read-modify-write of Parameters happens inside the lock, so another
					// helper cannot write its own copy in between and undo this change.
					// setParameters rejects unsupported sizes with a RuntimeException, which is
					// logged and turned into false.
					Camera.Parameters params = cameraInstance.camera.getParameters();
					params.setPreviewSize(width, height);
					cameraInstance.camera.setParameters(params);
				} catch (Exception e) {
					Log.w(TAG, "failed to set camera preview size: " + width + "x" + height);
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	public static boolean setPreviewFormat(CameraInstance cameraInstance, int format) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					// format is an ImageFormat code; the same locked read-modify-write as
					// setPreviewSize applies.
					params.setPreviewFormat(format);
					cameraInstance.camera.setParameters(params);
				} catch (Exception e) {
					Log.w(TAG, "failed to set camera preview format: " + format);
					return false;
				}
			}
		} else {
			return false;
		}
		
		return true;
	}
	
	public static List<Integer> getPreviewFormats(CameraInstance cameraInstance) {
		// Returns null, not an empty list, when the instance is null or reading parameters fails;
		// ColorFormat.getPreviewFormat treats a null list as lacking YV12.
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getSupportedPreviewFormats();
				} catch (Exception e) {
					
				} 
			}
		}
		
		return null;
	}

	public static String setFocusMode(CameraInstance cameraInstance, String focusMode) {
		if (cameraInstance != null) {
			// The support check runs before taking the lock and locks by itself through
			// getSupportedFocusModes. The result is the applied mode, or null when the mode is
			// unsupported, the instance is null or setting fails.
			if (isFocusModeSupported(cameraInstance, focusMode)) {
				synchronized (cameraInstance) {
					try {
						Camera.Parameters params = cameraInstance.camera.getParameters();
						params.setFocusMode(focusMode);
						cameraInstance.camera.setParameters(params);
						return focusMode;
					} catch (Exception e) {
						Log.w(TAG, "failed to set camera focus mode: " + focusMode);
					}
				}
			}
		}
		
		return null;
	}
	
	public static String getFocusMode(CameraInstance cameraInstance) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getFocusMode();
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}
	
	public static String setWhiteBalance(CameraInstance cameraInstance, String whiteBalance) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				// Here the support check runs inside the lock; Java monitors are reentrant, so the
				// nested lock in getSupportedWhiteBalance does not block.
				if (isWhiteBalanceSupported(cameraInstance, whiteBalance)) {
					try {
						Camera.Parameters params = cameraInstance.camera.getParameters();
						params.setWhiteBalance(whiteBalance);
						cameraInstance.camera.setParameters(params);
						return whiteBalance;
					} catch (Exception e) {
						Log.w(TAG, "failed to set camera white balance: " + whiteBalance);
					}
				}
			}
		}
		
		return null;
	}
	
	public static String getWhiteBalance(CameraInstance cameraInstance) {
		try {
			if (cameraInstance != null) {
				synchronized (cameraInstance) {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getWhiteBalance();
				}
			}
		} catch (Exception e) {
		}
		
		return null;
	}

	public static boolean isSupportedExposureCompensation(CameraInstance cameraInstance) {
		try {
			if (cameraInstance != null) {
				synchronized (cameraInstance) {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					int max = params.getMaxExposureCompensation();
					int min = params.getMinExposureCompensation();
					
					// Note: If min == max == 0 then Exposure Compensation is not supported.
					return (max != 0 || min != 0);
				}
			}
		} catch (Exception e) {
			Log.w(TAG, "isSupportedExposureCompensation@" + e.getMessage(), e);
		}
		
		return false;
	}

	public static Integer setExposureCompensation(CameraInstance cameraInstance, int exposureCompensation) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					// The value is not checked against getMin/MaxExposureCompensation; if
					// setParameters rejects it, the exception is logged and null returned. On
					// success the requested value comes back, not one read from the camera.
					Camera.Parameters params = cameraInstance.camera.getParameters();
					params.setExposureCompensation(exposureCompensation);
					cameraInstance.camera.setParameters(params);
					return exposureCompensation;
				} catch (Exception e) {
					Log.w(TAG, "failed to increase camera exposure@" + e.getMessage(), e);
				}				
			}			
		}
		
		return null;
	}
	
	public static Integer getExposureCompensation(CameraInstance cameraInstance) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getExposureCompensation();
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}	
	
	public static Integer getMaxExposureCompensation(CameraInstance cameraInstance) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getMaxExposureCompensation();
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}	
	
	public static Integer getMinExposureCompensation(CameraInstance cameraInstance) {
		if (cameraInstance != null) {
			synchronized (cameraInstance) {
				try {
					Camera.Parameters params = cameraInstance.camera.getParameters();
					return params.getMinExposureCompensation();
				} catch (Exception e) {
				}
			}
		}
		
		return null;
	}	
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static CameraInstance openById() throws RuntimeException{
		int cameraId = -1;
		// Picks the lowest-numbered back-facing camera; with none, or when open returns null, it
		// falls back to openDefault, which records id 0.
		int numberOfCameras = Camera.getNumberOfCameras();
		
		for (int i = 0; i < numberOfCameras; i++) {
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(i, info);
			
			if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
				cameraId = i;
				break;
			}
		}
		
		if (cameraId != -1) {
			Camera camera = Camera.open(cameraId);
			
			if (camera != null) {
				CameraInstance cameraInstance = new CameraInstance();
				cameraInstance.camera = camera;
				cameraInstance.id = cameraId;
				
				return cameraInstance;
			}
		}
		
		return openDefault();
	}
	
	private static CameraInstance openDefault() throws RuntimeException{
		// An exception from Camera.open is not caught here and reaches openCamera; a null camera
		// yields a null instance.
		Camera camera = Camera.open();
		
		if (camera != null) {
			CameraInstance cameraInstance = new CameraInstance();
			cameraInstance.camera = camera;
			cameraInstance.id = 0;
			
			return cameraInstance;
		} else {
			return null;
		}
	}

	private static boolean isGingerBreadSupported() {
		// API 9 adds camera ids and getCameraInfo, which openById and getDisplayOrientation depend
		// on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return true;
		} else {
			return false;
		}
	}
	
}
