/*
 * Exercises AccessUnitManager through its encoder callbacks. frame() builds a tiny H.264 frame
 * whose last two bytes mark its unit and frame number. feed() delivers one unit: a key frame plus
 * four more, 100 ms apart, with timestamps in microseconds. The tests pull finished units with
 * getNormalVideoAu and check four behaviours. A unit's .tmp backup holds its frames as
 * length-prefixed samples. Old backups are dropped once the rest still cover the pre-buffer. An
 * event clip is built from backups and later units. A NormalFileWriter keeps closing files after
 * audio stops arriving. waitFor polls because backup deletion and clip writing finish
 * asynchronously.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.BlackboxContentsHelper;
import com.torvivio.lib.blackbox.writer.FileWriter;
import com.torvivio.lib.blackbox.writer.NormalFileWriter;
import com.torvivio.lib.mp4.reader.MP4Reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AccessUnitManager's rules: units start on key frames, .tmp backups keep the pre-buffer, the event window. */
@RunWith(RobolectricTestRunner.class)
public class AccessUnitManagerTest {
	/**
	 * Backup directory; constructing the manager removes stale .tmp files from it, as the first
	 * test checks.
	 */
	final File tmpDir = new File(Environment.getExternalStorageDirectory(), "tmp");
	final BlackboxConfig config = new BlackboxConfig();

	static byte[] frame(int unit, int frame, boolean annexB) {
		// Byte 3 is 1 for an Annex-B start code, or 3 as the big-endian length of the three bytes
		// that follow. The NAL header 0x65 marks an IDR slice (type 5) and 0x41 a non-IDR slice
		// (type 1).
		return new byte[] {0, 0, 0, (byte) (annexB ? 1 : 3), (byte) (frame == 0 ? 0x65 : 0x41), (byte) unit, (byte) frame};
	}

