package com.torvivio.lib.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvivio.lib.mp4.reader.MP4Reader;
import com.torvivio.lib.mp4.writer.MP4Writer;
import com.torvivio.lib.mp4.writer.MP4WriterNew;

import java.io.File;
import java.nio.ByteBuffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** M1 and M2: H.264 + AMR written by both writers, read back by MP4Reader. */
@RunWith(RobolectricTestRunner.class)
public class Mp4WriteReadTest {
	static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0x02, (byte) 0x80, (byte) 0xF6, (byte) 0x84, 0, 0, 3, 0, 4, 0, 0, 3, 0, (byte) 0xF2, 0x3C, 0x58, (byte) 0xBA, (byte) 0x80};
	static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
	static final int FRAMES = 10;

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] config() {
		return ByteBuffer.allocate(SPS.length + PPS.length).put(SPS).put(PPS).array();
	}

	/** A length-prefixed NAL unit: IDR (type 5) or non-IDR slice (type 1), filled with i. */
	static byte[] frame(int i, boolean key) {
		byte[] f = new byte[4 + 20 + i];
		ByteBuffer.wrap(f).putInt(f.length - 4).put((byte) (key ? 0x65 : 0x41));
		for (int k = 5; k < f.length; k++) f[k] = (byte) i;
		return f;
	}

	static byte[] amr(int count) {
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
			assertArrayEquals(frame(i, i % 5 == 0), r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i)));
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
		assertEquals(SPS.length - 4, avcC.getShort());
		assertArrayEquals(java.util.Arrays.copyOfRange(SPS, 4, SPS.length), take(avcC, SPS.length - 4));
		assertEquals(1, avcC.get());
		assertEquals(PPS.length - 4, avcC.getShort());
		assertArrayEquals(java.util.Arrays.copyOfRange(PPS, 4, PPS.length), take(avcC, PPS.length - 4));
		assertEquals(stsd.length, ByteBuffer.wrap(stsd).getInt());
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
		long[] ts = {0, 33, 66, 120, 150, 151, 400};
		for (int i = 0; i < ts.length; i++) {
			w.writeVideoFrame(ts[i], frame(i, i == 0 || i == 4), i == 0 || i == 4);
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
		assertEquals(4, r.getSampleKeyFrameIndexByTimestamp(r.getVideoSampleTimestampByIndex(5)));
		r.close();
	}

	static int indexOf(byte[] data, byte[] what) {
		outer:
		for (int i = 0; i + what.length <= data.length; i++) {
			for (int k = 0; k < what.length; k++) if (data[i + k] != what[k]) continue outer;
			return i;
		}
		return -1;
	}

	static byte[] take(ByteBuffer bb, int n) {
		byte[] b = new byte[n];
		bb.get(b);
		return b;
	}
}
