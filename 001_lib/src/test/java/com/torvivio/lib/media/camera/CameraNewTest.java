/*
 * Checks which camera CameraNew opens, which preview size it chooses, the AE range it reports and
 * the stabilisation keys in its repeating request. Every test first registers cameras through
 * Camera2Rig, then opens one and waits until the shadow records a repeating request. The
 * assertions read the recorded session and request, and the private mPreviewSize through
 * reflection.
 */
package com.torvivio.lib.media.camera;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE;
import static android.hardware.camera2.CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/** CameraNew's choices: which camera, which preview size, and the stabilisation the request carries. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Camera2Rig.class)
public class CameraNewTest {
	/**
	 * Mode lists for the OIS, video stabilisation and AF characteristics. {0} offers mode 0 alone,
	 * and {0, 1} also offers mode 1. For both stabilisation keys, 0 is off and 1 is on.
	 */
	static final int[] OFF_ON = {0, 1}, OFF = {0};

	CameraNew open(boolean stabilise, int width, int height) throws Exception {
		// Cleared first so that awaitRequest waits for this open's request and not one left from a
		// previous open.
		Camera2Rig.request = null;
		CameraNew camera = new CameraNew(RuntimeEnvironment.getApplication(), new SurfaceTexture(0), 800, 600, null);
		camera.setVideoStabilization(stabilise);
		camera.openCamera(width, height);
		// The returned value is not checked here. If the wait times out, later assertions see a
		// null or stale request.
		Camera2Rig.awaitRequest();
		return camera;
	}

	@Test
	public void opensTheFirstBackCameraWithThePreviewSizeOfTheVideoRatio() throws Exception {
		// Three cameras, front "0", back "1" and external "2". The test expects "1", so a back
		// camera wins over a front camera listed before it.
		Camera2Rig.addCamera("0", LENS_FACING_FRONT, 1, OFF, OFF, OFF, new Size(1280, 720));
		Camera2Rig.addCamera("1", LENS_FACING_BACK, 6, OFF, OFF, OFF, new Size(1920, 1080), new Size(1280, 960),
				new Size(1280, 720), new Size(960, 720), new Size(640, 480));
		Camera2Rig.addCamera("2", LENS_FACING_EXTERNAL, 2, OFF, OFF, OFF, new Size(1280, 720));
		CameraNew camera = open(false, 1280, 720);
		assertEquals("1", Camera2Rig.session.getDevice().getId());
		// Upper bound 6, from the range -6..6 built from aeRange 6.
		assertEquals(6, (int) camera.getAeCompensationRange().getUpper());
		// the smallest size of the video's ratio that holds the video
		assertEquals(new Size(1280, 720), ReflectionHelpers.getField(camera, "mPreviewSize"));
		camera.closeCamera();
		// The flag shows that closeCamera closed the capture session.
		assertTrue(Camera2Rig.closed);

		// no size of that ratio: the first listed
		camera = open(false, 1000, 1000);
		// 1000x1000 is 1:1 and no listed size is square, so 1920x1080, the first listed, is used.
		assertEquals(new Size(1920, 1080), ReflectionHelpers.getField(camera, "mPreviewSize"));
		camera.closeCamera();

		// the same camera opens and closes again
		Camera2Rig.request = null;
		camera.openCamera(1280, 720);
		assertTrue(Camera2Rig.awaitRequest() != null);
		camera.closeCamera();
	}

	/** A camera manager that refuses to open a camera, as for a disabled camera or one in use. */
	@Implements(CameraManager.class)
	public static class RefusingCameraManager extends ShadowCameraManager {
		@Implementation
		protected void openCamera(String id, CameraDevice.StateCallback callback, Handler handler) throws CameraAccessException {
			throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
		}
	}

	@Test
	@Config(shadows = RefusingCameraManager.class)
	public void aRefusedOpenLeavesTheCameraFreeToOpenAgainAndClose() throws Exception {
		Camera2Rig.addCamera("0", LENS_FACING_BACK, 2, OFF, OFF, OFF, new Size(640, 480));
		CameraNew camera = new CameraNew(RuntimeEnvironment.getApplication(), new SurfaceTexture(0), 640, 480, null);
		camera.openCamera(640, 480);
		camera.openCamera(640, 480); // would time out waiting for the first open's permit
		camera.closeCamera();
	}

	@Test
	public void stabilisationAsAskedOpticalFirst() throws Exception {
		// This camera offers both OIS and video stabilisation.
		Camera2Rig.addCamera("0", LENS_FACING_BACK, 2, OFF_ON, OFF_ON, OFF, new Size(640, 480));
		open(true, 640, 480).closeCamera();
		CaptureRequest r = Camera2Rig.request;
		// With stabilisation asked and both kinds offered, OIS is on and the video stabilisation
		// key is not set at all.
		assertEquals(1, (int) r.get(LENS_OPTICAL_STABILIZATION_MODE));
		assertNull(r.get(CONTROL_VIDEO_STABILIZATION_MODE));

		open(false, 640, 480).closeCamera();
		r = Camera2Rig.request;
		// With stabilisation off, both keys are set explicitly to 0.
		assertEquals(0, (int) r.get(LENS_OPTICAL_STABILIZATION_MODE));
		assertEquals(0, (int) r.get(CONTROL_VIDEO_STABILIZATION_MODE));

		// without optical stabilisation, the video one
		shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).removeCamera("0");
		Camera2Rig.addCamera("0", LENS_FACING_BACK, 2, OFF, OFF_ON, OFF, new Size(640, 480));
		open(true, 640, 480).closeCamera();
		r = Camera2Rig.request;
		// OIS offers only off, so the request carries video stabilisation on and leaves the OIS
		// key unset.
		assertNull(r.get(LENS_OPTICAL_STABILIZATION_MODE));
		assertEquals(1, (int) r.get(CONTROL_VIDEO_STABILIZATION_MODE));
	}
}
