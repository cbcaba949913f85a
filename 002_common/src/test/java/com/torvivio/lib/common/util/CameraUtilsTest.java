/*
 * Checks the legacy Camera helpers under Robolectric's camera shadow. These cover picking the back
 * camera, setting preview size, format, focus, white balance and exposure within what the
 * parameters offer, and release. It also checks that openCameraAsync gives up on a camera that
 * always fails, and the display orientation for front and back cameras at two display rotations.
 */
package com.torvivio.lib.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.torvivio.lib.common.util.CameraUtils.CameraInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

	/**
	 * The id is the camera index the old Camera API uses.
	 */
	private static void addCamera(int id, int facing, int orientation) {
		CameraInfo info = new CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	@Test
	public void opensBackCameraAppliesParametersAndReleases() {
		addCamera(0, CameraInfo.CAMERA_FACING_FRONT, 270);
		addCamera(1, CameraInfo.CAMERA_FACING_BACK, 90);
		// Front is 0 and back is 1, and openCamera is expected to pick the back camera.
		CameraInstance cam = CameraUtils.openCamera();
		assertEquals(1, cam.id);

		Camera.Parameters params = cam.camera.getParameters();
		// The supported focus modes, white balance list and exposure bounds are written to the
		// parameters and applied with setParameters, so later getParameters calls see them.
		shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO,
				Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		// The comma list under "whitebalance-values" is what getSupportedWhiteBalance parses. Only
		// auto and daylight are offered.
		params.set("whitebalance-values", "auto,daylight");
		params.set("max-exposure-compensation", 2);
		params.set("min-exposure-compensation", -2);
		cam.camera.setParameters(params);

		assertTrue(CameraUtils.setPreviewSize(cam, 320, 240));
		assertTrue(CameraUtils.setPreviewFormat(cam, ImageFormat.YV12));
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
				CameraUtils.setFocusMode(cam, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO));
		// Macro is not offered, so null is returned and continuous video stays set, as the getter
		// below confirms.
		assertNull(CameraUtils.setFocusMode(cam, Camera.Parameters.FOCUS_MODE_MACRO));
		assertEquals("daylight", CameraUtils.setWhiteBalance(cam, "daylight"));
		assertNull(CameraUtils.setWhiteBalance(cam, "cloudy-daylight"));
		// 20 is clamped to the maximum 2 and -20 to the minimum -2. The later call leaves -2 in
		// effect.
		assertEquals(Integer.valueOf(2), CameraUtils.setExposureCompensation(cam, 20));
		assertEquals(Integer.valueOf(-2), CameraUtils.setExposureCompensation(cam, -20));

		Camera.Parameters applied = cam.camera.getParameters();
		assertEquals(320, applied.getPreviewSize().width);
		assertEquals(240, applied.getPreviewSize().height);
		assertEquals(ImageFormat.YV12, applied.getPreviewFormat());
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, CameraUtils.getFocusMode(cam));
		assertEquals("daylight", CameraUtils.getWhiteBalance(cam));
		assertEquals(Integer.valueOf(-2), CameraUtils.getExposureCompensation(cam));

		CameraUtils.releaseCamera(cam);
		assertTrue(shadowOf(cam.camera).isReleased());
	}

	/** A camera that cannot be opened. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowCamera {
		/**
		 * Every open() throws, as when the camera service refuses a connection.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	/** A busy camera: two attempts 100000 us (0.1 s) apart, then the callback gets null. */
	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void openCameraAsyncWaitsMicroseconds() throws Exception {
		// Starts non-null so that null after the join shows the callback ran and was given null.
		// An array is used because the lambda can only capture effectively final variables.
		CameraInstance[] opened = { new CameraInstance() };
		Thread thread = CameraUtils.openCameraAsync(instance -> opened[0] = instance, 2, 100000);
		// Waits at most 3 s, far longer than two attempts 0.1 s apart.
		thread.join(3000);
		thread.interrupt(); // a thread still waiting ends without calling back
		assertNull(opened[0]);
	}

	@Test
	public void displayOrientationFollowsSensorAndMirrorsFront() {
		addCamera(0, CameraInfo.CAMERA_FACING_FRONT, 90);
		addCamera(1, CameraInfo.CAMERA_FACING_BACK, 90);
		// The default display starts at rotation 0.
		Display display = ((WindowManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		CameraInstance back = new CameraInstance();
		back.id = 1;
		CameraInstance front = new CameraInstance();
		front.id = 0;

		// Worked values: back (90 - 0 + 360) % 360 = 90. Front (90 + 0) % 360 = 90, mirrored to
		// 360 - 90 = 270.
		assertEquals(90, CameraUtils.getDisplayOrientation(back, display));
		assertEquals(270, CameraUtils.getDisplayOrientation(front, display));
		shadowOf(display).setRotation(Surface.ROTATION_90);
		// At 90°: back (90 - 90 + 360) % 360 = 0. Front (90 + 90) % 360 = 180, mirrored to (360 -
		// 180) % 360 = 180.
		assertEquals(0, CameraUtils.getDisplayOrientation(back, display));
		assertEquals(180, CameraUtils.getDisplayOrientation(front, display));
	}
}
