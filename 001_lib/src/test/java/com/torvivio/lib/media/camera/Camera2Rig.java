/*
 * Stands in for the platform capture session under Robolectric and builds the camera2 cameras that
 * tests open. Each time the camera code submits a repeating request, the request and the session
 * are copied into static fields, and closing the session sets a flag. Test code reads these fields
 * while another thread writes them. The test must set request back to null before each open,
 * because awaitRequest stops as soon as request is not null, even if the value is left from an
 * earlier open.
 */
package com.torvivio.lib.media.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * The camera2 host for tests: cameras added to ShadowCameraManager, and (registered with
 * {@code @Config(shadows = Camera2Rig.class)}) the last repeating request a capture session was given.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
public class Camera2Rig extends ShadowCameraCaptureSessionImpl {
	/**
	 * Volatile so that a value written on the thread that submits the request is seen by the test
	 * thread while it polls in awaitRequest.
	 */
	public static volatile CaptureRequest request;
	public static volatile CameraCaptureSession session;
	/**
	 * Set by any session close and cleared nowhere in this class.
	 */
	public static volatile boolean closed;

	/**
	 * Robolectric injects the session this shadow stands for, so tests can reach the opened device
	 * through session.getDevice().
	 */
	@RealObject CameraCaptureSession real;

	/**
	 * Records the request and session in place of a real submission and returns 1 as the sequence
	 * id. The callback and handler are ignored, so no capture results are ever delivered.
	 */
	@Override
	@Implementation
	protected int setRepeatingRequest(CaptureRequest r, CameraCaptureSession.CaptureCallback cb, Handler h) {
		session = real;
		request = r;
		return 1;
	}

	@Override
	@Implementation
	protected void close() {
		closed = true;
		// Passes the call on so the base shadow's own close behaviour still runs after the flag is
		// set.
		super.close();
	}

	/** Adds a camera: its facing, AE compensation range, OIS and video stabilisation modes, AF modes, stream sizes. */
	public static void addCamera(String id, int facing, int aeRange, int[] ois, int[] videoStab, int[] af, Size... sizes) {
		CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics s = Shadow.extract(c);
		StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
		// Every size becomes an output size in the stream map, so the camera code picks its
		// preview size from exactly these sizes.
		for (Size size : sizes) {
			map.addOutputSize(size);
		}
		s.set(CameraCharacteristics.LENS_FACING, facing);
		s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
		// The range is symmetric: an aeRange of 6 gives -6..6.
		s.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<Integer>(-aeRange, aeRange));
		s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, ois);
		s.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, videoStab);
		s.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, af);
		Context app = RuntimeEnvironment.getApplication();
		// Registers the characteristics with the application's CameraManager shadow under this id.
		shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
	}

	/** Waits for the camera's background thread to submit a repeating request. */
	public static CaptureRequest awaitRequest() throws InterruptedException {
		// Runs up to 500 rounds of at most 10 ms each, about 5 s in all. Each round first runs
		// whatever is posted to the main looper, such as camera state callbacks. Returns null if
		// no request arrives in time.
		for (int i = 0; i < 500 && request == null; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return request;
	}
}
