/*
 * Holds a Camera and the preview lifecycle that subclasses hook into, plus static helpers that
 * choose a preview size and render Camera.Parameters as readable text. setCamera must come before
 * prepare, which throws IllegalStateException without a camera and otherwise hands width, height
 * and format to onPrepare. startPreview and stopPreview wrap the camera calls and fire
 * onPreviewStarted and onPreviewStopped.
 */
package com.torvivio.lib.blackbox.mediacodec.camera;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;

import com.torvivio.lib.media.ColorFormat;

import java.io.IOException;
import java.util.List;

public abstract class CameraBase {
	/**
	 * Text returned in place of a description when the input is null.
	 */
	static String NULL_PARAMETER_ERROR = "parameter is null";

	protected Camera mCamera;

	/**
	 * Returns the supported size exactly matching width by height; e.g. if 1280x720 is not listed
	 * it falls back to the preferred video size, then to the current preview size.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Size getPreviewSize(Parameters params, int width, int height) {
		if (params != null) {
			List<Size> sizes = params.getSupportedPreviewSizes();
			if (sizes != null) {
				for (Size s : sizes) {
					if (width == s.width && height == s.height) {
						return s;
					}
				}
			}
		}
		Size size = null;
		// getPreferredPreviewSizeForVideo exists from Honeycomb and can return null, hence the
		// next fallback.
		if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
			size = params.getPreferredPreviewSizeForVideo();
		}
		if (size == null) {
			size = params.getPreviewSize();
		}
		return size;
	}

	/**
	 * Builds a report of section headers, each followed by tab-indented entries; an exception
	 * partway appends its message and returns what was built so far.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static String getParametersToString(Parameters parameters) {
		if (parameters != null) {
			StringBuilder sb = new StringBuilder();
			String tab = "\n\t";
			try {
				sb.append("\npreveiw settings");
				sb.append(tab + sizeToString(parameters.getPreviewSize()));
				sb.append(tab + parameters.getPreviewFrameRate());
				// Fps range values are scaled by 1000, so a range prints like 15000-30000.
				if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
					int[] v = new int[2];
					parameters.getPreviewFpsRange(v);
					sb.append(tab + v[0] + "-" + v[1]);
				}
				sb.append(tab
						+ ColorFormat.imageFormatToString(parameters
								.getPreviewFormat()));

				sb.append("\nsupported preview formats");
				for (Integer format : parameters.getSupportedPreviewFormats()) {
					sb.append(tab + ColorFormat.imageFormatToString(format));
				}

				sb.append("\nsupported preview sizes");
				for (Size size : parameters.getSupportedPreviewSizes()) {
					sb.append(tab + sizeToString(size));
				}

				sb.append("\nsupported preview frame rates");
				for (int f : parameters.getSupportedPreviewFrameRates()) {
					sb.append(tab + f);
				}

				sb.append("\nsupported preview fps range");
				// The header is written on every version; below Gingerbread the section stays
				// empty.
				if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
					for (int[] v : parameters.getSupportedPreviewFpsRange()) {
						sb.append(tab + v[0] + "-" + v[1]);
					}
				}

				sb.append("\npreferred preview size for video :");
				if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
					sb.append(tab
							+ sizeToString(parameters
									.getPreferredPreviewSizeForVideo()));
				}

				sb.append("\nsupported focus modes");
				for (String f : parameters.getSupportedFocusModes()) {
					sb.append(tab + f);
				}
			} catch (Exception e) {
				sb.append("\nException : " + e.getMessage());
			}

			return sb.toString();
		}
		return NULL_PARAMETER_ERROR;
	}

	public static String sizeToString(int width, int height) {
		return Integer.toString(width) + "x" + Integer.toString(height);
	}

	public static String sizeToString(Size s) {
		// A null size yields the error text rather than throwing.
		return s != null ? sizeToString(s.width, s.height)
				: NULL_PARAMETER_ERROR;
	}

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void prepare(int width, int height, int format) throws Exception {
		if (mCamera == null)
			throw new IllegalStateException();

		onPrepare(width, height, format);
	}

	protected void startPreview(SurfaceHolder holder) throws IOException {
		// The display surface is set before preview starts; an IOException here propagates and
		// skips startPreview and the hook.
		mCamera.setPreviewDisplay(holder);
		mCamera.startPreview();
		onPreviewStarted();
	}

	protected void stopPreview() {
		// Any exception from stopPreview is swallowed, and onPreviewStopped is then not called.
		try {
			mCamera.stopPreview();
			onPreviewStopped();
		} catch (Exception e) {
		}
	}

	protected abstract void onPrepare(int width, int height, int format)
			throws Exception;

	protected abstract void onPreviewStarted();

	protected abstract void onPreviewStopped();
}
