/*
 * Groups the recording enums with the default durations, file extensions and minimum file count
 * that BlackboxConfig and related code use. The protected constants are reachable only within this
 * package or from subclasses.
 */
package com.torvivio.lib.blackbox;

public class BlackboxConst {
	
	public static enum BlackboxEngineType { 
		MEDIA_RECORDER, 
		MEDIA_RECORDER_SOCKET,
		MEDIA_CODEC 
	}
	
	public static enum BlackboxRecordType { RECORD_NORMAL, RECORD_EVENT, RECORD_NORMAL_EVENT }
	public static enum BlackboxEventType { USER, SENSOR }
	
	/**
	 * The BlackboxConfig defaults: 180000, 80000 and 60000 ms.
	 */
	protected static final int DURATION_NORMAL_FILE = 60 * 3 * 1000; // 180 sec (ms)
	protected static final int DURATION_EVENT_FILE = (60 + 20) * 1000; // 60 + 20 sec (ms) 
	protected static final int DURATION_PREV_BUFFER = 60 * 1000; // 60 sec (ms)
	
	/**
	 * BlackboxContentsHelper appends the video extension to each file name it builds, through the
	 * config field seeded from this constant.
	 */
	protected static final String VIDEO_FILE_EXTENSTION = ".mp4";
	protected static final String METADATA_FILE_EXTENSTION = ".smi";
	
	public static final int MIN_FILE_NUM = 5; // 180 sec * 5 = 15 min
	
	public static enum BlackboxQuality { SUPER_FINE, FINE, NORMAL }
	public static enum BlackboxSensorLevel { OFF, VERY_LOW, LOW, NORMAL, HIGH, VERY_HIGH }
	
}
