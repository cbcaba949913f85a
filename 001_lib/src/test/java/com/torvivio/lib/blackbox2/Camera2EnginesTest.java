/*
 * Runs MediaRecorderEngine2 and MediaCodecEngine2 against a back camera2 camera registered through
 * Camera2Rig, on top of the device from MediaCodecEngineTest. Every listener records a [what,
 * payload] pair in heard. await removes the first match it finds, so the same info can be awaited
 * again. start() follows the caller's order of setup, then waits for the started state and a
 * capture request. The MediaRecorder test advances the Android clock with ShadowSystemClock to
 * drive roll-over, and checks stabilization, focus, exposure, the event clip and error delivery.
 * The MediaCodec test checks that normal files open on key frames and that the clip has at least
 * 15 samples.
 */
package com.torvivio.lib.blackbox2;

import static android.hardware.camera2.CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_AUTO;
import static android.hardware.camera2.CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO;
import static android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_EVENT_FILE_WRITE_START;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_EVENT_FILE_WRITE_STOP;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_NORMAL_FILE_WRITE_START;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_NORMAL_FILE_WRITE_STOP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.media.MediaRecorder;
import android.os.HandlerThread;
import android.util.Size;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEventType;
import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.BlackboxProfileInstance;
import com.torvivio.lib.blackbox.mediacodec.MediaCodecEngineTest;
import com.torvivio.lib.blackbox2.mc.MediaCodecEngine2;
import com.torvivio.lib.blackbox2.mr.MediaRecorderEngine2;
import com.torvivio.lib.media.camera.Camera2Rig;
import com.torvivio.lib.mp4.reader.MP4Reader;
import com.torvivio.stubs.blackbox.MediaRecorderStandIn;
import com.torvivio.stubs.blackbox.StandInEncoderShadow;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/** The camera2 engines record through CameraNew, from a camera that ShadowCameraManager holds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Camera2Rig.class, MediaRecorderStandIn.class, StandInEncoderShadow.class})
public class Camera2EnginesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	// Listeners run on engine threads; await also locks the list while iterating, as a
	// synchronized list requires.
	final List<Object[]> heard = Collections.synchronizedList(new ArrayList<Object[]>());
	// Started in setUp and joined in stopAndExit, so each test gets its own engine thread.
	final HandlerThread thread = new HandlerThread("engine");
	BlackboxConfig config;

	/** The MediaCodec engine's device (VGA at 10 fps, H.264 encoder, microphone), and a back camera2 camera. */
	@Before
	public void setUp() {
		MediaCodecEngineTest.device();
		// Registers camera "0" facing back with AF modes auto and continuous video, which
		// getControlAfAvailableModes later reports back.
		Camera2Rig.addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 4, new int[] {0}, new int[] {0, 1},
				new int[] {CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO}, new Size(1280, 720), new Size(640, 480));
		// Clears the static profile instance so nothing from an earlier test carries over.
		ReflectionHelpers.setStaticField(BlackboxProfileInstance.class, "INSTANCE", null);
		config = new BlackboxConfig();
		config.normalRootDir = new File(tmp.getRoot(), "normal");
		config.eventRootDir = new File(tmp.getRoot(), "event");
		thread.start();
	}

	/** The caller's steps: texture, config, listeners, start; waits until the camera runs its request. */
	<E extends BlackboxEngine> E start(E engine) throws Exception {
		engine.setSurfaceTexture(new SurfaceTexture(0), 640, 480);
		engine.setConfig(config);
		engine.registerOnInfoListener((bb, info, obj) -> heard.add(new Object[] {info, obj}));
		engine.registerOnErrorListener((bb, err) -> heard.add(new Object[] {err, null}));
		engine.registerOnStateChangeListener(new BlackboxEngine.OnStateChangeListener() {
			public void onBlackboxStarted(BlackboxEngine bb) { heard.add(new Object[] {"started", null}); }
			public void onBlackboxStopped(BlackboxEngine bb) { heard.add(new Object[] {"stopped", null}); }
		});
		// Clearing the last request first makes awaitRequest wait for one issued by this engine.
		Camera2Rig.request = null;
		engine.start();
		await("started");
		assertTrue(Camera2Rig.awaitRequest() != null);
		return engine;
	}

	/** Waits for what to be heard (each hearing counts once); gives its file, if any. */
	File await(Object what) throws InterruptedException {
		// The sleep sits in the update clause, so the first check is immediate; 1000 tries 10 ms
		// apart give about 10 s.
		for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
			synchronized (heard) {
				for (Object[] h : heard) {
					if (h[0].equals(what)) {
						// Removing during the for-each is safe here only because the method
						// returns right away.
						heard.remove(h);
						// Only file-write infos carry a file; states and errors give null.
						return h[1] instanceof BlackboxEngine.FileWriteOperationInfo ? ((BlackboxEngine.FileWriteOperationInfo) h[1]).writeFile : null;
					}
				}
			}
		}
		throw new AssertionError("never heard " + what);
	}

	void stopAndExit(BlackboxEngine engine) throws Exception {
		engine.stop();
		await("stopped");
		// stop() must close the camera before the engine thread is ended.
		assertTrue(Camera2Rig.closed);
		engine.exit();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	/** Time passes on the Android clock, which the timers run on; file names take wall-clock seconds. */
	static void pass(long ms) throws InterruptedException {
		// The 1 s real sleep makes wall-clock seconds, and so file names, differ; the Android
		// clock then jumps by ms.
		Thread.sleep(1000);
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
	}

	@Test
	public void mediaRecorderEngine2RecordsRollingFilesAndAnEventClip() throws Exception {
		config.normalDuration = 3000;
		config.eventDuration = 2000;
		config.preBufferDuration = 1000;
		config.isVideoStabilizationEnabled = true;
		long[] starts = new long[2]; // the first file's and the clip's reported start
		BlackboxEngine engine = new MediaRecorderEngine2(RuntimeEnvironment.getApplication(), thread.getLooper());
		engine.registerOnInfoListener((bb, info, obj) -> {
			// Keeps only the first normal file's start, and the start of any event clip.
			if (info == ON_NORMAL_FILE_WRITE_START && starts[0] == 0 || info == ON_EVENT_FILE_WRITE_START)
				starts[info == ON_EVENT_FILE_WRITE_START ? 1 : 0] = ((BlackboxEngine.FileWriteOperationInfo) obj).operationTime;
		});
		start(engine);
		File first = await(ON_NORMAL_FILE_WRITE_START);
		// isVideoStabilizationEnabled shows up in the repeating request as stabilization mode 1
		// (on).
		assertEquals(1, (int) Camera2Rig.request.get(CONTROL_VIDEO_STABILIZATION_MODE));

		// focus and exposure reach the repeating request, within what the camera offers
		assertEquals(Arrays.asList(CONTROL_AF_MODE_AUTO, CONTROL_AF_MODE_CONTINUOUS_VIDEO), engine.getControlAfAvailableModes());
		// The compensation range -4 to 4 comes from the camera registered in setUp.
		assertEquals(-4, engine.getMinExposureCompensation());
		assertEquals(4, engine.getMaxExposureCompensation());
		engine.setCameraFocusMode(CONTROL_AF_MODE_CONTINUOUS_VIDEO);
		engine.setCameraExposure(-2);
		assertEquals(CONTROL_AF_MODE_CONTINUOUS_VIDEO, (int) Camera2Rig.request.get(CONTROL_AF_MODE));
		assertEquals(-2, (int) Camera2Rig.request.get(CONTROL_AE_EXPOSURE_COMPENSATION));

		// an event 1.5 s in (on both clocks) ends the file 1 s later; the clip is cut from it
		Thread.sleep(1500);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
		engine.event(BlackboxEventType.USER);
		await(ON_EVENT_FILE_WRITE_START);
		await(BlackboxEngine.Info.ON_EVENT_DETECTED);
		assertEquals(500, starts[1] - starts[0], 250); // the clip starts half the event duration before it
		pass(1000);
		// The file that the event ends must be the very one the first start reported.
		assertEquals(first, await(ON_NORMAL_FILE_WRITE_STOP));
		File clip = await(ON_EVENT_FILE_WRITE_STOP);
		File second = await(ON_NORMAL_FILE_WRITE_START);
		assertNotEquals(first, second);
		MP4Reader r = new MP4Reader(clip.getPath());
		// The clip needs at least 15 samples and must open on an IDR.
		assertTrue(r.getVideoSampleSizeCount() >= 15 && r.checkIDRByIndex(0));
		r.close();

		// the next file rolls over at normalDuration
		pass(3000);
		assertEquals(second, await(ON_NORMAL_FILE_WRITE_STOP));
		await(ON_NORMAL_FILE_WRITE_START);
		r = new MP4Reader(second.getPath());
		// The second file's last sample lies about 3000 ms in, within 100 ms, matching
		// normalDuration.
		assertEquals(3000, r.getVideoSampleTimestampByIndex(r.getVideoSampleSizeCount() - 1), 100);
		r.close();

		// a recorder failure reaches the engine's error listeners
		MediaRecorderStandIn.recording().fail(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
		// Errors are recorded with a null payload, so await returns null here.
		await(BlackboxEngine.BlackboxError.RUNNING_ERROR);
		stopAndExit(engine);
	}

	@Test
	public void mediaCodecEngine2WritesFilesFromItsSurfaceEncoderAndAnEventClip() throws Exception {
		config.normalDuration = 1000;
		config.eventDuration = 3000;
		config.preBufferDuration = 1000;
		BlackboxEngine engine = start(new MediaCodecEngine2(RuntimeEnvironment.getApplication(), thread.getLooper()));
		await(ON_NORMAL_FILE_WRITE_START);
		// Only real time passes in this test; the Android clock is never advanced.
		Thread.sleep(1500);
		engine.event(BlackboxEventType.USER);
		await(ON_EVENT_FILE_WRITE_START);
		File clip = await(ON_EVENT_FILE_WRITE_STOP);
		stopAndExit(engine);

		// the encoder's frames in 1 s files (10 frames, but the last) that start on a key frame, and the clip
		List<File> files = new ArrayList<File>();
		// await never consumed a normal write-stop, so every one of them is still in heard.
		for (Object[] h : heard) {
			if (h[0] == ON_NORMAL_FILE_WRITE_STOP) {
				files.add(((BlackboxEngine.FileWriteOperationInfo) h[1]).writeFile);
			}
		}
		assertTrue(files.size() >= 2);
		for (File f : files) {
			MP4Reader r = new MP4Reader(f.getPath());
			// Each file must open on an IDR; every file but the last needs 10 or more samples,
			// since stopping cuts the last one short.
			assertTrue(f.getName(), r.checkIDRByIndex(0) && (r.getVideoSampleSizeCount() >= 10 || f == files.get(files.size() - 1)));
			r.close();
		}
		MP4Reader r = new MP4Reader(clip.getPath());
		assertTrue(r.getVideoSampleSizeCount() >= 15 && r.checkIDRByIndex(0));
		r.close();
	}
}
