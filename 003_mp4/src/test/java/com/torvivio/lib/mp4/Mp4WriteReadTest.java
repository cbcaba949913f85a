/*
 * Writes small H.264 and AMR streams with MP4WriterNew, MP4Writer and MP4Writer2, then checks what
 * MP4Reader and MP4Reader_new recover: sample bytes, timestamps relative to the first sample,
 * key-frame flags and stsd/avcC contents. writeNew builds the shared fixture of ten video frames
 * and fifty 32-byte audio frames. Several tests patch that file's bytes (box types, handler types,
 * sizes) to make edge cases without another writer. frame gives each video sample a length and
 * fill byte that depend on its index, so a read from a wrong offset fails assertArrayEquals. The
 * error test relies on /dev/full, so it needs a Linux-like system.
 */
package com.torvivio.lib.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvivio.lib.mp4.reader.MP4Reader;
import com.torvivio.lib.mp4.reader.MP4Reader_new;
import com.torvivio.lib.mp4.utils.Convertor;
import com.torvivio.lib.mp4.writer.MP4Writer;
import com.torvivio.lib.mp4.writer.MP4WriterNew;
import com.torvivio.lib.mp4.writer.MP4Writer2;
import com.torvivio.lib.mp4.boxes.FileTypeBox;
import com.torvivio.lib.mp4.boxes.TrackBox;
import com.torvivio.lib.mp4.boxes.TrackHeaderBox;
import com.torvivio.lib.mp4.boxes.sampleentry.VisualSampleEntry;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** H.264 + AMR written by both writers, read back by MP4Reader. */
@RunWith(RobolectricTestRunner.class)
public class Mp4WriteReadTest {
	/**
	 * Each parameter set starts with a four-byte start code; the avcC test expects the writer to
	 * drop it and store only the bytes after it.
	 */
	static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xF6, (byte) 0x84, 0, 0, 3, 0, 4, 0, 0, 3, 0, (byte) 0xF2, 0x3C, 0x58, (byte) 0xBA, (byte) 0x80};
	static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	/**
	 * With a key frame at every fifth index, frames 0 and 5 are IDR, and five audio frames follow
	 * each video frame, so there are 50 audio samples.
	 */
	static final int FRAMES = 10;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] config() {
		// The writers' decoding info is the start-code SPS followed directly by the start-code
		// PPS, in that order.
		return ByteBuffer.allocate(SPS.length + PPS.length).put(SPS).put(PPS).array();
	}

	/** A length-prefixed NAL unit: IDR (type 5) or non-IDR slice (type 1), filled with i. */
	static byte[] frame(int i, boolean key) {
		// frame(3, false) is 27 bytes: a length prefix of 23 that counts everything after itself,
		// the header byte 0x41, then 22 bytes of 3.
		byte[] f = new byte[4 + 20 + i];
		ByteBuffer.wrap(f).putInt(f.length - 4).put((byte) (key ? 0x65 : 0x41));
		for (int k = 5; k < f.length; k++) f[k] = (byte) i;
		return f;
	}

	static byte[] amr(int count) {
		// Each 32-byte block is one audio frame whose other 31 bytes stay zero, so amr(5) is 160
		// bytes holding five frames.
		byte[] b = new byte[32 * count];
		for (int k = 0; k < count; k++) b[32 * k] = 0x3C; // AMR-NB 12.2 kbit/s frame header
		return b;
	}

	File writeNew() throws Exception {
		File file = tmp.newFile("new.mp4");
		MP4WriterNew w = new MP4WriterNew(file);
		w.setVideoSampleType(2);
		w.setVideoFrameSize(320, 240);
		w.setVidoeDecodingInfo(config());
		w.setAudioSampleType(1);
		w.setAudioampleSize(32);
		w.prepare();
		for (int i = 0; i < FRAMES; i++) {
			byte[] f = frame(i, i % 5 == 0);
			// Timestamps run 0, 100, ..., 900, and the key flag matches the IDR header that frame
			// writes for the same index.
			w.writeVideoFrame(i * 100, f, 0, f.length, i % 5 == 0);
			w.writetAuidoFrame(amr(5), 32, 5);
		}
		w.close();
		return file;
	}

	@Test
	public void writerNewFileReadsBackSampleBySample() throws Exception {
		MP4Reader r = new MP4Reader(writeNew().getPath());
		assertEquals(2, r.getTrackCount());
		assertTrue(r.hasVideo() && r.hasAudio());
		assertEquals(320, r.getVideoFrameWidth());
		assertEquals(240, r.getVideoFrameHeight());
		assertEquals(FRAMES, r.getVideoSampleSizeCount());
		for (int i = 0; i < FRAMES; i++) {
			// The offset and size from the sample tables must return the whole length-prefixed
			// frame, prefix and header included.
			assertArrayEquals(frame(i, i % 5 == 0), r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i)));
			// Timestamps are compared relative to sample 0, so the first sample's absolute value
			// does not matter.
			assertEquals(i * 100, r.getVideoSampleTimestampByIndex(i) - r.getVideoSampleTimestampByIndex(0));
			assertEquals(i % 5 == 0, r.checkIDRByIndex(i));
		}
		assertEquals(32, r.getAudioSampleSizeByIndex(0));
		r.close();
	}

	@Test
	public void writerCopiesStsdBoxesFromAReader() throws Exception {
		MP4Reader src = new MP4Reader(writeNew().getPath());
		File file = tmp.newFile("event.mp4");
		MP4Writer w = new MP4Writer(file.getPath());
		w.setVideoSampleType(1);
		w.setVideoFrameSize(src.getVideoFrameWidth(), src.getVideoFrameHeight());
		w.setAVC1(src.getVideoStsd());
		w.setVideoOrientation(90);
		w.setAudioSampleType(2);
		w.setAudioStsd(src.getAudioStsd());
		w.prepare();
		// Audio goes in before any video, yet each kind must still land in its own track.
		for (int i = 0; i < 3; i++) {
			w.writeAudioFrame(i * 20, amr(1));
		}
		for (int i = 0; i < 4; i++) {
			w.writeVideoFrame(i * 40, frame(i, i == 0), i == 0);
		}
		w.close();
		MP4Reader r = new MP4Reader(file.getPath());
		assertEquals(2, r.getTrackCount());
		assertArrayEquals(src.getVideoStsd(), r.getVideoStsd());
		assertArrayEquals(src.getAudioStsd(), r.getAudioStsd());
		assertEquals(4, r.getVideoSampleSizeCount());
		assertEquals(3, r.getAudioSampleSizeCount());
		// Video timestamps were 0, 40, 80 and 120, so the last is 120 after the first.
		assertEquals(120, r.getVideoSampleTimestampByIndex(3) - r.getVideoSampleTimestampByIndex(0));
		assertArrayEquals(frame(3, false), r.getSample(r.getSampleOffsetByIndex(3), r.getSampleSizeByIndex(3)));
		assertArrayEquals(amr(1), r.getSample(r.getAudioSampleOffsetByIndex(2), r.getAudioSampleSizeByIndex(2)));
		r.close();
		src.close();
	}

	@Test
	public void avcCCarriesSpsAndPpsFromTheStartCodeConfig() throws Exception {
		MP4Reader r = new MP4Reader(writeNew().getPath());
		byte[] stsd = r.getVideoStsd();
		r.close();
		int at = indexOf(stsd, "avcC".getBytes());
		ByteBuffer avcC = ByteBuffer.wrap(stsd, at + 4, stsd.length - at - 4);
		// version, profile, compatibility, level, 4-byte lengths, one SPS
		assertArrayEquals(new byte[] {1, 0x42, (byte) 0xC0, 0x1E, (byte) 0xFF, (byte) 0xE1}, take(avcC, 6));
		// Each stored length is the array length minus the four start-code bytes, and the stored
		// bytes are the array from index 4 on.
		assertEquals(SPS.length - 4, avcC.getShort());
		assertArrayEquals(java.util.Arrays.copyOfRange(SPS, 4, SPS.length), take(avcC, SPS.length - 4));
		assertEquals(1, avcC.get());
		assertEquals(PPS.length - 4, avcC.getShort());
		assertArrayEquals(java.util.Arrays.copyOfRange(PPS, 4, PPS.length), take(avcC, PPS.length - 4));
		// The stsd bytes returned by the reader begin with their own box size, which equals the
		// whole array length.
		assertEquals(stsd.length, ByteBuffer.wrap(stsd).getInt());
	}

	@Test
	public void boxesKeepTheirSizesAndTrackHeaderFields() throws Exception {
		byte[] ftyp = new FileTypeBox().getBytes();
		// The size parsed from ftyp's own bytes must equal their count, so serialising and size
		// parsing agree.
		assertEquals(ftyp.length, new FileTypeBox().getSize(new java.io.BufferedInputStream(new java.io.ByteArrayInputStream(ftyp))));
		VisualSampleEntry mp4v = new VisualSampleEntry("mp4v", null, 320, 240);
		assertEquals(mp4v.getSize(), mp4v.getBytes().length);
		TrackHeaderBox video = new TrackBox(null, 1, 1, 90000).getTrackHeaderBox();
		video.setRotation(90);
		ByteBuffer v = ByteBuffer.wrap(video.getBytes()), a = ByteBuffer.wrap(new TrackBox(null, 2, 2, 8000).getTrackHeaderBox().getBytes());
		// Offset 44 counts from the box start in a version-0 header: size and type 8,
		// version/flags 4, five 4-byte fields to 36, reserved 8, then layer and alternate group 2
		// each.
		assertEquals(0, v.getShort(44)); // volume, 8.8 fixed point
		// The second track header gets volume 1.0 (0x100 in 8.8), the first gets 0.
		assertEquals(0x100, a.getShort(44));
		// The matrix begins at 48, after volume and two reserved bytes, so offset 52 is its second
		// entry.
		assertEquals(0x10000, v.getInt(52)); // portrait matrix entry b: 1.0 in 16.16
		// version 1: 64-bit creation, modification and duration, then the same fields as version 0
		ByteBuffer v1 = ByteBuffer.allocate(96).putInt(0x01000000).putLong(1).putLong(2).putInt(1).putInt(0).putLong(5000);
		// parse is handed the body without size or type: version 1 fields reach 36, then reserved
		// 8, four 2-byte fields to 52, and the 36-byte matrix to 88. Width sits at 88 and height
		// at 92 as 16.16 values, so 320 << 16 reads back as 320.
		v1.putInt(88, 320 << 16).putInt(92, 240 << 16).rewind();
		TrackHeaderBox parsed = new TrackHeaderBox();
		parsed.parse(v1);
		assertEquals(5000, parsed.getDuration());
		assertEquals(320, parsed.getWidth());
		assertEquals(240, parsed.getHeight());
	}

	/**
	 * Returns a prepared, video-only writer that already holds one key frame, so close has media
	 * data to finalise.
	 */
	static MP4Writer writer(File file) throws Exception {
		MP4Writer w = new MP4Writer(file);
		w.setVideoSampleType(1);
		w.setVideoFrameSize(320, 240);
		w.setVidoeDecodingInfo(config());
		w.prepare();
		w.writeVideoFrame(0, frame(0, true), true);
		return w;
	}

	static MP4Writer2 writer2(File file) throws Exception {
		MP4Writer2 w = new MP4Writer2(file);
		w.setVideoSampleType(1);
		w.setVideoFrameSize(320, 240);
		w.setVidoeDecodingInfo(config());
		w.prepare();
		w.writeVideoFrame(0, frame(0, true), true);
		return w;
	}

	@Test
	public void writerErrorsReachTheCaller() throws Exception {
		File dir = tmp.newFolder(), f1 = new File(dir, "1.mp4"), f2 = new File(dir, "2.mp4");
		MP4Writer w = writer(f1);
		MP4Writer2 w2 = writer2(f2);
		assertTrue(f1.delete() && f2.delete() && dir.delete()); // folder gone: the mdat size cannot be patched
		// A failure during close must reach the caller as an IOException.
		org.junit.Assert.assertThrows(java.io.IOException.class, w::close);
		org.junit.Assert.assertThrows(java.io.IOException.class, w2::close);
		MP4WriterNew n = new MP4WriterNew(tmp.newFile("copy.mp4"));
		// assertThrows also accepts subclasses, so any unchecked exception from opening the
		// nonexistent source passes.
		org.junit.Assert.assertThrows(RuntimeException.class, () -> n.writeVideoFile(new File(tmp.getRoot(), "missing.h264").getPath()));
		// A full disk: moov cannot be written, while the mdat size goes to a new file at the same path.
		File full = new File(tmp.getRoot(), "full.mp4"), full2 = new File(tmp.getRoot(), "full2.mp4");
		// On Linux every write to /dev/full fails with no space left on the device.
		java.nio.file.Files.createSymbolicLink(full.toPath(), new File("/dev/full").toPath());
		java.nio.file.Files.createSymbolicLink(full2.toPath(), new File("/dev/full").toPath());
		w = writer(full);
		w2 = writer2(full2);
		assertTrue(full.delete() && full2.delete());
		org.junit.Assert.assertThrows(java.io.IOException.class, w::close);
		org.junit.Assert.assertThrows(java.io.IOException.class, w2::close);
	}

	@Test
	public void closeWaitsForAFrameWriteAndRawVideoKeepsLaterOffsets() throws Exception {
		MP4Writer w = writer(tmp.newFile("sync.mp4"));
		Thread closer = new Thread(() -> { try { w.close(); } catch (java.io.IOException e) { } });
		synchronized (w) { // held as by a frame write on another thread
			closer.start();
			while (closer.getState() != Thread.State.BLOCKED && closer.isAlive()) Thread.sleep(5);
			assertEquals(Thread.State.BLOCKED, closer.getState());
		}
		// Leaving the synchronized block lets close take the lock and finish.
		closer.join();
		File file = tmp.newFile("au.mp4");
		MP4Writer2 w2 = writer2(file);
		w2.writeVideoAu(frame(1, false)); // raw bytes outside the sample table
		w2.writeVideoFrame(40, frame(2, false), false);
		w2.close();
		MP4Reader r = new MP4Reader(file.getPath());
		// Sample 1 is frame 2: the raw AU took file space but no sample-table entry, so frame 2's
		// recorded offset must lie past those bytes.
		assertArrayEquals(frame(2, false), r.getSample(r.getSampleOffsetByIndex(1), r.getSampleSizeByIndex(1)));
		r.close();
	}

	@Test
	public void unevenIntervalsAndInterleavedChunksKeepEverySample() throws Exception {
		File file = tmp.newFile("uneven.mp4");
		MP4Writer w = new MP4Writer(file.getPath());
		w.setVideoSampleType(1);
		w.setVideoFrameSize(640, 480);
		w.setVidoeDecodingInfo(config());
		w.setAudioSampleType(1);
		w.setAudioampleSize(32);
		w.prepare();
		// Gaps of 33, 33, 54, 30, 1 and 249 give six different sample durations, including one of
		// a single unit.
		long[] ts = {0, 33, 66, 120, 150, 151, 400};
		for (int i = 0; i < ts.length; i++) {
			w.writeVideoFrame(ts[i], frame(i, i == 0 || i == 4), i == 0 || i == 4);
			// Audio follows only frames 1, 3 and 5, with i frames each, so video and audio chunks
			// alternate and audio totals 9 samples.
			if (i % 2 == 1) w.writetAuidoFrame(amr(i), 32, i);
		}
		w.close();
		MP4Reader r = new MP4Reader(file.getPath());
		assertEquals(ts.length, r.getVideoSampleSizeCount());
		for (int i = 0; i < ts.length; i++) {
			assertEquals(ts[i], r.getVideoSampleTimestampByIndex(i) - r.getVideoSampleTimestampByIndex(0));
			assertArrayEquals(frame(i, i == 0 || i == 4), r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i)));
			assertEquals(i == 0 || i == 4, r.checkIDRByIndex(i));
		}
		assertEquals(1 + 3 + 5, r.getAudioSampleOffsetCount());
		for (int i = 0; i < 9; i++) {
			assertArrayEquals(amr(1), r.getSample(r.getAudioSampleOffsetByIndex(i), 32));
		}
		// Frame 5 is at 151; the latest key frame at or before it is frame 4 at 150, not frame 0.
		assertEquals(4, r.getSampleKeyFrameIndexByTimestamp(r.getVideoSampleTimestampByIndex(5)));
		r.close();
	}

	@Test
	public void tracksBeyondTheFirstVideoAndAudioAreSkipped() throws Exception {
		byte[] f = java.nio.file.Files.readAllBytes(writeNew().toPath());
		byte[] metaFirst = f.clone(), metaSecond = f.clone();
		// From the hdlr type, +12 skips version/flags and the pre-defined field to the four-byte
		// handler type.
		System.arraycopy("meta".getBytes(), 0, metaFirst, indexOf(f, "hdlr", 0) + 12, 4); // video track -> timed metadata
		System.arraycopy("meta".getBytes(), 0, metaSecond, indexOf(f, "hdlr", 1) + 12, 4); // audio track -> timed metadata
		// trak points at the second trak box's size word, four bytes before its type, and size is
		// that box's length.
		int trak = indexOf(f, "trak", 1) - 4, moov = indexOf(f, "moov", 0) - 4, size = ByteBuffer.wrap(f).getInt(trak);
		byte[] twoAudio = java.util.Arrays.copyOf(f, f.length + size); // a second audio track at the end of moov
		System.arraycopy(f, trak, twoAudio, f.length, size);
		// Growing moov by the appended bytes assumes moov is the last box in the file.
		ByteBuffer.wrap(twoAudio).putInt(moov, twoAudio.length - moov);

		MP4Reader r = new MP4Reader(save("meta1.mp4", metaFirst));
		MP4Reader_new n = new MP4Reader_new(save("meta1n.mp4", metaFirst));
		assertTrue(!r.hasVideo() && r.hasAudio() && !n.hasVideo() && n.hasAudio());
		assertArrayEquals(amr(1), r.getSample(r.getAudioSampleOffsetByIndex(49), r.getAudioSampleSizeByIndex(49)));
		assertArrayEquals(amr(1), n.getSample(n.getAudioSampleOffsetByIndex(49), 32));
		r = new MP4Reader(save("meta2.mp4", metaSecond));
		n = new MP4Reader_new(save("meta2n.mp4", metaSecond));
		assertTrue(r.hasVideo() && !r.hasAudio() && n.hasVideo() && !n.hasAudio());
		assertArrayEquals(frame(7, false), r.getSample(r.getSampleOffsetByIndex(7), r.getSampleSizeByIndex(7)));
		assertArrayEquals(frame(7, false), n.getSample(n.getSampleOffsetByIndex(7), (int) n.getSampleSizeByIndex(7)));
		r = new MP4Reader(save("audio2.mp4", twoAudio));
		n = new MP4Reader_new(save("audio2n.mp4", twoAudio));
		// The appended third track is skipped, so two tracks count and the audio sample count
		// stays 5 * FRAMES rather than doubling.
		assertEquals(2, r.getTrackCount());
		assertEquals(2, n.getTrackCount());
		assertEquals(5 * FRAMES, n.getAudioSampleOffsetCount());
		assertArrayEquals(r.getVideoStsd(), n.getVideoConfig());
		assertArrayEquals(r.getAudioStsd(), n.getAudioConfig());
	}

	@Test
	public void videoWithoutSyncSampleTableSeeksToAnyFrame() throws Exception {
		byte[] f = java.nio.file.Files.readAllBytes(writeNew().toPath());
		// Renaming the box type keeps every size and offset in place and hides only the
		// sync-sample table.
		System.arraycopy("free".getBytes(), 0, f, indexOf(f, "stss", 0), 4); // no stss: every frame is a key frame
		MP4Reader r = new MP4Reader(save("intra.mp4", f));
		MP4Reader_new n = new MP4Reader_new(save("intran.mp4", f));
		// Timestamp 300 is frame 3; with no sync table every frame counts as a key frame, so the
		// answer is 3 rather than the earlier key frame 0.
		assertEquals(3, r.getSampleKeyFrameIndexByTimestamp(300));
		assertEquals(3, n.getSampleKeyFrameIndexByTimestamp(300));
		assertTrue(r.checkIDRByIndex(3) && n.checkIDRByIndex(3));
	}

	@Test
	public void moovAfterMediaDataOver2GBIsFound() throws Exception {
		// Reads four bytes from offset 1 as unsigned, so a top byte of 0x80 must give 0x80000010,
		// not a negative value.
		assertEquals(0x80000010L, Convertor.ByteArryToUInt(new byte[] {0, (byte) 0x80, 0, 0, 0x10}, 1));
		byte[] f = java.nio.file.Files.readAllBytes(writeNew().toPath());
		int mdat = indexOf(f, "mdat", 0) - 4, moov = indexOf(f, "moov", 0) - 4;
		// Adding 0x80000000 overflows the int, but the 32-bit word is the intended unsigned size:
		// for a media box 0x1000 long it becomes 0x80001000.
		ByteBuffer.wrap(f).putInt(mdat, moov - mdat + 0x80000000); // 2 GB more media data, left as a hole
		File big = tmp.newFile("big.mp4");
		try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(big, "rw")) {
			// Everything before moov keeps its offset, so the chunk offsets stored in moov still
			// point at the frames.
			out.write(f, 0, moov);
			// The seek leaves the 2 GB gap unwritten; RandomAccessFile reads it as zeros and moov
			// lands that much later.
			out.seek(moov + 0x80000000L);
			out.write(f, moov, f.length - moov);
		}
		MP4Reader r = new MP4Reader(big.getPath());
		MP4Reader_new n = new MP4Reader_new(big.getPath());
		assertArrayEquals(frame(9, false), r.getSample(r.getSampleOffsetByIndex(9), r.getSampleSizeByIndex(9)));
		assertArrayEquals(frame(9, false), n.getSample(n.getSampleOffsetByIndex(9), (int) n.getSampleSizeByIndex(9)));
	}

	/** Offset of the n-th (from 0) occurrence of a four-character code. */
	static int indexOf(byte[] data, String cc, int n) {
		for (int i = 0; i + 4 <= data.length; i++) {
			// Because && short-circuits, n drops only on a match, so it counts matches; with n = 1
			// the second match is returned, and -1 if there are fewer.
			if (new String(data, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(cc) && n-- == 0) return i;
		}
		return -1;
	}

	/**
	 * Writes data to a new temporary file and returns the path string that both readers'
	 * constructors take.
	 */
	String save(String name, byte[] data) throws Exception {
		File file = tmp.newFile(name);
		java.nio.file.Files.write(file.toPath(), data);
		return file.getPath();
	}

	/**
	 * Returns the first offset of what in data, or -1; an empty what matches at 0.
	 */
	static int indexOf(byte[] data, byte[] what) {
		outer:
		for (int i = 0; i + what.length <= data.length; i++) {
			for (int k = 0; k < what.length; k++) if (data[i + k] != what[k]) continue outer;
			return i;
		}
		return -1;
	}

	/**
	 * Reads the next n bytes and advances bb; if fewer than n remain, ByteBuffer throws
	 * BufferUnderflowException.
	 */
	static byte[] take(ByteBuffer bb, int n) {
		byte[] b = new byte[n];
		bb.get(b);
		return b;
	}
}
