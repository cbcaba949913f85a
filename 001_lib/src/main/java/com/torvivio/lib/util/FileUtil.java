package com.torvivio.lib.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Static file helpers for the storage manager and the contents helper.
 */
public class FileUtil {

	/**
	 * Makes the folder when it is missing; true when it then is a folder.
	 */
	public static boolean isValideDir(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.isDirectory();
	}

	/**
	 * Total bytes of the volume that holds the file.
	 */
	public static long getTotalSpace(File file) {
		return file.getTotalSpace();
	}

	/**
	 * Free bytes of the volume that holds the file.
	 */
	public static long getFreeSpace(File file) {
		return file.getFreeSpace();
	}

	/**
	 * Sum of the sizes of the files below the folder; 0 when it is missing.
	 */
	public static long getDirectorySize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? getDirectorySize(f) : f.length();
			}
		}
		return size;
	}

	/**
	 * The same path with the trailing extension from swapped for to (appended when the name does
	 * not end with from).
	 */
	public static File exchangeExtension(File file, String from, String to) {
		String path = file.getPath();
		if (path.endsWith(from)) {
			path = path.substring(0, path.length() - from.length());
		}
		return new File(path + to);
	}

	/**
	 * The files below the folder that the filter accepts, sorted by the comparator. Folders the
	 * filter accepts are descended into when recursive is set, and listed themselves only when
	 * filesOnly is false. Empty when the folder is missing.
	 */
	public static ArrayList<File> dir(File dir, FileFilter filter, Comparator<File> comparator,
			boolean recursive, boolean filesOnly) {
		ArrayList<File> result = new ArrayList<File>();
		collect(dir, filter, recursive, filesOnly, result);
		if (comparator != null) {
			Collections.sort(result, comparator);
		}
		return result;
	}

	private static void collect(File dir, FileFilter filter, boolean recursive, boolean filesOnly,
			ArrayList<File> result) {
		File[] files = dir.listFiles(filter);
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (!filesOnly) {
					result.add(f);
				}
				if (recursive) {
					collect(f, filter, recursive, filesOnly, result);
				}
			} else {
				result.add(f);
			}
		}
	}
}
