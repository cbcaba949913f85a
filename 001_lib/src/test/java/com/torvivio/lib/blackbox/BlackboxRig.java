package com.torvivio.lib.blackbox;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torvivio.lib.blackbox.service.Blackbox;
import com.torvivio.lib.blackbox.service.BlackboxService;
import com.torvivio.stubs.blackbox.MediaRecorderStandIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host as the app sees it: a back camera with VGA (10 fps) and 720p camcorder profiles,
 * BlackboxService built and handed to bind calls, and a Blackbox whose listeners queue what reaches
 * the app.
 */
class BlackboxRig implements Blackbox.OnInfoListener, Blackbox.OnErrorListener {
	static final String STARTED = "started", STOPPED = "stopped", ERROR = "error";

	final Application app = RuntimeEnvironment.getApplication();
	final List<Object[]> heard = Collections.synchronizedList(new ArrayList<Object[]>());
	int cursor;
	final ServiceController<BlackboxService> service;
	final File normalDir, eventDir;

	/** A fresh process: the camera and its profiles, and no profile instance yet. */
	static void camera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_VGA, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_VGA, 1, 2, 3000000, 10, 640, 480, 1, 12200, 8000, 1));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_720P, 1, 2, 12000000, 30, 1280, 720, 1, 12200, 8000, 1));
		ReflectionHelpers.setStaticField(BlackboxProfileInstance.class, "INSTANCE", null);
	}

	BlackboxRig(File root) {
		camera();
		normalDir = new File(root, "blackbox/normal"); // fresh storage: not even blackbox/ is there
		eventDir = new File(root, "blackbox/event");
		service = Robolectric.buildService(BlackboxService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlackboxService.class),
				service.get().onBind(null));
	}

	/** VGA at NORMAL quality (1 Mbit/s), 6 s normal files, 4 s event clips with 2 s before the event. */
	BlackboxConfig config() {
		BlackboxConfig c = new BlackboxConfig();
		c.quality = BlackboxConst.BlackboxQuality.NORMAL;
		c.normalRootDir = normalDir;
		c.eventRootDir = eventDir;
		c.normalDuration = 6000;
		c.eventDuration = 4000;
		c.preBufferDuration = 2000;
		return c;
	}

	/** The app's calls after new Blackbox(context), then the connection delivered. */
	Blackbox open(BlackboxConfig config) {
		Blackbox bb = new Blackbox(app);
		bb.setConfig(config);
		bb.setOnInfoListener(this);
		bb.setOnErrorListener(this);
		shadowOf(Looper.getMainLooper()).idle();
		return bb;
	}

	SurfaceHolder holder() {
		return new SurfaceView(app).getHolder();
	}

	BlackboxEngine engine() {
		return service.get().getBlackboxEngine();
	}

	/** Time passes on the Android clock, which the engine's timers run on. */
	void pass(long ms) {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	/** Waits for what (a name above or an Info) to reach the app after the last one awaited. */
	Object await(Object what) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (heard) {
				for (int i = cursor; i < heard.size(); i++) {
					if (heard.get(i)[0].equals(what)) {
						cursor = i + 1;
						return heard.get(i)[1];
					}
				}
			}
		}
		throw new AssertionError("never heard " + what);
	}

	File awaitFile(Object what) throws InterruptedException {
		return ((BlackboxEngine.FileWriteOperationInfo) await(what)).writeFile;
	}

	/** Whether what has reached the app at all. */
	boolean heard(Object what) {
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (heard) {
			for (Object[] h : heard) {
				if (h[0].equals(what)) {
					return true;
				}
			}
		}
		return false;
	}

	static MediaRecorderStandIn recorder() {
		MediaRecorderStandIn r = MediaRecorderStandIn.recording();
		assertNotNull("recording", r);
		return r;
	}

	@Override
	public void onInfo(Blackbox blackbox, BlackboxEngine.Info info, Object extra) {
		heard.add(new Object[] { info, extra });
	}

	@Override
	public void onBlackboxStarted() {
		heard.add(new Object[] { STARTED, null });
	}

	@Override
	public void onBlackboxStopped() {
		heard.add(new Object[] { STOPPED, null });
	}

	@Override
	public void onError(Blackbox blackbox, int what, int extra) {
		heard.add(new Object[] { ERROR, extra });
	}
}
