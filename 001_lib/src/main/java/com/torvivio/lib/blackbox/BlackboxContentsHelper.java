/*
 * Turns a recording start time into the File path for a new normal or event video, using
 * directories, prefixes, extension and name patterns captured from a BlackboxConfig at
 * construction. Normal files go into a date-named subfolder under the normal root and are handed
 * out only when the storage manager reports enough free space. Event files sit directly in the
 * event root. The two SimpleDateFormat instances are shared by every call, so concurrent callers
 * must coordinate.
 */
package com.torvivio.lib.blackbox;

import com.torvivio.lib.blackbox.storage.StorageManager;
import com.torvivio.lib.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BlackboxContentsHelper {
	private final StorageManager mStorageManager;
	private final SimpleDateFormat mDirNameFormat;
	private final SimpleDateFormat mFileNameformat;
	private final String mNormalDir;
	private final String mNormalPrefix;
	private final String mEventDir;
	private final String mEventPrefix;
	private final String mVideoFileExt;
	
	public final int videoWidth;
    public final int videoHeight;
    public final int videoOrientation;
    public final boolean hasAudio;
	
    /**
     * Copies config values once, so later edits to config do not reach this helper. Width and
     * height come from the arguments, not from config.resolution, and an invalid name pattern
     * makes SimpleDateFormat throw IllegalArgumentException here.
     */
    public BlackboxContentsHelper(StorageManager storageManager, BlackboxConfig config,
			int videoWidth, int videoHeight) {
        mStorageManager = storageManager;
        mDirNameFormat = new SimpleDateFormat(config.dirNameFormat, Locale.getDefault());
        mFileNameformat =  new SimpleDateFormat(config.fileNameFormat, Locale.getDefault());

        mNormalDir = config.normalRootDir.getAbsolutePath();
        mNormalPrefix = config.normalFilePrefix;

        mEventDir = config.eventRootDir.getAbsolutePath();
        mEventPrefix = config.eventFilePrefix;

        mVideoFileExt  = config.videoFileExtenstion;

        this.videoOrientation = config.videoOrientation;
        this.hasAudio = config.hasAudio;

        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
	
	// Always returns null
    public File createNormalFile(final Date initDate) {
    	return null;
    }
    
    /**
     * With the defaults and a normal root of R, a date formats as
     * R/yyyy-MM-dd/N-yyyyMMddHHmmss.mp4. Two dates within the same second yield the same path, and
     * the returned File is only a path, not created on disk.
     */
    public File getNewNormalFile(final Date date) {
    	if (mStorageManager.verifyFreeSpace()) {
    		String dirPath = mNormalDir + File.separator + mDirNameFormat.format(date);
    		File dir = new File(dirPath);
    		FileUtil.isValideDir(dir);
    		
    		String filePath = dirPath + File.separator;
    		if (mNormalPrefix != null) {
    			filePath += mNormalPrefix;
    		}
    		filePath += mFileNameformat.format(date) + mVideoFileExt;
    		
    		return new File(filePath);
    	} else {
    		// Reached when verifyFreeSpace returns false, so callers must catch this rather than
    		// expect a null.
    		throw new IllegalStateException("insufficient free space to create normal file");
    	}
	}
    
    public File getNewEventFile(final Date date) {
    	File dir = new File(mEventDir);
    	FileUtil.isValideDir(dir);
    	
    	String filePath = mEventDir + File.separator;
    	// A null prefix is skipped, leaving the name as just the formatted time plus the
    	// extension.
    	if (mEventPrefix != null) {
    		filePath += mEventPrefix;
    	}
    	filePath += mFileNameformat.format(date) + mVideoFileExt;
    	
    	return new File(filePath);
	}
	
	public File newNormalFile(final long initTimeMillis) {
		final Date date = new Date(initTimeMillis);
		return getNewNormalFile(date);
	}
	
	public File newEventFile(final long initTimeMillis) {
		final Date date = new Date(initTimeMillis);
		return getNewEventFile(date);
	}
}
