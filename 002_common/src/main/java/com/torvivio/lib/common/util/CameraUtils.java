/*
 * Opens the device camera, back-facing when available, and reads or changes its settings through
 * static helpers that take a CameraInstance pairing the Camera with its id. Opening can be retried
 * on a background thread that reports through a callback. Each parameter helper locks the
 * instance, reads Parameters, changes one value and writes them back. It returns null, false or an
 * empty list when the instance is null or the camera throws, and getDisplayOrientation computes
 * the angle to hand to setDisplayOrientation.
 */
package com.torvivio.lib.common.util;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {

	/**
	 * The id feeds getCameraInfo in getDisplayOrientation; 0 is stored when the camera was opened
	 * without an id.
	 */
	public static class CameraInstance {
		public Camera camera;
		public int id;
	}

	private static final String TAG = CameraUtils.class.getSimpleName();

	/**
	 * Invoked on the opening thread, not the caller's thread, with null when every attempt failed.
	 */
	public interface OpenCameraCallback {
		void onOpened(CameraInstance camera);
	}

	/**
	 * delayUs is in microseconds, and each attempt inside openCamera already retries once after
	 * 500 ms.
	 */
	public static Thread openCameraAsync(final OpenCameraCallback callback, final int retryCount, final int delayUs) {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				CameraInstance instance = null;
				// A retryCount of zero or less skips opening and reports null straight away.
				for (int i = 0; i < retryCount; i++) {
					instance = openCamera();
					if (instance != null) {
						break;
					} else {
						try {
							// Splits microseconds into millis and nanos, so 2500 us becomes 2 ms
							// plus 500 * 1000 = 500000 ns.
							Thread.sleep(delayUs / 1000, delayUs % 1000 * 1000);
						} catch (InterruptedException e) {
							// Interruption abandons opening without invoking the callback at all.
							return;
						}
					}
				}
				callback.onOpened(instance);
			}
		}, "open_camera_thread");
		thread.start();
		return thread;
	}

	@SuppressWarnings("deprecation")
	public static CameraInstance openCamera() {
		CameraInstance cameraInstance = null;
		// Each branch tries twice with a half-second gap; a RuntimeException from opening is
		// logged and ends the attempts with null.
		if (SdkUtils.isGingerBreadSupported()) {
			try {
				cameraInstance = openById();
				if (cameraInstance == null) {
					Log.w(TAG, "failed to open camera -> retry");
					// SystemClock.sleep is not cut short by interrupts, so this always blocks for
					// the full 500 ms.
					SystemClock.sleep(500);
					cameraInstance = openById();
				}
			} catch (RuntimeException e) {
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
			} catch (RuntimeException e) {
				Log.e(TAG, "failed to open camera: default");
			}
		}
		return cameraInstance;
	}

	public static void releaseCamera(CameraInstance instance) {
		if (instance != null) {
			// Only the instance is null-checked, and after release the instance must not be passed
			// to the other helpers.
			instance.camera.release();
			Log.i(TAG, "Camera released!");
		}
	}

	// //////////////////////////////////////////////////////////////////
	// Camera parameter handling //
	// //////////////////////////////////////////////////////////////////

	public static boolean setDisplayOrientation(CameraInstance instance, int degrees) {
		if (instance != null) {
			// Locking on the instance serializes helpers that share one camera, and the lock is
			// reentrant for helpers that call each other.
			synchronized (instance) {
				if (SdkUtils.isGingerBreadSupported()) {
					try {
						instance.camera.setDisplayOrientation(degrees);
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static int getDisplayOrientation(CameraInstance instance, Display display) {
		// Stays 0 when the instance is null or the platform predates Gingerbread.
		int degrees = 0;
		if (instance != null) {
			synchronized (instance) {
				if (SdkUtils.isGingerBreadSupported()) {
					int rotation = display.getRotation();
					switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}

					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(instance.id, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						// Front cameras are mirrored, so orientation and rotation add and are then
						// inverted: sensor 270 at rotation 90 gives (270+90)%360 = 0, then
						// (360-0)%360 = 0.
						degrees = (info.orientation + degrees) % 360;
						degrees = (360 - degrees) % 360;
					} else {
						// The +360 keeps the result non-negative; for example, sensor 90 at
						// rotation 180 gives (90-180+360)%360 = 270.
						degrees = (info.orientation - degrees + 360) % 360;
					}
				}
			}
		}
		return degrees;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static boolean isReverseScreenSupported() {
		return SdkUtils.isGingerBreadSupported();
	}

	public static List<String> getSupportedFocusMode(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				List<String> supportedFocusMode = null;
				try {
					Camera.Parameters params = instance.camera.getParameters();
					supportedFocusMode = params.getSupportedFocusModes();
				} catch (Exception e) {
					return new ArrayList<String>(0);
				}
				// The list may be null if the camera reports none, which isFocusModeSupported
				// checks for.
				return supportedFocusMode;
			}
		}
		return new ArrayList<String>(0);
	}

	public static boolean isFocusModeSupported(CameraInstance instance, String focusMode) {
		List<String> supportedFocusMode = getSupportedFocusMode(instance);
		if (supportedFocusMode != null) {
			return supportedFocusMode.contains(focusMode);
		}
		return false;
	}

	public static List<String> getSupportedWhiteBalance(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				List<String> supportedWhiteBalance = null;
				try {
					Camera.Parameters params = instance.camera.getParameters();
					supportedWhiteBalance = params.getSupportedWhiteBalance();
				} catch (Exception e) {
					return new ArrayList<String>(0);
				}
				return supportedWhiteBalance;
			}
		}
		return new ArrayList<String>(0);
	}

	public static boolean isWhiteBalanceSupported(CameraInstance instance, String whiteBalance) {
		List<String> supportedWhiteBalance = getSupportedWhiteBalance(instance);
		if (supportedWhiteBalance != null) {
			return supportedWhiteBalance.contains(whiteBalance);
		}
		return false;
	}

	public static boolean setPreviewSize(CameraInstance instance, int width, int height) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					// An unsupported size makes setParameters throw, which is reported as false.
					params.setPreviewSize(width, height);
					instance.camera.setParameters(params);
				} catch (Exception e) {
					Log.w(TAG, "failed to set camera preview size: " + width + "x" + height);
					return false;
				}
				return true;
			}
		}
		return false;
	}
	
	public static boolean setPreviewFormat(CameraInstance instance, int imageFormat) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					params.setPreviewFormat(imageFormat);
					instance.camera.setParameters(params);
				} catch (Exception e) {
					Log.w(TAG, "failed to set camera preview format: " + imageFormat);
					return false;
				}
				return true;
			}
		}
		return false;
	}

	public static List<Integer> getPreviewFormats(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					// Unlike the focus and white balance getters, failure here yields null rather
					// than an empty list.
					return params.getSupportedPreviewFormats();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static String setFocusMode(CameraInstance instance, String focusMode) {
		if (instance != null) {
			synchronized (instance) {
				// The support check re-enters this instance's lock, which Java permits; null means
				// unsupported or failed, otherwise the applied mode is returned.
				if (isFocusModeSupported(instance, focusMode)) {
					try {
						Camera.Parameters params = instance.camera.getParameters();
						params.setFocusMode(focusMode);
						instance.camera.setParameters(params);
						return focusMode;
					} catch (Exception e) {
						Log.w(TAG, "failed to set camera focus mode: " + focusMode);
						return null;
					}
				}
			}
		}
		return null;
	}

	public static String getFocusMode(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					return params.getFocusMode();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static String setWhiteBalance(CameraInstance instance, String whiteBalance) {
		if (instance != null) {
			synchronized (instance) {
				// An unsupported value is never written and yields null, as with focus mode.
				if (isWhiteBalanceSupported(instance, whiteBalance)) {
					try {
						Camera.Parameters params = instance.camera.getParameters();
						params.setWhiteBalance(whiteBalance);
						instance.camera.setParameters(params);
						return whiteBalance;
					} catch (Exception e) {
						Log.w(TAG, "failed to set camera white balance: " + whiteBalance);
						return null;
					}
				}
			}
		}
		return null;
	}

	public static String getWhiteBalance(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					return params.getWhiteBalance();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static Integer setExposureCompensation(CameraInstance instance, int exposureCompensation) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					int emax = params.getMaxExposureCompensation();
					int emin = params.getMinExposureCompensation();
					// The request is clamped to the camera's range, so with limits -2..2 a request
					// of 5 becomes 2, and the clamped value is returned.
					if (exposureCompensation < emin) {
						exposureCompensation = emin;
					}
					if (exposureCompensation > emax) {
						exposureCompensation = emax;
					}
					params.setExposureCompensation(exposureCompensation);
					instance.camera.setParameters(params);
					return exposureCompensation;
				} catch (Exception e) {
					Log.w(TAG, "failed to increase camera exposure");
					return null;
				}
			}
		}
		return null;
	}

	public static Integer getExposureCompensation(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					// Reported in the camera's own steps, within the range the two getters below
					// give.
					return params.getExposureCompensation();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static Integer getMaxExposureCompensation(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					return params.getMaxExposureCompensation();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	public static Integer getMinExposureCompensation(CameraInstance instance) {
		if (instance != null) {
			synchronized (instance) {
				try {
					Camera.Parameters params = instance.camera.getParameters();
					return params.getMinExposureCompensation();
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	// //////////////////////////////////////////////////////////////////
	// Internal methods //
	// //////////////////////////////////////////////////////////////////

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static CameraInstance openById() throws RuntimeException {
		// Looks for the first back-facing camera, so the front camera is never chosen here.
		int cameraId = -1;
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
			// Camera.open throws a RuntimeException when the camera is busy; it propagates to
			// openCamera.
			Camera camera = Camera.open(cameraId);
			if (camera != null) {
				CameraInstance cameraInstance = new CameraInstance();
				cameraInstance.camera = camera;
				cameraInstance.id = cameraId;
				return cameraInstance;
			}
		}

		// With no back camera found this falls back to Camera.open(), which also seeks a back
		// camera, so front-only devices end with null.
		return openDefault();
	}

	private static CameraInstance openDefault() throws RuntimeException {
		Camera camera = Camera.open();
		if (camera != null) {
			CameraInstance cameraInstance = new CameraInstance();
			cameraInstance.camera = camera;
			// The default camera is recorded as id 0.
			cameraInstance.id = 0;
			return cameraInstance;
		}

		return null;
	}
}
