/*
 * Drives whole recordings through Blackbox, its bound BlackboxService and the MediaRecorderEngine,
 * using BlackboxRig to set up the camera, service and config and to wait for callbacks in order.
 * rig.pass advances the Android clock that the engine's timers use, and Thread.sleep lets real
 * seconds pass so that file names, which count whole seconds, differ. The tests cover file
 * rollover, switching between foreground and background surfaces, event clips, sensor events,
 * freeing storage, start and recorder errors, the recorder wrapper and the extractor on their own,
 * and release.
 */
package com.torvivio.lib.blackbox;

import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_EVENT_DETECTED;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_EVENT_FILE_WRITE_START;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_EVENT_FILE_WRITE_STOP;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_MAX_STORAGE_SIZE_REACHED;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_NORMAL_FILE_DELETED;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_NORMAL_FILE_WRITE_START;
import static com.torvivio.lib.blackbox.BlackboxEngine.Info.ON_NORMAL_FILE_WRITE_STOP;
import static com.torvivio.lib.blackbox.BlackboxRig.ERROR;
import static com.torvivio.lib.blackbox.BlackboxRig.STARTED;
import static com.torvivio.lib.blackbox.BlackboxRig.STOPPED;
import static com.torvivio.lib.blackbox.BlackboxRig.recorder;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEventType;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxSensorLevel;
import com.torvivio.lib.blackbox.mediarecorder.SampleReader;
import com.torvivio.lib.blackbox.mediarecorder.EventFileExtractor;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderParameters;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderWrapper;
import com.torvivio.lib.blackbox.service.Blackbox;
import com.torvivio.lib.mp4.reader.MP4Reader;
import com.torvivio.stubs.blackbox.MediaRecorderStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Recording through Blackbox, BlackboxService and MediaRecorderEngine. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderStandIn.class)
public class BlackboxRecordingTest {
	/**
	 * Each test gets its own storage root, so the normal and event folders start out absent.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	BlackboxRig rig;

	@Before
	public void setUp() {
		// A new rig per test reinstalls the camera and clears the profile singleton.
		rig = new BlackboxRig(tmp.getRoot());
	}

	/**
	 * Reads sample i's bytes by its offset and size, so samples from two files can be compared
	 * byte for byte.
	 */
	static byte[] sample(MP4Reader r, int i) {
		return r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i));
	}

	@Test
	public void foregroundRecordsNormalFilesThatRollOverAtNormalDuration() throws Exception {
		BlackboxConfig c = rig.config();
		// The configured orientation must reach the camera's display orientation, as checked
		// below.
		c.videoOrientation = 90;
		Blackbox bb = rig.open(c);
		bb.startForeground(rig.holder());
		File first = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		assertEquals(90, shadowOf(bb.getCamera()).getDisplayOrientation());
		// Normal files sit in a date-named folder below normalDir, as normalDir/yyyy-MM-dd/N-<14
		// digits>.mp4.
		assertEquals(rig.normalDir, first.getParentFile().getParentFile());
		assertTrue(first.getParentFile().getName().matches("\\d{4}-\\d{2}-\\d{2}"));
		assertTrue(first.getName(), first.getName().matches("N-\\d{14}\\.mp4"));
		MediaRecorderStandIn r = recorder();
		assertEquals(first.getPath(), r.getOutputPath());
		assertEquals(640, r.getVideoWidth());
		assertEquals(480, r.getVideoHeight());
		// The 10 fps comes from the VGA camcorder profile. The 1000000 bit/s comes from NORMAL
		// quality, not from the profile's 3000000.
		assertEquals(10, r.getVideoFrameRate());
		assertEquals(1000000, r.getVideoEncodingBitRate());

		Thread.sleep(1000); // file names count whole seconds
		// 6000 ms is the rig's normalDuration, so the first file stops and a second one starts.
		rig.pass(6000);
		assertEquals(first, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		File second = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		assertNotEquals(first, second);
		MP4Reader mp4 = new MP4Reader(first.getPath());
		assertEquals(640, mp4.getVideoFrameWidth());
		assertEquals(61, mp4.getVideoSampleSizeCount()); // 0 s to 6 s at 10 fps
		// hasAudio is left unset in the rig config, so the file has no audio track.
		assertFalse(mp4.hasAudio());
		mp4.close();

		bb.stop();
		assertEquals(second, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		rig.await(STOPPED);
		assertTrue(second.isFile());
	}

	@Test
	public void backgroundMovesRecordingToTheServiceSurfaceAndBack() throws Exception {
		SurfaceHolder app = rig.holder();
		Blackbox bb = rig.open(rig.config());
		bb.startForeground(app);
		File first = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		// In the foreground the recorder previews on the app's surface.
		assertSame(app.getSurface(), recorder().getPreviewDisplay());

		Thread.sleep(1000);
		// Going to the background closes the current file and records a new one on the service's
		// own surface.
		bb.startBackground(false);
		assertEquals(first, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		File second = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		assertSame(rig.service.get().getSurfaceHolder().getSurface(), recorder().getPreviewDisplay());

		Thread.sleep(1000);
		// Returning to the foreground closes the background file and starts a third on the app's
		// surface again.
		bb.startForeground(app);
		assertEquals(second, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		File third = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		assertSame(app.getSurface(), recorder().getPreviewDisplay());
		bb.stop();
		rig.await(STOPPED);

		assertNotEquals(first, second);
		assertNotEquals(second, third);
		// All three files are readable MP4s with video, so each switch finished its file properly.
		for (File f : new File[] { first, second, third }) {
			assertTrue(f.getName(), new MP4Reader(f.getPath()).hasVideo());
		}
	}

	@Test
	public void eventGivesAClipCutFromTheRecordedFileAtTheNextFileChange() throws Exception {
		BlackboxConfig c = rig.config();
		c.hasAudio = true;
		// 10000 ms is longer than the test runs, so the file that stops at 6 s is closed by the
		// event, not by rollover.
		c.normalDuration = 10000;
		Blackbox bb = rig.open(c);
		bb.startForeground(rig.holder());
		File normal = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		// The event falls at 4 s into the normal file.
		rig.pass(4000);
		bb.event();
		// The clip file is announced as soon as the event happens, although it is written later.
		File clip = rig.awaitFile(ON_EVENT_FILE_WRITE_START);
		assertEquals(BlackboxEventType.USER, rig.await(ON_EVENT_DETECTED));
		assertEquals(rig.eventDir, clip.getParentFile());
		assertTrue(clip.getName(), clip.getName().matches("E-\\d{14}\\.mp4"));

		// the file closes eventDuration / 2 after the event, and the clip is cut from it
		Thread.sleep(1000);
		// 2000 ms is eventDuration / 2, which brings the normal file to its end at 6 s.
		rig.pass(2000);
		assertEquals(normal, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		assertEquals(clip, rig.awaitFile(ON_EVENT_FILE_WRITE_STOP));

		// a 6 s file with the event at 4 s (frame 40): 4 s from the key frame at or before 2 s
		MP4Reader src = new MP4Reader(normal.getPath());
		MP4Reader cut = new MP4Reader(clip.getPath());
		assertEquals(61, src.getVideoSampleSizeCount());
		assertTrue(src.hasAudio() && cut.hasAudio());
		// The event at 4000 ms less preBufferDuration 2000 gives 2000 ms, which at 10 fps is frame
		// 20.
		int from = src.getSampleKeyFrameIndexByTimestamp(2000);
		assertEquals(20, from);
		SampleReader start = new SampleReader(normal.getPath()); // a cut from the file's start reads samples
		assertEquals(0, start.setStartTimestamp(0));
		assertTrue(start.getSample() != null && start.getAudioSample() != null);
		start.close();
		// Frames 20 through 60 make 41 samples, spanning 4000 ms from 2 s to 6 s.
		assertEquals(41, cut.getVideoSampleSizeCount());
		for (int i = 0; i < 41; i++) {
			assertArrayEquals(sample(src, from + i), sample(cut, i));
		}
		// The clip begins on an IDR frame, so it decodes from its first sample.
		assertTrue(cut.checkIDRByIndex(0));
		assertEquals(4000, cut.getVideoSampleTimestampByIndex(40) - cut.getVideoSampleTimestampByIndex(0));
		assertEquals(200, cut.getAudioSampleSizeCount()); // 20 ms AMR frames from 2 s to the file's end at 6 s
		bb.stop();
		rig.await(STOPPED);

		// an event while stopped is dropped, and the next start takes events again
		bb.event();
		// Restarting after stop must make events heard again.
		bb.startForeground(rig.holder());
		rig.await(STARTED);
		bb.event();
		assertEquals(BlackboxEventType.USER, rig.await(ON_EVENT_DETECTED));
		bb.stop();
		rig.await(STOPPED);
	}

	/** A file of that many bytes, with its folders made. */
	static void fill(File file, long size) throws Exception {
		// Makes the parent folders; setLength sizes the file without writing any content.
		file.getParentFile().mkdirs();
		try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
			f.setLength(size);
		}
	}

	static SensorEvent reading(Sensor acc, int second, float x) {
		// Timestamps are in nanoseconds (second times 1000000000), with gravity carried on z as
		// 9.81.
		return SensorEventBuilder.newBuilder().setSensor(acc).setTimestamp(second * 1000000000L)
				.setValues(new float[] { x, 0, 9.81f }).build();
	}

	@Test
	public void aJoltOverTheSensorLevelGivesASensorEvent() throws Exception {
		SensorManager sm = (SensorManager) rig.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		BlackboxConfig c = rig.config();
		c.sensorLevel = BlackboxSensorLevel.NORMAL; // 1.2 g past gravity
		Blackbox bb = rig.open(c);
		bb.startForeground(rig.holder());
		rig.await(STARTED);
		// A resting reading first, then a jolt that stays below the NORMAL level.
		shadowOf(sm).sendSensorEventToListeners(reading(acc, 1, 0));
		shadowOf(sm).sendSensorEventToListeners(reading(acc, 3, 12)); // 9.6 m/s^2 past gravity
		Thread.sleep(300);
		// The reading below the level gives no event, even after time to deliver one.
		assertFalse(rig.heard(ON_EVENT_DETECTED));
		shadowOf(sm).sendSensorEventToListeners(reading(acc, 5, 20)); // 14 m/s^2
		assertEquals(BlackboxEventType.SENSOR, rig.await(ON_EVENT_DETECTED));
		bb.stop();
		rig.await(STOPPED);
	}

	@Test
	public void startingFreesRoomByDeletingExpiredNormalFiles() throws Exception {
		// 25 hours back puts the file's date folder and name on an earlier day, which makes it an
		// expired normal file.
		Date yesterday = new Date(System.currentTimeMillis() - 25 * 3600 * 1000L);
		// Named with the same folder and file pattern the engine uses for normal files.
		File old = new File(rig.normalDir, new SimpleDateFormat("yyyy-MM-dd/'N-'yyyyMMddHHmmss'.mp4'",
				Locale.getDefault()).format(yesterday));
		fill(old, 4000000);
		BlackboxConfig c = rig.config();
		// The 4000000-byte file leaves 1000000 bytes of the 5000000 limit. Five 6 s files at 1
		// Mbit/s need 5 × 6 × 125000 = 3750000 bytes, so the start must delete the old file.
		c.maxStorageSize = 5000000; // 1 MB left, while start wants five 6 s files at 1 Mbit/s (3.75 MB)
		Blackbox bb = rig.open(c);
		bb.startForeground(rig.holder());
		rig.await(STARTED);
		assertTrue(rig.heard(ON_NORMAL_FILE_DELETED));
		assertFalse(old.exists());
		bb.stop();
		rig.await(STOPPED);
	}

	@Test
	public void noFreeRoomFailsTheStartAndReachesTheApp() throws Exception {
		// Event files are not deleted to make room, so these 4000000 bytes stay in use and the
		// start cannot find space.
		File kept = new File(rig.eventDir, "E-20260101000000.mp4"); // events are not deleted
		fill(kept, 4000000);
		BlackboxConfig c = rig.config();
		c.maxStorageSize = 5000000;
		Blackbox bb = rig.open(c);
		bb.startForeground(rig.holder());
		// The start failure arrives as the extra of onError, holding START_ERROR's ordinal.
		assertEquals(BlackboxEngine.BlackboxError.START_ERROR.ordinal(), rig.await(ERROR));
		assertTrue(rig.heard(ON_MAX_STORAGE_SIZE_REACHED));
		// The start failed before any normal folder was made.
		assertFalse(rig.normalDir.exists());

		// with room made, the app's stop releases the camera and its next start records
		Camera camera = bb.getCamera();
		// Deleting the event file frees the space the next start needs.
		assertTrue(kept.delete());
		bb.stop();
		rig.await(STOPPED);
		// A stop after a failed start still releases the camera.
		assertTrue(shadowOf(camera).isReleased());
		bb.startForeground(rig.holder());
		rig.await(STARTED);
		bb.stop();
		rig.await(STOPPED);
	}

	@Test
	public void aRecorderErrorReachesTheErrorListener() throws Exception {
		Blackbox bb = rig.open(rig.config());
		bb.startForeground(rig.holder());
		rig.await(STARTED);
		// A recorder error raised while recording reaches the app as RUNNING_ERROR.
		recorder().fail(MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN);
		assertEquals(BlackboxEngine.BlackboxError.RUNNING_ERROR.ordinal(), rig.await(ERROR));
		bb.stop();
		rig.await(STOPPED);
	}

	@Test
	public void theRecorderTakesTheMaxDurationAndRecordsNoAudioWithoutASource() throws Exception {
		MediaRecorderParameters p = new MediaRecorderParameters();
		p.setVideoFrameWidth(640);
		p.setVideoFrameHeight(480);
		// An audio codec is set without an audio source.
		p.setAudioCodec(MediaRecorder.AudioEncoder.AMR_NB); // the audio source left unset
		p.setMaxDuration(6000);
		MediaRecorderWrapper w = new MediaRecorderWrapper(new File(tmp.getRoot(), "N.mp4").getPath());
		w.prepare(p);
		assertEquals(6000, shadowOf(w.getMediaRecorder()).getMaxDuration());
		// Without an audio source, the encoder stays DEFAULT instead of the AMR_NB that was asked
		// for.
		assertEquals(MediaRecorder.AudioEncoder.DEFAULT, shadowOf(w.getMediaRecorder()).getAudioEncoder());
	}

	@Test
	public void aSourceFileThatCannotBeReadGivesAnExtractionError() throws Exception {
		final String[] heard = new String[1];
		// tmp.newFile makes an empty file that cannot be read as MP4. run() is called directly, so
		// the listener has fired by the time the assertion runs.
		new EventFileExtractor(tmp.newFile("N-truncated.mp4").getPath(), new File(tmp.getRoot(), "E.mp4").getPath(),
				2000, 4000, 0, new EventFileExtractor.EventFileExtractorListener() {
					public void onExtracted(String path) { heard[0] = "extracted"; }
					public void onError(String path) { heard[0] = "error"; }
				}).run();
		assertEquals("error", heard[0]);
	}

	@Test
	public void releaseEndsTheServiceAndTheEngineThread() throws Exception {
		Blackbox bb = rig.open(rig.config());
		// Setting a notification puts the bound service in the foreground.
		bb.setNotification(new Notification());
		assertTrue(shadowOf(rig.service.get()).getLastForegroundNotification() != null);
		bb.startForeground(rig.holder());
		File file = rig.awaitFile(ON_NORMAL_FILE_WRITE_START);
		rig.await(STARTED);
		// The engine runs on its own looper thread, whose end is checked after release.
		Thread engine = rig.engine().getLooper().getThread();

		bb.release();
		// Waits up to 5 s for the engine thread to finish.
		engine.join(5000);
		assertFalse(engine.isAlive());
		assertTrue(shadowOf(rig.service.get()).isForegroundStopped());
		// One connection is unbound, so release unbinds the service.
		assertEquals(1, shadowOf(rig.app).getUnboundServiceConnections().size());
		// Release still closes the current file and reports it, leaving a playable MP4.
		assertEquals(file, rig.awaitFile(ON_NORMAL_FILE_WRITE_STOP));
		assertTrue(new MP4Reader(file.getPath()).hasVideo());
	}
}
