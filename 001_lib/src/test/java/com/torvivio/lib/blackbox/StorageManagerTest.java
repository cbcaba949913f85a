package com.torvivio.lib.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvivio.lib.blackbox.storage.StorageManager;
import com.torvivio.stubs.blackbox.MediaRecorderStandIn;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * StorageManager's rules. Each store holds six 100 kB files: normal files 48 h, 3 h, 2 h and 1 h
 * old, events 48 h and 1 h old, under a quota that leaves 50 kB free.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderStandIn.class)
public class StorageManagerTest implements StorageManager.StorageInfoListener {
	static final long SIZE = 100000, HOUR = 3600 * 1000L;
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	int normalDeleted, maxReached;
	File normal, event;

	File file(File dir, String prefix, long age) throws Exception {
		Date date = new Date(System.currentTimeMillis() - age);
		// normal files in a folder per day, events straight in theirs
		String day = dir == normal ? new SimpleDateFormat("yyyy-MM-dd/", Locale.getDefault()).format(date) : "";
		File f = new File(dir, day + prefix + new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(date)
				+ ".mp4");
		f.getParentFile().mkdirs();
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(SIZE);
		}
		return f;
	}

	/** [old normal, normal 3 h, 2 h, 1 h, old event, event 1 h] */
	List<File> store(long urgentFreeSpace, boolean eventFileDelete, boolean urgent) throws Exception {
		normal = tmp.newFolder().toPath().resolve("normal").toFile();
		event = new File(normal.getParentFile(), "event");
		List<File> files = new ArrayList<>(Arrays.asList(file(normal, "N-", 48 * HOUR), file(normal, "N-", 3 * HOUR),
				file(normal, "N-", 2 * HOUR), file(normal, "N-", HOUR), file(event, "E-", 48 * HOUR),
				file(event, "E-", HOUR)));
		BlackboxConfig config = new BlackboxConfig();
		config.normalRootDir = normal;
		config.eventRootDir = event;
		config.isEventFileDelete = eventFileDelete;
		config.maxStorageSize = 6 * SIZE + 50000;
		StorageManager manager = new StorageManager(this);
		manager.setConfig(config, urgentFreeSpace);
		normalDeleted = maxReached = 0;
		boolean ok = urgent ? manager.checkAndEnsureFreeSpace() : manager.verifyFreeSpace();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(maxReached == 0, ok);
		files.removeIf(File::exists);
		return files; // the deleted ones
	}

	@Test
	public void lowerLimitTakesExpiredNormalsThenOldEventsIfAllowedThenAllButTheNewestTwo() throws Exception {
		// the lower limit is 3/5 of the urgent one: 210 kB, so two files go
		List<File> deleted = store(350000, false, false);
		assertEquals(Arrays.asList("N-", "N-"), prefixes(deleted));
		assertTrue(deleted.get(0).getName().compareTo(deleted.get(1).getName()) < 0); // the 48 h one, then the oldest
		assertEquals(2, normalDeleted);

		deleted = store(350000, true, false);
		assertEquals(Arrays.asList("N-", "E-"), prefixes(deleted)); // both 48 h old
		assertEquals(1, normalDeleted);

		// 420 kB is out of reach of what the rules may take (300 kB): nothing goes
		assertEquals(0, store(700000, true, false).size());
		assertEquals(1, maxReached);
	}

	@Test
	public void urgentLimitMayTakeEveryNormalFileElseReportsMaxReached() throws Exception {
		List<File> deleted = store(450000, false, true);
		assertEquals(Arrays.asList("N-", "N-", "N-", "N-"), prefixes(deleted));
		assertEquals(4, normalDeleted);
		assertEquals(2, event.list().length);

		assertEquals(0, store(500000, false, true).size());
		assertEquals(1, maxReached);
	}

	static List<String> prefixes(List<File> files) {
		List<String> p = new ArrayList<>();
		for (File f : files) {
			p.add(f.getName().substring(0, 2));
		}
		return p;
	}

	@Override
	public void onStorageUsageInfo(long usedSpace, long freeSpace) {
	}

	@Override
	public void onMaxStorageSizeReached() {
		maxReached++;
	}

	@Override
	public void onMinStorageSizeReached() {
	}

	@Override
	public void onNormalFileDeleted() {
		normalDeleted++;
	}
}
