/*
 * Checks NativeBuffer, a singleton that copies H.264 frames out of ByteBuffers into buffers
 * identified by FrameBuffer.ptr. On the way it rewrites each Annex-B start code as a 4-byte
 * big-endian length. copy() reads a frame back through nativeCopy, which reports false for a
 * removed pointer. The tests cover heap, direct and read-only sources, and an AccessUnit
 * round-tripped through a FileBuffer backup and rebuilt by newAccessUnit, including from a
 * truncated or missing file. A final test checks that concurrent FileBuffer.put calls each name
 * their file after their own unit's timestamp.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plain JUnit with no Robolectric runner, so these calls run on the host JVM.
 */
public class NativeBufferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// SPS 67 aa bb and IDR slice 65 cc, each behind an Annex-B start code
	private static final byte[] ANNEX_B = { 0, 0, 0, 1, 0x67, (byte) 0xaa, (byte) 0xbb, 0, 0, 0, 1, 0x65, (byte) 0xcc };
	/**
	 * The same NAL units with each start code replaced by its big-endian length: 3 for 67 aa bb, 2
	 * for 65 cc.
	 */
	private static final byte[] LENGTH_PREFIXED = { 0, 0, 0, 3, 0x67, (byte) 0xaa, (byte) 0xbb, 0, 0, 0, 2, 0x65, (byte) 0xcc };

	private static byte[] copy(FrameBuffer fb) {
		// fb.size is the length after prefixing, which is 13 bytes for ANNEX_B.
		byte[] out = new byte[fb.size];
		assertTrue(NativeBuffer.getInstance().nativeCopy(out, fb.ptr, fb.size));
		return out;
	}

	@Test
	public void keepsH264FramesWithLengthPrefixesAndGivesThemBack() {
		NativeBuffer nb = NativeBuffer.getInstance();
		// Two leading bytes make the offset argument matter: the frame starts at position 2, not
		// 0.
		ByteBuffer heap = ByteBuffer.allocate(ANNEX_B.length + 2);
		heap.position(2);
		heap.put(ANNEX_B);
		ByteBuffer direct = ByteBuffer.allocateDirect(ANNEX_B.length);
		direct.put(ANNEX_B);

		FrameBuffer a = nb.newH264FrameBuffer(heap, 2, ANNEX_B.length, 40, true);
		FrameBuffer b = nb.newH264FrameBuffer(direct, 0, ANNEX_B.length, 80, false);
		// A read-only view reports hasArray() false, so this source cannot be read through its
		// backing array the way the plain heap buffer can.
		FrameBuffer c = nb.newH264FrameBuffer(heap.asReadOnlyBuffer(), 2, ANNEX_B.length, 120, false);
		// Each call must hand out its own non-zero pointer.
		assertTrue(a.ptr != 0 && b.ptr != 0 && a.ptr != b.ptr);
		assertArrayEquals(LENGTH_PREFIXED, copy(a));
		assertArrayEquals(LENGTH_PREFIXED, copy(b));
		assertArrayEquals(LENGTH_PREFIXED, copy(c));

		nb.remove(a.ptr);
		// A removed pointer can no longer be copied from, while b stays intact.
		assertFalse(nb.nativeCopy(new byte[a.size], a.ptr, a.size));
		assertArrayEquals(LENGTH_PREFIXED, copy(b));
		nb.remove(b.ptr);
		nb.remove(c.ptr);
	}

	@Test
	public void writesAccessUnitToFileAndReadsItBack() throws Exception {
		NativeBuffer nb = NativeBuffer.getInstance();
		AccessUnit au = new AccessUnit(1000);
		au.add(nb.newH264FrameBuffer(ByteBuffer.wrap(ANNEX_B), 0, ANNEX_B.length, 1000, true));
		// Offset 7, length 6 is the second NAL alone: 0 0 0 1 65 cc.
		au.add(nb.newH264FrameBuffer(ByteBuffer.wrap(ANNEX_B), 7, 6, 1033, false));

		FileBuffer backup = new FileBuffer(tmp.getRoot().getPath());
		assertTrue(backup.put(au, false) != null);
		File file = new File(au.path);
		// The file holds both frames prefixed: 13 + 6 = 19 bytes.
		assertEquals(ANNEX_B.length + 6, Files.readAllBytes(file.toPath()).length);

		AccessUnit back = backup.get();
		assertEquals(2, back.size());
		assertEquals(1000, back.getTimestamp());
		assertArrayEquals(LENGTH_PREFIXED, copy(back.get(0)));
		assertArrayEquals(new byte[] { 0, 0, 0, 2, 0x65, (byte) 0xcc }, copy(back.get(1)));
		// The frame read back keeps its IDR flag but lives at a new pointer, not au's.
		assertTrue(back.get(0).isIdr && back.get(0).ptr != au.get(0).ptr);

		// a file shorter than the unit gives no frame for what is missing
		Files.write(file.toPath(), new byte[ANNEX_B.length]);
		// Overwrites the file with 13 bytes, enough for frame 0 only, so frame 1 is rebuilt with
		// pointer 0.
		AccessUnit cut = nb.newAccessUnit(au, au.path);
		assertTrue(cut.get(0).ptr != 0);
		assertEquals(0, cut.get(1).ptr);
		// A file that does not exist yields no unit at all.
		assertEquals(null, nb.newAccessUnit(au, new File(tmp.getRoot(), "missing.tmp").getPath()));
	}

	@Test
	public void buffersPutTogetherNameTheirFilesAfterTheirOwnUnits() throws Exception {
		final List<String> wrong = new CopyOnWriteArrayList<String>();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			// 3,000,000,000 ms is about 34.7 days, so each thread's timestamps fall in a different
			// month.
			final long start = t * 3000000000L; // each thread in its own month
			threads[t] = new Thread(() -> {
				// Each thread has its own SimpleDateFormat because that class must not be shared
				// across threads.
				SimpleDateFormat expected = new SimpleDateFormat("MMddHHmmssSSS", Locale.getDefault());
				FileBuffer buffer = new FileBuffer(tmp.getRoot().getPath());
				for (int i = 0; i < 300; i++) {
					// Steps of 3723001 ms (1 h 2 min 3 s 1 ms) change every field of
					// MMddHHmmssSSS. 300 steps span about 12.9 days, well inside each thread's
					// gap.
					AccessUnit au = new AccessUnit(start + i * 3723001L);
					try {
						String name = new File(buffer.put(au, false).path).getName();
						if (!name.startsWith(expected.format(au.timestamp))) {
							wrong.add(name);
						}
					} catch (RuntimeException e) {
						wrong.add(e.toString());
					}
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		// Comparing the string shows any wrong names in the failure message.
		assertEquals("[]", wrong.toString());
	}
}
