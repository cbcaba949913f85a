/*
 * Keeps a recording workspace within a storage budget by deleting old video files together with
 * their metadata siblings. setConfig must run first, since it sets the normal and event
 * directories, a logical size cap and two free-space thresholds: the full minimum for urgent
 * checks and three fifths of it for routine ones. checkAndEnsureFreeSpace and verifyFreeSpace
 * first estimate whether deleting erasable files could reach their threshold. If it could, they
 * run the staged deletion in the private verifyFreeSpace; otherwise they report the shortfall.
 * Listener callbacks are posted through mHandler rather than called inline.
 */
package com.torvivio.lib.blackbox.storage;

import android.os.Handler;
import android.os.Message;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.util.FileUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class StorageManager {

	final static String TAG = "store-mgr";

	public final static long SIZE_KB = 1024;
	public final static long SIZE_MB = 1024 * 1024;
	public final static long SIZE_GB = 1024 * 1024 * 1024;

	private final static long HOLDING_TIME = 24 * 3600 * 1000L; // 1d
	/**
	 * Number of newest normal files that the count-based stage of routine deletion and
	 * getErasableSize leave in place; only the urgent pass deletes past it.
	 */
	private final static int MIN_NORMAL_FILE_COUNT = 2;

	private final static int MSG_MAX_STORAGE_SIZE_REACHED = 1;
	private final static int MSG_NORMAL_FILE_DELETED = 2;
	@SuppressWarnings("unused")
	private final static int MSG_EVENT_FILE_DELETED = 3;
	@SuppressWarnings("unused")
	private final static int MSG_STORAGE_INFO = 4;

	/**
	 * Callbacks are invoked from mHandler, on the looper of the thread that built this manager.
	 */
	public interface StorageInfoListener {
		void onStorageUsageInfo(long usedSpace, long freeSpace);

		void onMaxStorageSizeReached();

		void onMinStorageSizeReached();

		void onNormalFileDeleted();
	}

	private final StorageInfoListener mListener;

	private File mWorkspaceDir, mNormalDir, mEventDir;
	/**
	 * Urgent threshold, routine threshold and logical cap, all in bytes and all set by setConfig.
	 */
	private long mUgentFreeSpace, mMinFreeStorageSize, mMaxUsableStorageSize;
	private String mVideoFileExt, mMetadataFileExt;
	private boolean mIsEventFileDelete;

	public StorageManager(StorageInfoListener listener) {
		mListener = listener;
	}

	public void setConfig(BlackboxConfig configs, long storageMinFreeSpace) {
		// The workspace is the parent of the normal root, and its whole size counts as used space,
		// so anything else stored in it also shrinks the budget.
		mWorkspaceDir = configs.normalRootDir.getParentFile();
		FileUtil.isValideDir(mWorkspaceDir);
		mNormalDir = configs.normalRootDir;
		mEventDir = configs.eventRootDir;
		mMaxUsableStorageSize = configs.maxStorageSize;
		mVideoFileExt = configs.videoFileExtenstion;
		mMetadataFileExt = configs.metadataFileExtenstion;
		mIsEventFileDelete = configs.isEventFileDelete;

		mUgentFreeSpace = storageMinFreeSpace;
		// Divides before multiplying, so whole fifths are taken first: 1000 bytes gives 600, and
		// 1004 bytes also gives 200 times 3, which is 600.
		mMinFreeStorageSize = (storageMinFreeSpace / 5) * 3;

		// Long.MAX_VALUE is replaced by the workspace volume's total space, so the logical free
		// space stays a real figure.
		if (mMaxUsableStorageSize == Long.MAX_VALUE) {
			mMaxUsableStorageSize = FileUtil.getTotalSpace(mWorkspaceDir);
		}

		Log.i(TAG, "setConfig@" + mMaxUsableStorageSize / SIZE_MB + " / "
				+ mUgentFreeSpace / SIZE_MB + " / " + mMinFreeStorageSize
				/ SIZE_MB);
	}

	/**
	 * Checks against the full urgent threshold and returns true at once when free space already
	 * meets it. The estimate counts the whole normal directory, plus events older than the holding
	 * time if event deletion is on. If that could cover the gap, the urgent pass runs and the
	 * result is whether it actually got there. Otherwise nothing is deleted, the sizes are logged
	 * and the listener is told the maximum was reached.
	 */
	public boolean checkAndEnsureFreeSpace() {
		long freeSpace = getFreeSpace();
		if (freeSpace < mUgentFreeSpace) {
			Log.i(TAG,
					"check&ensure@" + Long.toString(freeSpace) + " / "
							+ Long.toString(mUgentFreeSpace));

			// Example: 200 MB free with a 500 MB threshold and 400 MB erasable gives 600 MB, so
			// deletion is tried.
			if ((freeSpace + getUrgentErasableSize()) >= mUgentFreeSpace) {
				if (verifyFreeSpace(true) >= mUgentFreeSpace) {
					return true;
				} else {
					return false;
				}
			} else {
				StringBuilder debugInfo = new StringBuilder();
				debugInfo.append(freeSpace + " + " + getUrgentErasableSize()
						+ " << " + mUgentFreeSpace);
				debugInfo.append("\n\ttotal: " + getUsedSize());
				debugInfo
						.append("\n\tnormal: " + FileUtil.getDirectorySize(mNormalDir));
				debugInfo.append("\n\tevent: " + FileUtil.getDirectorySize(mEventDir));

				if (mIsEventFileDelete) {
					long standardTime = System.currentTimeMillis() - HOLDING_TIME;
					debugInfo.append("\n\terasable@event: "
							+ getErasableSizeByTime(getEventVideoFiles(),
									standardTime));
				}

				Log.w(TAG, "check&ensure@" + debugInfo.toString());
				mHandler.sendEmptyMessage(MSG_MAX_STORAGE_SIZE_REACHED);
				return false;
			}
		}

		return true;
	}

	/**
	 * Routine check against three fifths of the minimum; the erasable estimate here excludes the
	 * MIN_NORMAL_FILE_COUNT newest normal files, because the non-urgent pass keeps them.
	 */
	public boolean verifyFreeSpace() {
		if (isAvailableFreeSpace()) {
			return true;
		} else {
			if (isAvailableSpace()) {
				if (verifyFreeSpace(false) >= mMinFreeStorageSize) {
					return true;
				} else {
					return false;
				}
			} else {
				StringBuilder debugInfo = new StringBuilder();
				debugInfo.append(getFreeSpace() + " + " + getErasableSize()
						+ " << " + mMinFreeStorageSize);
				debugInfo.append("\n\ttotal: " + getUsedSize());
				debugInfo
						.append("\n\tnormal: " + FileUtil.getDirectorySize(mNormalDir));
				debugInfo.append("\n\tevent: " + FileUtil.getDirectorySize(mEventDir));

				if (mIsEventFileDelete) {
					long standardTime = System.currentTimeMillis() - HOLDING_TIME;
					debugInfo.append("\n\terasable@event: "
							+ getErasableSizeByTime(getEventVideoFiles(),
									standardTime));
				}

				Log.w(TAG, "verify@" + debugInfo.toString());
				mHandler.sendEmptyMessage(MSG_MAX_STORAGE_SIZE_REACHED);
				return false;
			}
		}
	}

	/**
	 * Deletes in stages until the running total reaches the chosen threshold. First go normal
	 * files older than the holding time, then old events if allowed, then normal files in name
	 * order except the last two. In urgent mode every remaining normal file follows. The total is
	 * the starting free space plus the bytes each delete reports, not a fresh measurement. It is
	 * returned even when short, so callers compare it themselves.
	 */
	private long verifyFreeSpace(boolean ugent) {
		long freeSpace = getFreeSpace();
		long standardFreeSpace = ugent ? mUgentFreeSpace : mMinFreeStorageSize;

		long standardTime = System.currentTimeMillis() - HOLDING_TIME;

		// delete normal files (holding time)
		for (File file : getNormalVideoFiles()) {
			if (isErasableFile(file, standardTime)) {
				freeSpace += deleteVideoFiles(file);
				// One message is sent per deleted normal file, so the listener hears of each one;
				// event deletions send none.
				mHandler.sendEmptyMessage(MSG_NORMAL_FILE_DELETED);
				if (freeSpace >= standardFreeSpace) {
					return freeSpace;
				}
			}
		}

		// delete events (holding time)
		if (mIsEventFileDelete) {
			for (File file : getEventVideoFiles()) {
				if (isErasableFile(file, standardTime)) {
					freeSpace += deleteVideoFiles(file);
					if (freeSpace >= standardFreeSpace) {
						return freeSpace;
					}
				}
			}
		}

		// delete normal files
		File[] normals = getNormalVideoFiles().toArray(new File[0]);
		// The listing is read again after the earlier stages, so files they removed are not
		// counted twice; 5 remaining files give a loop of 3, which keeps the last two in name
		// order.
		if (normals.length > MIN_NORMAL_FILE_COUNT) {
			int loop = normals.length - MIN_NORMAL_FILE_COUNT;
			for (int i = 0; i < loop; i++) {
				freeSpace += deleteVideoFiles(normals[i]);
				mHandler.sendEmptyMessage(MSG_NORMAL_FILE_DELETED);
				if (freeSpace >= standardFreeSpace) {
					Log.d(TAG,
							"verify@remain#"
									+ Integer.toString(getNormalVideoFiles()
											.size()));
					return freeSpace;
				}
			}
		}

		// delete all remaining normal files
		if (ugent) {
			// Urgent only: another fresh listing, which may now remove the files the previous
			// stage kept.
			for (File file : getNormalVideoFiles()) {
				freeSpace += deleteVideoFiles(file);
				mHandler.sendEmptyMessage(MSG_NORMAL_FILE_DELETED);
				if (freeSpace >= standardFreeSpace) {
					return freeSpace;
				}
			}
		}

		return freeSpace;
	}

	private boolean isAvailableFreeSpace() {
		return (getFreeSpace() >= mMinFreeStorageSize);
	}

	private boolean isAvailableSpace() {
		return ((getFreeSpace() + getErasableSize()) >= mMinFreeStorageSize);
	}

	private long getFreeSpace() {
		// The smaller of cap minus used and physical free wins: a 10 GB cap with 9 GB used and 3
		// GB physically free gives 1 GB. If used exceeds the cap this goes negative, which every
		// threshold test treats as short.
		long logicalSpace = mMaxUsableStorageSize - getUsedSize();
		long physicalSpace = FileUtil.getFreeSpace(mWorkspaceDir);
		return (logicalSpace < physicalSpace) ? logicalSpace : physicalSpace;
	}

	private long getUsedSize() {
		return FileUtil.getDirectorySize(mWorkspaceDir);
	}

	private long getUrgentErasableSize() {
		// Counts the whole normal directory, matching the urgent pass that may delete every normal
		// file.
		long erasableSize = FileUtil.getDirectorySize(mNormalDir);
		if (mIsEventFileDelete) {
			long standardTime = System.currentTimeMillis() - HOLDING_TIME;
			erasableSize += getErasableSizeByTime(getEventVideoFiles(), standardTime);
		}

		return erasableSize;
	}

	private long getErasableSize() {
		long erasableSize = getErasableSizeByCount(getNormalVideoFiles(),
				MIN_NORMAL_FILE_COUNT);
		if (mIsEventFileDelete) {
			long standardTime = System.currentTimeMillis() - HOLDING_TIME;
			erasableSize += getErasableSizeByTime(getEventVideoFiles(), standardTime);
		}

		return erasableSize;
	}

	private long getErasableSizeByCount(ArrayList<File> files,
			int remainingCount) {
		long erasableSize = 0;
		File[] toErase = files.toArray(new File[0]);
		// Sums all but the last remainingCount entries: 5 files with 2 kept sums the first 3, and
		// 2 or fewer sums nothing.
		if (toErase.length > remainingCount) {
			int loop = toErase.length - remainingCount;
			for (int i = 0; i < loop; i++) {
				erasableSize += getVideoFilesSize(toErase[i]);
			}
		}

		return erasableSize;
	}
	
	private long getErasableSizeByTime(ArrayList<File> files, long standardTime) {
		long erasableSize = 0;
		// Counts each file stamped before standardTime, together with its metadata.
		for (File file : files) {
			if (isErasableFile(file, standardTime)) {
				erasableSize += getVideoFilesSize(file);
			}
		}

		return erasableSize;
	}

	/**
	 * The name must start with a yyyyMMddHHmmss stamp read in the default time zone. Text after
	 * the stamp, such as the extension, is ignored by parse. A name that does not parse is logged
	 * and never counted as erasable. The prefix (the leading non-digits, N- or E-) is skipped.
	 */
	private boolean isErasableFile(File file, long standardTime) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss",
				Locale.getDefault());
		try {
			Date fileDate = format.parse(file.getName().replaceFirst("^\\D+", ""));
			// The cutoff is now minus HOLDING_TIME, so a file stamped 25 hours ago is erasable and
			// one stamped 23 hours ago is kept.
			if (fileDate.getTime() < standardTime) {
				Log.d(TAG,
						"ErasableFile@"
								+ file.getAbsolutePath()
								+ "#"
								+ DateFormat
										.getDateTimeInstance()
										.format(new Date(fileDate
												.getTime())));
				return true;
			}
		} catch (ParseException e) {
			Log.e(TAG,
					"ErasableFile@" + file.getAbsolutePath()
							+ "\tnot caroo file format !!!", e);
		}

		return false;
	}

	/**
	 * Sizes are read before deleting, because a deleted file reports length 0. The metadata file
	 * is the same name with the video extension swapped for the metadata one. A file that cannot be
	 * deleted counts for nothing.
	 */
	private long deleteVideoFiles(File file) {
		long deletedSize = 0;
		File metaFile = FileUtil.exchangeExtension(file, mVideoFileExt,
				mMetadataFileExt);
		if (metaFile.exists()) {
			long size = metaFile.length();
			if (deleteFile(metaFile)) {
				deletedSize = size;
			}
		}

		long size = file.length();
		if (deleteFile(file)) {
			deletedSize += size;
		}

		return deletedSize;
	}

	/**
	 * Adds the metadata sibling's length; File.length gives 0 for a missing file, so a video
	 * without metadata counts only itself.
	 */
	private long getVideoFilesSize(File file) {
		long usage = file.length();
		final File metaFile = getMetaFile(file);
		if (metaFile != null) {
			usage += metaFile.length();
		}

		return usage;
	}

	private File getMetaFile(File file) {
		File metaFile = FileUtil.exchangeExtension(file, mVideoFileExt,
				mMetadataFileExt);
		return file.exists() ? metaFile : null;
	}

	@SuppressWarnings("unused")
	private long getFilesLength(ArrayList<File> files) {
		long usage = 0L;
		for (File file : files) {
			usage += file.length();
		}
		return usage;
	}

	/**
	 * Lists the normal directory, keeping directories and files with the video extension, sorted
	 * by name. When names share a prefix and start with the stamp, name order is oldest first,
	 * which the count-based deletion stage and estimate rely on.
	 */
	private ArrayList<File> getNormalVideoFiles() {
		ArrayList<File> result = FileUtil.dir(mNormalDir, new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory() || file.getName().endsWith(mVideoFileExt)) {
					return true;
				} else {
					return false;
				}
			}
		}, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		}, true, true);

		return result;
	}

	/**
	 * Same listing and name order as getNormalVideoFiles, for the event directory.
	 */
	private ArrayList<File> getEventVideoFiles() {
		ArrayList<File> result = FileUtil.dir(mEventDir, new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory() || file.getName().endsWith(mVideoFileExt)) {
					return true;
				} else {
					return false;
				}
			}
		}, new Comparator<File>() {
			@Override
			public int compare(File lhs, File rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		}, true, true);

		return result;
	}

	/**
	 * When this empties the parent directory, the directory is removed as well. Returns whether the
	 * file was deleted.
	 */
	private boolean deleteFile(File file) {
		File parent = file.getParentFile();
		// A failed delete is logged and returned as false, but the empty-parent check below still
		// runs.
		boolean result = file.delete();
		if (!result) {
			Log.e(TAG, "File delete failed: " + file.getAbsolutePath());
		}

		if (parent.listFiles().length <= 0) {
			parent.delete();
		}

		Log.d(TAG, file.getName() + " is deleted...");
		return result;
	}

	private void notifyMaxStorageSizeReached() {
		mListener.onMaxStorageSizeReached();
	}

	private void notifyNormalFileDeleted() {
		mListener.onNormalFileDeleted();
	}

	/**
	 * Built with the Looper of the constructing thread, as the Handler(Callback) constructor
	 * requires, so that thread must have one. Messages are queued, so when deletion runs on that
	 * same thread the callbacks arrive after the current check returns.
	 */
	private final Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_MAX_STORAGE_SIZE_REACHED:
				notifyMaxStorageSizeReached();
				break;

			case MSG_NORMAL_FILE_DELETED:
				notifyNormalFileDeleted();
				break;
			}

			// Returning false also lets Handler.handleMessage run, which does nothing for a plain
			// Handler.
			return false;
		}
	});
}
