/*
 * Holds every recording setting as public mutable fields, each starting at a default, mostly drawn
 * from BlackboxConst. A caller adjusts the fields directly. set copies all of them from another
 * instance, and clone builds a fresh instance and runs set on it, so a copy made either way
 * carries over every field. toString prints a readable subset for logging.
 */
package com.torvivio.lib.blackbox;

import android.os.Environment;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxQuality;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxRecordType;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxSensorLevel;

import java.io.File;

public class BlackboxConfig implements Cloneable {
	
	/**
	 * Defaults to 640 by 480. set and clone pass this same VideoResolution object along rather
	 * than a new one, so a change made through one config's reference shows in the other.
	 */
	public BlackboxProfileInstance.VideoResolution resolution = 
			new BlackboxProfileInstance.VideoResolution(640, 480, false);
	public BlackboxQuality quality = BlackboxQuality.FINE;
	public int videoOrientation = 0;
	public byte[] videoDecodingInfo = null;
	public boolean colorCorrection = false;
	public boolean hasAudio = false;
	public boolean isEventFileDelete = false;
	public BlackboxSensorLevel sensorLevel = BlackboxSensorLevel.OFF;
	
	public long maxStorageSize = Long.MAX_VALUE;

	/**
	 * Both are SimpleDateFormat patterns. BlackboxContentsHelper uses the first to name a normal
	 * file's date subdirectory and the second to build each video file name after the prefix.
	 */
	public String dirNameFormat = "yyyy-MM-dd"; // year-month-day
	public String fileNameFormat = "yyyyMMddHHmmss"; // year-month-day-hour-minute-second
	
	/**
	 * Resolved when each instance is constructed, as "blackbox/normal" and "blackbox/event" under
	 * the external storage root; their parent "blackbox" is the storage manager's workspace.
	 */
	public File normalRootDir = new File(getDefaultDir(), "normal");
	public String normalFilePrefix = "N-"; // Normal file prefix
	public File eventRootDir = new File(getDefaultDir(), "event");
	public String eventFilePrefix = "E-"; // Event file prefix
	public String videoFileExtenstion = BlackboxConst.VIDEO_FILE_EXTENSTION; // Video file suffix
	public String metadataFileExtenstion = BlackboxConst.METADATA_FILE_EXTENSTION;
	
	public int normalDuration = BlackboxConst.DURATION_NORMAL_FILE; // 180sec (ms)
	/**
	 * 80000 ms, i.e. 80 seconds.
	 */
	public int eventDuration = BlackboxConst.DURATION_EVENT_FILE; // 60 + 20 sec (ms)
	public int preBufferDuration = BlackboxConst.DURATION_PREV_BUFFER; // 60sec (ms)
	
	public boolean enableLog = false; // Log output
	public String logFilePath = null;
	public BlackboxRecordType recordType = BlackboxRecordType.RECORD_NORMAL_EVENT;
	public String externalFilesDirPath;
	public boolean isVideoStabilizationEnabled;

	/**
	 * Copies every field from config into this instance. References such as resolution and the
	 * root directories are shared, while videoDecodingInfo gets its own array. When config has no
	 * decoding info, this instance keeps whatever array it already held instead of being cleared.
	 */
	public void set(BlackboxConfig config) {
		this.resolution = config.resolution;
		this.quality = config.quality;
		if (config.videoDecodingInfo != null) {
			this.videoDecodingInfo  = new byte[config.videoDecodingInfo.length];
			this.videoDecodingInfo = config.videoDecodingInfo.clone();
		}
		this.videoOrientation = config.videoOrientation;
		this.colorCorrection = config.colorCorrection;
		this.hasAudio = config.hasAudio;
		this.sensorLevel = config.sensorLevel;
		this.maxStorageSize = config.maxStorageSize;
		
		this.dirNameFormat = config.dirNameFormat;
		this.fileNameFormat = config.fileNameFormat;
		
		this.normalRootDir = config.normalRootDir;
		this.normalFilePrefix = config.normalFilePrefix;
		this.eventRootDir = config.eventRootDir;
		this.eventFilePrefix = config.eventFilePrefix;
		this.videoFileExtenstion = config.videoFileExtenstion;
		this.metadataFileExtenstion = config.metadataFileExtenstion;
		
		this.normalDuration = config.normalDuration;
		this.eventDuration = config.eventDuration;
		this.preBufferDuration = config.preBufferDuration;
		
		this.enableLog = config.enableLog;
		this.logFilePath = config.logFilePath;
		this.recordType = config.recordType;
		this.isEventFileDelete = config.isEventFileDelete;
		this.externalFilesDirPath = config.externalFilesDirPath;
		this.isVideoStabilizationEnabled = config.isVideoStabilizationEnabled;
	}
	
	/**
	 * Called from the field initializers, so it runs twice for each new instance and queries
	 * external storage each time. With a storage root of /sdcard the result is /sdcard/blackbox.
	 */
	private File getDefaultDir() {
		String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		return new File(rootPath, "blackbox");
	}
	
	@Override
	protected  BlackboxConfig clone() {
		BlackboxConfig config = new BlackboxConfig();
		config.set(this);
		
		return config;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("blackbox config :");
		sb.append("\n\tresolution = " + resolution.toString());
		sb.append("\n\tquality = " + quality.toString());
		sb.append("\n\torientation = " + videoOrientation);
		sb.append("\n\tcorrection = " + colorCorrection);
		sb.append("\n\thas audio = " + hasAudio);
		sb.append("\n\tsensor  = " + sensorLevel.toString());
		sb.append("\n\tmax storage size = " + maxStorageSize);
		
		sb.append("\n\tnormal dir = " + normalRootDir);
		sb.append("\n\tnormal file duration = " + normalDuration);
		sb.append("\n\tevent dir = " + eventRootDir);
		sb.append("\n\tevent file duration = " + eventDuration);

		sb.append("\n\trecord type = " + recordType.toString());
		sb.append("\n\teventfile delete = " + String.valueOf(isEventFileDelete));
		
		return sb.toString();
	}
}
