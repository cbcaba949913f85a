/*
 * Works out an internal and an external storage root by matching /proc/mounts against
 * /system/etc/vold.fstab. Each public getter calls preprocess, which clears the two static roots,
 * rereads both files and classifies again, so every call does file IO and reflects the current
 * mounts. The data path is loadMountDirs and loadFstabBlocks, then buildValidMountDirs, which
 * keeps fstab mount points that are mounted, existing, writable directories, and then
 * findStorageRoot. If no external root comes out of that, a fallback scans vold-device mounts.
 * loadAllMountDirs and loadAllFstabBlocks return raw lines and take no part in that path.
 */
package com.torvivio.lib.common.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class StorageFinder {
	private static final String TAG = StorageFinder.class.getSimpleName();

	/**
	 * One vold.fstab dev_mount entry: typeBlock is its label (second token) and pathBlock its
	 * mount point; also used for the added "sdcard" entry.
	 */
	public static class FstabBlock {
		public final String typeBlock;
		public final String pathBlock;

		FstabBlock(String typeBlock, String pathBlock) {
			this.typeBlock = typeBlock;
			this.pathBlock = pathBlock;
		}
	}

	/**
	 * One /proc/mounts line: typeBlock is the device field, pathBlock the mount dir; value
	 * equality lets loadMountDirs drop duplicate lines.
	 */
	public static class MountsBlock {
		public final String typeBlock;
		public final String pathBlock;

		MountsBlock(String typeBlock, String pathBlock) {
			this.typeBlock = typeBlock;
			this.pathBlock = pathBlock;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof MountsBlock && typeBlock.equals(((MountsBlock) o).typeBlock)
					&& pathBlock.equals(((MountsBlock) o).pathBlock);
		}

		@Override
		public int hashCode() {
			return typeBlock.hashCode() * 31 + pathBlock.hashCode();
		}
	}

	/**
	 * Static and shared by all callers; rewritten on every preprocess, null meaning not found or
	 * not existing.
	 */
	private static String mInternalStorageRoot;
	private static String mExternalStorageRoot;

	public static File getInternalStorageRoot() {
		preprocess();
		if (mInternalStorageRoot != null) {
			return new File(mInternalStorageRoot);
		}

		return null;
	}

	public static File getExternalStorageRoot() {
		preprocess();
		if (mExternalStorageRoot != null) {
			return new File(mExternalStorageRoot);
		}

		return null;
	}

	private static void preprocess() {
		// Cleared first so a root found by an earlier call cannot survive into this one.
		mInternalStorageRoot = null;
		mExternalStorageRoot = null;

		ArrayList<MountsBlock> listMounts = loadMountDirs();
		ArrayList<FstabBlock> listFstab = loadFstabBlocks();
		ArrayList<String> listValidMount = buildValidMountDirs(listMounts,
				listFstab);

		findStorageRoot(listValidMount, listFstab);
		if (mInternalStorageRoot != null) {
			File file = new File(mInternalStorageRoot);
			if (!file.exists()) {
				mInternalStorageRoot = null;
				Log.e(TAG, "Internal storage root is not exist");
			}
		}
		if (mExternalStorageRoot != null) {
			File file = new File(mExternalStorageRoot);
			if (!file.exists()) {
				mExternalStorageRoot = null;
				Log.e(TAG, "External Storage root is not exist");
			}

		} else {
			// Fallback when no external root was found: the last writable vold mount wins,
			// provided it is not the internal root and its lowercased path has neither "secure"
			// nor "asec". With internal "/mnt/sdcard" and vold mounts "/mnt/sdcard",
			// "/mnt/secure/asec" and "/mnt/extSdCard", the result is "/mnt/extSdCard".
			if (listMounts.size() > 0) {
				Log.i(TAG, "additional check : dev/block/vold type");
				ArrayList<MountsBlock> listMountsVoldType = getVoldBlocksInMountsDirs(listMounts);
				for (MountsBlock item : listMountsVoldType) {
					if (!item.pathBlock.equals(mInternalStorageRoot)) {

						String pathBlock = item.pathBlock.toLowerCase(Locale
								.getDefault());
						if (!(pathBlock.contains("secure") || pathBlock
								.contains("asec"))) {
							mExternalStorageRoot = item.pathBlock;

							File file = new File(mExternalStorageRoot);
							if (!file.exists()) {
								mExternalStorageRoot = null;
								Log.e(TAG, "External Storage root is not exist");
							}
						}
					}
				}
			}
		}
	}

	/*
	 * /proc/mounts의 파일시스템 마운트 리스트를 읽는다.
	 */
	private static ArrayList<MountsBlock> loadMountDirs() {
		ArrayList<MountsBlock> listMounts = new ArrayList<MountsBlock>();
		Scanner scan = null;
		try {
			scan = new Scanner(new File("/proc/mounts"));
			while (scan.hasNext()) {
				String line = scan.nextLine();

				// Only the device and mount-dir fields are used. A line with fewer than two tokens
				// throws IndexOutOfBoundsException; it is caught outside the loop, so reading
				// stops and the lines already read are kept.
				String[] tokens = line.split(" ");
				String fileSystem = tokens[0];
				String mountDir = tokens[1];

				MountsBlock item = new MountsBlock(fileSystem, mountDir);
				if (!listMounts.contains(item)) {
					listMounts.add(item);
				}

				Log.i(TAG, "read mounts: " + item.typeBlock + ", "
						+ item.pathBlock);
			}
		} catch (FileNotFoundException e) {
		} catch (IndexOutOfBoundsException e) {
		} finally {
			if (scan != null) {
				scan.close();
			}
		}

		// If the platform external storage path is mounted but is not listed, a synthetic vold
		// entry is added so later steps still see it.
		boolean isExternalStorageFound = false;
		final String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		for (MountsBlock item : listMounts) {
			if (item.pathBlock.equals(sdCardPath)) {
				isExternalStorageFound = true;
				break;
			}
		}

		if (!isExternalStorageFound
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
			listMounts.add(new MountsBlock("/dev/block/vold", sdCardPath));
		}

		listMounts.trimToSize();

		return listMounts;
	}

	/*
	 * Android vold Framework 설정 파일에서 마운트 포인트를 확인해서 파싱한다.
	 */
	private static ArrayList<FstabBlock> loadFstabBlocks() {
		ArrayList<FstabBlock> listFstab = new ArrayList<FstabBlock>();
		final String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// The platform external path is always the first entry with label "sdcard", so the list
		// holds at least one entry even without vold.fstab.
		listFstab.add(new FstabBlock("sdcard", sdCardPath));

		Scanner scan = null;
		try {
			scan = new Scanner(new File("/system/etc/vold.fstab"));
			while (scan.hasNext()) {
				String line = scan.nextLine();
				// A dev_mount line reads "dev_mount <label> <mount point> ..."; entries matching
				// the sdcard path are skipped because the entry added above already covers that
				// path.
				if (line.startsWith("dev_mount")) {
					String[] tokens = line.split(" ");
					final String type = tokens[1];
					final String mount = tokens[2];
					if (!mount.equals(sdCardPath)) {
						listFstab.add(new FstabBlock(type, mount));
					}
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IndexOutOfBoundsException e) {
		} finally {
			if (scan != null) {
				scan.close();
			}
		}
		listFstab.trimToSize();

		return listFstab;
	}

	/**
	 * Returns each raw /proc/mounts line. The platform external path is added as its own entry
	 * when the path is mounted and no line equals it exactly.
	 */
	public static ArrayList<String> loadAllMountDirs() {
		ArrayList<String> listMounts = new ArrayList<String>();
		Scanner scan = null;
		try {
			scan = new Scanner(new File("/proc/mounts"));
			while (scan.hasNext()) {
				String line = scan.nextLine();
				listMounts.add(line);
			}
		} catch (FileNotFoundException e) {
		} catch (IndexOutOfBoundsException e) {
		} finally {
			if (scan != null) {
				scan.close();
			}
		}

		boolean isExternalStorageFound = false;
		final String sdCardPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		for (String item : listMounts) {
			if (item.equals(sdCardPath)) {
				isExternalStorageFound = true;
				break;
			}
		}

		if (!isExternalStorageFound
				&& Environment.MEDIA_MOUNTED.equals(Environment
						.getExternalStorageState())) {
			listMounts.add(sdCardPath);
		}

		listMounts.trimToSize();

		return listMounts;
	}

	/**
	 * Returns every raw vold.fstab line, comments included; the list is empty when the file is
	 * missing.
	 */
	public static ArrayList<String> loadAllFstabBlocks() {
		ArrayList<String> listFstab = new ArrayList<String>();

		Scanner scan = null;
		try {
			scan = new Scanner(new File("/system/etc/vold.fstab"));
			while (scan.hasNext()) {
				String line = scan.nextLine();
				listFstab.add(line);
			}
		} catch (FileNotFoundException e) {
		} catch (IndexOutOfBoundsException e) {
		} finally {
			if (scan != null) {
				scan.close();
			}
		}
		listFstab.trimToSize();

		return listFstab;
	}

	/**
	 * Keeps the mount dirs that appear in fstab and are existing writable directories; a dir
	 * mounted from two devices appears twice, which the later contains checks tolerate.
	 */
	private static ArrayList<String> buildValidMountDirs(
			ArrayList<MountsBlock> listMounts, ArrayList<FstabBlock> listFstab) {

		ArrayList<String> listValid = new ArrayList<String>();
		for (MountsBlock mountItem : listMounts) {
			for (FstabBlock fstabItem : listFstab) {
				if (fstabItem.pathBlock.equals(mountItem.pathBlock)) {
					File file = new File(mountItem.pathBlock);
					if (!file.exists() || !file.isDirectory()
							|| !file.canWrite()) {
						continue;
					}
					listValid.add(mountItem.pathBlock);
				}
			}
		}

		listValid.trimToSize();

		return listValid;
	}

	/**
	 * Keeps existing writable mount dirs whose device starts with /dev/block/vold; this feeds only
	 * the fallback in preprocess.
	 */
	private static ArrayList<MountsBlock> getVoldBlocksInMountsDirs(
			ArrayList<MountsBlock> listMounts) {

		ArrayList<MountsBlock> listVoldBlocks = new ArrayList<MountsBlock>(0);
		for (MountsBlock mountItem : listMounts) {
			File file = new File(mountItem.pathBlock);
			if (!file.exists() || !file.isDirectory() || !file.canWrite()) {
				continue;
			}

			if (mountItem.typeBlock.startsWith("/dev/block/vold")) {
				listVoldBlocks.add(mountItem);
			}
		}

		listVoldBlocks.trimToSize();

		return listVoldBlocks;
	}

	@SuppressLint("NewApi")
	private static void findStorageRoot(ArrayList<String> listValidMount,
			ArrayList<FstabBlock> listFstab) {

		// 1. find external storage path and check whether it is exist in valid
		// mount list
		// if it is not in valid mount list, it is fail safe
		// 2. handle normal case
		// if it is in valid mount list, then it can be an internal storage or
		// an external storage.
		// devices which has an internal storage but has no external storage
		// should have one block device.

		final int fstabCount = listFstab.size();
		if (fstabCount <= 0) {
			return;
		}

		// Only the sdcard entry exists. Before 2.3 it is external. On 2.3 it is external when
		// removable, else internal. From 3.0 it is external only when removable and not emulated.
		if (fstabCount == 1) {

			final String pathBlock = listFstab.get(0).pathBlock;
			if (!listValidMount.contains(pathBlock)) {
				return;
			}

			final String sdCardPath = Environment
					.getExternalStorageDirectory().getAbsolutePath();
			if (sdCardPath.equals(pathBlock)) {

				if (!SdkUtils.isGingerBreadSupported()) {
					// 2.2 or earlier
					mExternalStorageRoot = pathBlock;
				} else if (!SdkUtils.isHoneyCombSupported()) {
					// 2.3
					if (Environment.isExternalStorageRemovable()) {
						mExternalStorageRoot = pathBlock;
					} else {
						mInternalStorageRoot = pathBlock;
					}

				} else {
					// 3.0

					// API for detecting internal memory
					if (Environment.isExternalStorageRemovable()
							&& !Environment.isExternalStorageEmulated()) {
						mExternalStorageRoot = pathBlock;
					} else {
						mInternalStorageRoot = pathBlock;
					}
				}
			}
		} else {

			final String sdCardPath = Environment
					.getExternalStorageDirectory().getAbsolutePath();

			ArrayList<String> listMountedFstab = new ArrayList<String>();
			ArrayList<String> listUnmountedSdcardBlock = new ArrayList<String>();

			// Fstab entries that failed validation are otherwise ignored; only the mounted ones
			// take part in classification.
			for (FstabBlock fstabItem : listFstab) {
				String fstabPath = fstabItem.pathBlock;

				if (!listValidMount.contains(fstabPath)) {

					if (fstabItem.typeBlock.startsWith("sdcard")) {
						listUnmountedSdcardBlock.add(fstabPath);
					}

				} else {
					listMountedFstab.add(fstabPath);
				}
			}

			int mountedCount = listMountedFstab.size();
			if (mountedCount <= 0) {
				return;
			}

			// With one mounted entry, it becomes internal only if it is the platform external
			// path; otherwise neither root is set here, and preprocess may still find an external
			// one.
			if (mountedCount == 1) {
				if (listMountedFstab.get(0).equals(sdCardPath)) {
					mInternalStorageRoot = listMountedFstab.get(0);
				}
			} else {

				// For fstab ["/mnt/sdcard", "/mnt/extSdCard"], both mounted, internal is
				// "/mnt/sdcard" and external is the first other path, "/mnt/extSdCard". Without
				// the platform path, the first mounted entry is external and internal stays null.
				if (listMountedFstab.contains(sdCardPath)) {
					mInternalStorageRoot = sdCardPath;

					for (String path : listMountedFstab) {
						if (path.equals(sdCardPath))
							continue;

						mExternalStorageRoot = path;
						break;
					}
				} else {
					if (listMountedFstab.size() > 0) {
						mExternalStorageRoot = listMountedFstab.get(0);
					}
				}
			}
		}
	}

}
