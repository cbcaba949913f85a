/*
 * Opens a camera, reads its Camera.Parameters and the camcorder profiles it has at each quality in
 * QUALITIES, and releases the camera in a finally block. Every later call therefore works from
 * these cached values without holding the camera. getBaseProfiles turns each cached
 * CamcorderProfile into a BaseProfile.Profile, using getPreviewSize to pick a preview size for the
 * profile's frame size. Construction throws IllegalStateException when no camera opens.
 */
package com.torvivio.lib.blackbox.profile;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import com.torvivio.lib.blackbox.mediacodec.camera.CameraBase;
import com.torvivio.lib.media.camera.CameraUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the camera's parameters and camcorder profiles once, in the constructor, and releases the
 * camera again. Each camcorder profile gives one BaseProfile.Profile with the preview size that
 * suits it.
 */
public abstract class BaseProfileHolder {

	/**
	 * Probed in this order, from QCIF up to 2160p, so the cached list and getBaseProfiles keep the
	 * same low-to-high order and skip the qualities the camera lacks.
	 */
	private static final int[] QUALITIES = {
			CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_QVGA,
			CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_VGA,
			CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P,
			CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_2160P };

	private final Camera.Parameters mParameters;
	private final List<CamcorderProfile> mCamcorderProfiles;

	public BaseProfileHolder() throws Exception {
		CameraUtils.CameraInstance cameraInstance = CameraUtils.openCamera();
		if (cameraInstance == null) {
			throw new IllegalStateException("failed to open camera");
		}
		try {
			mParameters = cameraInstance.camera.getParameters();
			List<CamcorderProfile> profiles = new ArrayList<CamcorderProfile>();
			for (int quality : QUALITIES) {
				// Only qualities the camera reports are fetched, and a null result is skipped as
				// well.
				if (CamcorderProfile.hasProfile(cameraInstance.id, quality)) {
					CamcorderProfile p = CamcorderProfile.get(cameraInstance.id, quality);
					if (p != null) {
						profiles.add(p);
					}
				}
			}
			// An empty result is stored as null, so getCamcorderProfiles returns null rather than
			// an empty list, while getBaseProfiles returns an empty list.
			mCamcorderProfiles = profiles.isEmpty() ? null : profiles;
		} finally {
			// Runs even when getParameters throws, so a failed construction does not leave the
			// camera open.
			CameraUtils.releaseCamera(cameraInstance);
		}
	}

	/**
	 * A fresh list on each call; callers may change it and its profiles.
	 */
	public List<BaseProfile.Profile> getBaseProfiles() {
		List<BaseProfile.Profile> list = new ArrayList<BaseProfile.Profile>();
		if (mCamcorderProfiles != null) {
			for (CamcorderProfile cp : mCamcorderProfiles) {
				BaseProfile.Profile p = new BaseProfile.Profile();
				Camera.Size size = getPreviewSize(cp.videoFrameWidth, cp.videoFrameHeight);
				// With no matching preview size, previewWidth and previewHeight stay 0, but the
				// video fields are still copied.
				if (size != null) {
					p.previewWidth = size.width;
					p.previewHeight = size.height;
				}
				p.videoFrameWidth = cp.videoFrameWidth;
				p.videoFrameHeight = cp.videoFrameHeight;
				p.videoFrameRate = cp.videoFrameRate;
				p.videoBitRate = cp.videoBitRate;
				list.add(p);
			}
		}
		return list;
	}

	public List<CamcorderProfile> getCamcorderProfiles() {
		return mCamcorderProfiles;
	}

	public Camera.Parameters getCameraParameters() {
		return mParameters;
	}

	public List<Integer> getSupportedPreviewFormats() {
		return mParameters.getSupportedPreviewFormats();
	}

	/**
	 * Matches against the parameters read in the constructor; no camera is opened here.
	 */
	public Camera.Size getPreviewSize(int width, int height) {
		return CameraBase.getPreviewSize(mParameters, width, height);
	}

	public int getPreviewFrameRate() {
		return mParameters.getPreviewFrameRate();
	}
}
