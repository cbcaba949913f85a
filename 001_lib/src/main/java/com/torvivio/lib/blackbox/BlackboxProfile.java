/*
 * Describes one recording setup: engine, quality tier, preview size and format, encoded frame
 * size, frame rate, bit rate and color format. It converts to and from a semicolon-separated
 * string for storage. The static lookups go to the BlackboxProfileInstance singleton, which must
 * already exist. The three-argument get returns a copy whose bit rate is chosen from the tier and
 * the preferred quality. For 1080p with a positive device rate it is derived from that rate;
 * otherwise it comes from fixed per-tier tables.
 */
package com.torvivio.lib.blackbox;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxQuality;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.camera.CameraBase;
import com.torvivio.lib.media.ColorFormat;

/**
 * Blackbox profile.
 * 
 */
@SuppressWarnings("unused")
public class BlackboxProfile {
	
	static final String TAG = "bb-profile";
	
	/**
	 * Tiers are numbered 1 to 4 in ascending size, and the loops in BlackboxProfileInstance walk
	 * them in that order.
	 */
	public static final int QUALITY_VGA	  = 1;
	public static final int QUALITY_480P  = 2;
	public static final int QUALITY_720P  = 3;
	public static final int QUALITY_1080P = 4;
	
	// video quality
	private static final int VIDEO_QUALITY_FULL_HD_SUPER_FINE = 20000000;
	private static final int VIDEO_QUALITY_FULL_HD_FINE       = 18000000;
	private static final int VIDEO_QUALITY_FULL_HD_NORMAL     = 16000000;

	private static final int VIDEO_QUALITY_HD_SUPER_FINE = 16000000;
	private static final int VIDEO_QUALITY_HD_FINE       = 12000000;
	private static final int VIDEO_QUALITY_HD_NORMAL     = 8000000;

	private static final int VIDEO_QUALITY_SD_SUPER_FINE = 6000000;
	private static final int VIDEO_QUALITY_SD_FINE       = 3000000;
	private static final int VIDEO_QUALITY_SD_NORMAL     = 1000000;

	public BlackboxEngineType engineType;
	public int quality;
  	public boolean isValid = true;
	public int previewWidth;
	public int previewHeight;
	public int previewFormat;
	public int videoFrameWidth;
	public int videoFrameHeight;
	public int videoFrameRate;
	public int videoBitRate;
	public int videoFormat;
	
	/**
	 * The no-argument getInstance throws IllegalStateException unless getInstance(Context) has
	 * already run.
	 */
	public static boolean hasProfile(BlackboxEngineType engineType, int quality) {
		return BlackboxProfileInstance.getInstance().hasProfile(engineType, quality);
	}
	
	public static BlackboxProfile get(BlackboxEngineType engineType, int quality) {
		return BlackboxProfileInstance.getInstance().getProfile(engineType, quality);
	}
	
	/**
	 * The rate is derived on a copy, so the cached instance that get() returns keeps the device
	 * rate for the next call.
	 */
	public static BlackboxProfile get(BlackboxEngineType engineType, int quality, BlackboxQuality preferred) {
		BlackboxProfile p = null;
		p = get(engineType, quality);
		if (p != null) {
			// A flatten and unflatten round trip gives an independent object with the same field
			// values.
			p = new BlackboxProfile(p.flatten());
			p.videoBitRate = getVideoBitrate(p.videoBitRate, quality, preferred);
			Log.i(TAG, "profile >>" + p.flatten());
		}
		return p;
	}
	
	/**
	 * Field order here must match unflatten exactly. The engine is stored by enum ordinal, so
	 * reordering BlackboxEngineType changes what saved strings mean. The trailing ";" is harmless
	 * because split drops trailing empty tokens.
	 */
	public String flatten() {
		return new StringBuilder()
				.append(engineType.ordinal()).append(";")
				.append(quality).append(";")
      			.append(isValid).append(";")
				.append(previewWidth).append(";")
				.append(previewHeight).append(";")
				.append(previewFormat).append(";")
				.append(videoFrameWidth).append(";")
				.append(videoFrameHeight).append(";")
				.append(videoFrameRate).append(";")
				.append(videoBitRate).append(";")
				.append(videoFormat).append(";").toString();
	}
	