	/** Unit u as the encoder gives it: a key frame, then four more, 100 ms apart. */
	static void feed(AccessUnitManager m, int unit) throws InterruptedException {
		Thread.sleep(5); // backups are named after the unit's start time to the millisecond
		for (int f = 0; f < 5; f++) {
			byte[] b = frame(unit, f, true);
			// pts = (unit * 5 + f + 1) * 100000 µs, so unit 0 runs from 100 to 500 ms and unit 1
			// from 600 to 1000 ms; only f == 0 is flagged as a key frame.
			m.videoCallback.onFrame(null, ByteBuffer.wrap(b), 0, b.length, (unit * 5 + f + 1) * 100000L, f == 0);
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 checks 10 ms apart, about 5 s, then a final assertion so a timeout fails the
		// test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void unitsStartOnKeyFramesAndAreBackedUpAsMp4Samples() throws Exception {
		tmpDir.mkdirs();
		// Created before the manager exists, so the constructor's cleanup, not start(), must
		// remove it.
		File stale = new File(tmpDir, "stale.tmp");
		assertTrue(stale.createNewFile());
		AccessUnitManager m = new AccessUnitManager(config);
		assertFalse(stale.exists());
		m.start();
		byte[] early = frame(9, 9, true);
		// A non-key frame at 50 ms that arrives before any key frame.
		m.videoCallback.onFrame(null, ByteBuffer.wrap(early), 0, early.length, 50000L, false);
		feed(m, 0);
		assertNull(m.getNormalVideoAu()); // handed on only once the next key frame closes it
		feed(m, 1);
		AccessUnit au = m.getNormalVideoAu();
		assertEquals(5, au.size());
		assertTrue(au.getFirst().isIdr);
		assertEquals(400, au.duration); // the frame before the first key frame counts for nothing
		// The expected backup is unit 0's five frames rewritten with the 0 0 0 3 length prefix and
		// laid end to end.
		ByteArrayOutputStream samples = new ByteArrayOutputStream();
		for (int f = 0; f < 5; f++) {
			samples.write(frame(0, f, false));
		}
		assertArrayEquals(samples.toByteArray(), Files.readAllBytes(new File(au.path).toPath()));
		m.stop();
	}

	@Test
	public void backupsKeepThePreBufferAndAreDeletedOnStop() throws Exception {
		// With a 1000 ms pre-buffer, backups older than what that window needs become deletable.
		config.preBufferDuration = 1000;
		AccessUnitManager m = new AccessUnitManager(config);
		m.start();
		List<AccessUnit> pulled = new ArrayList<AccessUnit>();
		// The first pull returns null because unit 0 is still open; after that each pull gets the
		// previous unit, so pulled ends up holding units 0 to 4.
		for (int u = 0; u < 6; u++) {
			feed(m, u);
			AccessUnit au = m.getNormalVideoAu();
			if (au != null) {
				pulled.add(au);
			}
		}
		// 400 + 4 x 500 ms: the oldest go while the rest without the head still exceed 1000 ms
		waitFor(() -> !new File(pulled.get(1).path).exists());
		assertFalse(new File(pulled.get(0).path).exists());
		// With durations 400, 500, 500, 500, 500: dropping unit 0 leaves 2000 ms and dropping unit
		// 1 leaves 1500 ms, both over 1000. Dropping unit 2 would leave exactly 1000, so units 2
		// to 4 stay.
		for (int u = 2; u < 5; u++) {
			assertTrue(new File(pulled.get(u).path).exists());
		}
		m.stop();
		// stop() must empty the backup directory.
		waitFor(() -> tmpDir.list().length == 0);
		AccessUnit last = m.getNormalVideoAu(); // after stop the open unit is kept in memory, not in a file
		assertTrue(last.isReused && last.path == null && last.size() == 5);
		// After the in-memory unit, the next pull reports end of stream.
		assertTrue(m.getNormalVideoAu().isEOF);
	}

	@Test
	public void eventClipHoldsThePreBufferThenThePostBuffer() throws Exception {
		config.preBufferDuration = 1000;
		config.eventDuration = 2000;
		// Event clips are written here, and their names start with E-.
		config.eventRootDir = new File(Environment.getExternalStorageDirectory(), "event");
		final List<File> created = new CopyOnWriteArrayList<File>();
		final CountDownLatch closed = new CountDownLatch(1);
		FileWriter.OnInfoListener listener = new FileWriter.OnInfoListener() {
			public void onFileCreated(FileWriter writer, File file, long time) { created.add(file); }
			public void onFileClosed(FileWriter writer, File file, long time) { closed.countDown(); }
			public void onMaxDurationReached(FileWriter writer) { }
		};
		AccessUnitManager m = new AccessUnitManager(config);
		m.start();
		byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x8C, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
		// Codec config arrives before any frame, in the order an encoder gives it.
		m.videoCallback.onConfig(null, ByteBuffer.wrap(spsPps), 0, spsPps.length);
		for (int u = 0; u < 3; u++) {
			feed(m, u);
		}
		// Takes units 0 and 1, which feeding unit 2 has closed; unit 2 is still open.
		m.getNormalVideoAu();
		m.getNormalVideoAu();
		// The helper is built with a null first argument and 640x480.
		m.setEvent(new BlackboxContentsHelper(null, config, 640, 480), listener);
		feed(m, 3); // the event falls in unit 3
		feed(m, 4);
		// Takes units 2 and 3; unit 4 stays open until unit 5's key frame arrives.
		m.getNormalVideoAu();
		m.getNormalVideoAu();
		// backup 1-3 (1500 ms) opens the clip; target 1500 + 1000 after, capped at 2000: unit 4 ends it
		waitFor(() -> created.size() == 1);
		// Unit 5's key frame closes unit 4, which completes the clip.
		feed(m, 5);
		m.getNormalVideoAu();
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		m.stop();

		assertTrue(created.get(0).getName().startsWith("E-"));
		MP4Reader r = new MP4Reader(created.get(0).getPath());
		// 20 samples is units 1 to 4 at five frames each; unit 0 falls outside the clip.
		assertEquals(20, r.getVideoSampleSizeCount());
		for (int i = 0; i < 20; i++) {
			// Samples must be unit 1's frames, then unit 2's, and so on, each length-prefixed.
			// Timestamps rise in even 100 ms steps from the first sample with no gap between
			// units, and every fifth sample is an IDR.
			assertArrayEquals(frame(1 + i / 5, i % 5, false), r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i)));
			assertEquals(i % 5 == 0, r.checkIDRByIndex(i));
			assertEquals(i * 100, r.getVideoSampleTimestampByIndex(i) - r.getVideoSampleTimestampByIndex(0));
		}
		r.close();
	}

	@Test
	public void normalFilesStillCloseAfterTheAudioStops() throws Exception {
		// With audio enabled, the writer has audio to consider as well as video.
		config.hasAudio = true;
		final CountDownLatch closed = new CountDownLatch(2);
		AccessUnitManager m = new AccessUnitManager(config);
		m.start();
		byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0x8C, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
		m.videoCallback.onConfig(null, ByteBuffer.wrap(spsPps), 0, spsPps.length);
		for (int i = 0; i < 50; i++) { // 1000 ms of audio, then the microphone gives nothing more
			m.audioCallback.onFrame(null, ByteBuffer.wrap(new byte[32]), 0, 32, 0, false);
		}
		// Overrides file creation to put files next to tmpDir, using the time as the name.
		NormalFileWriter writer = new NormalFileWriter(m, new BlackboxContentsHelper(null, config, 640, 480)) {
			@Override
			protected File onFileCreate(long time) { // no storage manager here
				return new File(tmpDir.getParentFile(), "N-" + time + ".mp4");
			}
		};
		// 1000 ms per file; the two closes the latch waits for must come from video units alone.
		writer.setTargetDuration(1000);
		writer.setOnInfoListener(new FileWriter.OnInfoListener() {
			public void onFileCreated(FileWriter writer, File file, long time) { }
			public void onFileClosed(FileWriter writer, File file, long time) { closed.countDown(); }
			public void onMaxDurationReached(FileWriter writer) { }
		});
		writer.start();
		for (int u = 0; u < 7; u++) {
			feed(m, u);
		}
		// units of 400, 500, 500 ms close the first file, the next two the second, while video goes on
		assertTrue(closed.await(5, TimeUnit.SECONDS));
		m.stop();
		// The manager is stopped first, then the writer.
		writer.stop();
	}
}
