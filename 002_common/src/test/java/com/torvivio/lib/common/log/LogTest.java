/*
 * Checks that every FileLog write form reaches the file and that opening with true appends. Checks
 * that HeapLog writes one CSV header and then rows of eight fields until stopped, adds nothing
 * after stop, and adds rows without a second header when restarted on the same file.
 */
package com.torvivio.lib.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
	private static final String HEADER = "time,sys_total,sys_th,sys_free,heap_max,heap_total,heap_free,heap_used";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void fileLogPutsEveryWriteInTheFile() throws Exception {
		File f = tmp.newFile("app.log");
		FileLog log = FileLog.open(f, false);
		log.printf("%d-%s", 7, "a");
		log.println();
		log.write("xyz");
		// Offset 1, length 2 of "abcdef" writes "bc". Below, offset 1, length 1 of {'1','2','3'}
		// writes "2", which together give "xyzbcq2".
		log.write("abcdef", 1, 2);
		log.write(new char[] { 'q' });
		log.write(new char[] { '1', '2', '3' }, 1, 1);
		log.flush();
		assertEquals("7-a" + System.lineSeparator() + "xyzbcq2", read(f));
		FileLog.close(log);

		// Opened with true, the new write follows the earlier content instead of replacing it.
		FileLog appended = FileLog.open(f, true);
		appended.write("!");
		FileLog.close(appended);
		assertTrue(read(f).endsWith("q2!"));

		// The parent directories don't exist, and open is expected to return null rather than
		// throw.
		assertNull(FileLog.open(new File(tmp.getRoot(), "missing/dir/app.log"), false));
	}

	@Test
	public void heapLogAppendsRowsUntilStopAndOneHeader() throws Exception {
		File f = new File(tmp.getRoot(), "heap.csv");
		// With 20 as the period, about 300 ms of running is expected to give at least two rows
		// after the header.
		HeapLog heapLog = new HeapLog(RuntimeEnvironment.getApplication(), f, 20);
		heapLog.start();
		Thread.sleep(300);
		heapLog.stop();
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals(HEADER, lines.get(0));
		assertTrue(lines.size() >= 3);
		for (String row : lines.subList(1, lines.size())) {
			// Each row has eight fields, one per header column.
			assertEquals(row, 8, row.split(",").length);
		}
		long length = f.length();
		Thread.sleep(100);
		// The length stays unchanged 100 ms after stop, so no row is written once stopped.
		assertEquals(length, f.length());

		heapLog.start();
		Thread.sleep(200);
		heapLog.stop();
		List<String> more = Files.readAllLines(f.toPath());
		assertTrue(more.size() > lines.size());
		// The restart added rows, yet the header appears once in the whole file.
		assertEquals(1, more.stream().filter(HEADER::equals).count());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