	/**
	 * A short string leaves the remaining fields at their defaults, since only
	 * IndexOutOfBoundsException is caught. A non-numeric token still throws NumberFormatException.
	 */
	protected void unflatten(String flattened) {
		String[] tokens = flattened.split(";");
		int index = 0;
		try {
			engineType = BlackboxEngineType.values()[Integer.valueOf(tokens[index++])];
			quality = Integer.valueOf(tokens[index++]);
      		// Boolean.valueOf gives true only for "true", ignoring case, and false for anything
      		// else.
      		isValid = Boolean.valueOf(tokens[index++]);
			previewWidth = Integer.valueOf(tokens[index++]);
			previewHeight = Integer.valueOf(tokens[index++]);
			previewFormat = Integer.valueOf(tokens[index++]);
			videoFrameWidth  = Integer.valueOf(tokens[index++]);
			videoFrameHeight = Integer.valueOf(tokens[index++]);
			videoFrameRate   = Integer.valueOf(tokens[index++]);
			videoBitRate     = Integer.valueOf(tokens[index++]);
			videoFormat      = Integer.valueOf(tokens[index++]);
		} catch (IndexOutOfBoundsException e) {
			// eat this
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("\nengine-type=").append(engineType.toString());
		sb.append("\npreview-size=").append(CameraBase.sizeToString(previewWidth, previewHeight));
		sb.append("\npreview-format=").append(ColorFormat.imageFormatToString(previewFormat));
		sb.append("\nvideo-size=").append(CameraBase.sizeToString(videoFrameWidth, videoFrameHeight));
		sb.append("\nframe-rate=").append(videoFrameRate);
		sb.append("\nbit-rate=").append(videoBitRate);
		sb.append("\nformat=").append(ColorFormat.colorFormatToString(videoFormat));
		
		return sb.toString();
	}
	
	/**
	 * Example: 1080p with a device rate of 17,500,000 and FINE gives 17 Mbps minus 2, which is
	 * 15,000,000. A device rate under 5,000,000 yields -1, so the table value of 18,000,000 is
	 * used instead.
	 */
	private static int getVideoBitrate(int deviceBitRate, int quality, BlackboxQuality preferred) {
		int result = -1;
		if ((QUALITY_1080P == quality)
			&& (deviceBitRate > 0)) {
			result = getVideoBitrate1080P(deviceBitRate, preferred);
			if (result > 0) {
				return result;
			}
		}
		
		return getVideoBitrate(quality, preferred);
	}

	/**
	 * VGA and 480P share the SD table. Any tier outside 1 to 4 returns -1.
	 */
	public static int getVideoBitrate(int quality, BlackboxQuality preferred) {
		int result = -1;
		switch (quality) {
		case QUALITY_VGA:
		case QUALITY_480P:
			result = getSdVideoBitrate(preferred);
			break;
		case QUALITY_720P:
			result = getHdVideoBitrate(preferred);
			break;
		case QUALITY_1080P:
			result = getFullHdVideoBitrate(preferred);
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * The tier is inferred from width alone. Any width other than the four listed gives 0, which
	 * no tier lookup ever matches.
	 */
	private int getQuality(int videoFrameWidth) {
		if (640 == videoFrameWidth) {
			return QUALITY_VGA;
		} else if (720 == videoFrameWidth) {
			return QUALITY_480P;
		} else if (1280 == videoFrameWidth) {
			return QUALITY_720P;
		} else if (1920 == videoFrameWidth) {
			return QUALITY_1080P;
		}

		return 0;
	}

	private static int getSdVideoBitrate(BlackboxQuality preferred) {
		int result = -1;
		switch (preferred) {
		case SUPER_FINE:
			result = VIDEO_QUALITY_SD_SUPER_FINE;
			break;
		case FINE:
			result = VIDEO_QUALITY_SD_FINE;
			break;
		case NORMAL:
			result = VIDEO_QUALITY_SD_NORMAL;
			break;
		}
		return result;
	}

	private static int getHdVideoBitrate(BlackboxQuality preferred) {
		int result = -1;
		switch (preferred) {
		case SUPER_FINE:
			result = VIDEO_QUALITY_HD_SUPER_FINE;
			break;
		case FINE:
			result = VIDEO_QUALITY_HD_FINE;
			break;
		case NORMAL:
			result = VIDEO_QUALITY_HD_NORMAL;
			break;
		}
		return result;
	}

	private static int getFullHdVideoBitrate(BlackboxQuality preferred) {
		int result = -1;
		switch (preferred) {
		case SUPER_FINE:
			result = VIDEO_QUALITY_FULL_HD_SUPER_FINE;
			break;
		case FINE:
			result = VIDEO_QUALITY_FULL_HD_FINE;
			break;
		case NORMAL:
			result = VIDEO_QUALITY_FULL_HD_NORMAL;
			break;
		}
		return result;
	}
	
	/**
	 * Integer division truncates to whole megabits. Example: 20,700,000 becomes 20, and SUPER_FINE
	 * is absent from the switch, so it returns 20,000,000 unchanged.
	 */
	private static int getVideoBitrate1080P(int deviceBitRate, BlackboxQuality preferred) {
		int result = deviceBitRate / 1000000;
		if (result <= 4) {
			return -1;
		}
		switch (preferred) {
		case FINE:
			result -= 2;		// -2 mbps
			break;
		case NORMAL:
			result -= 4;		// -4 mbps
			break;
		}
		
		return result * 1000000;
	}
	
	/**
	 * Used both for the saved list and for the copy in get, so unflatten's tolerance rules apply
	 * here too.
	 */
	protected BlackboxProfile(String flattend) {
		unflatten(flattend);
	}

	/**
	 * No quality is passed in; it is recomputed from videoFrameWidth, so the frame width decides
	 * which tier lookup finds this profile.
	 */
	protected BlackboxProfile(BlackboxEngineType engineType, boolean isValid,
			int previewWidth, 
			int previewHeight,
			int previewFormat,
			int videoFrameWidth,
			int videoFrameHeight,
			int videoFrmaeRate,
			int videoBitRate,
			int videoFormat) {
		this.engineType = engineType;
		this.quality = getQuality(videoFrameWidth);
    	this.isValid = isValid;
		this.previewWidth = previewWidth;
		this.previewHeight = previewHeight;
		this.previewFormat = previewFormat;
		this.videoFrameWidth  = videoFrameWidth;
		this.videoFrameHeight = videoFrameHeight;
		this.videoFrameRate   = videoFrmaeRate;
		this.videoBitRate     = videoBitRate;
		this.videoFormat      = videoFormat;
	}
}
