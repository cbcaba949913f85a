/*
 * Maps between MediaCodec encoder color formats, camera preview image formats and the library's
 * PixelFormat values, and turns both kinds of code into names for logging. getColorFormat picks an
 * encoder input format from a codec's supported list, getPreviewFormat then picks a camera preview
 * format that fits it, and getPixelFormat with correctPixelFormat describe the byte layout on each
 * side. Every method is static and the only fields are constants, so no state is shared between
 * calls.
 */
package com.torvivio.lib.media;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ColorFormat {

	public static final int ImageFormat_YUV_420_888 = 0x23;
	
	/**
	 * hasColorFormatSurface looks for this code in a codec's list, and getPreviewFormat maps it to
	 * 0.
	 */
	public static final int COLOR_FormatSurface = 0x7F000789;
	public static final int COLOR_FormatYUV420Flexible = 0x7F420888;
	
	
	/**
	 * Each constant carries a fixed int code, 0 to 5 in declaration order, returned by getValue.
	 */
	public enum PixelFormat {
		NV12(0), 
		I420(1), 
		NV21(2), 
		YV12(3), 
		SURFACE(4), 
		YUV_420_888(5);

		private int value;
		
		PixelFormat(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return this.value;
		}
	}
	
	// MediaCodec: Color Format
	public static int getColorFormat(int[] formats) {
		// One pass over formats: a semi-planar code (standard, TI or QCOM) is returned the moment
		// it is met, so array order decides among those three, while the other three codes are
		// only noted. With {19, 21} the result is 21, found at the second element.
		boolean hasYUV420Planar = false;
		boolean hasYUV420PackedPlanar = false;
		boolean hasYUV420PackedSemiPlanar = false;
		
		if (formats != null) {
			for (int format : formats) {
				if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == format || 
						MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == format || 
						MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar == format) {
					return format;
				} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == format) {
					hasYUV420Planar = true;
				} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == format) {
					hasYUV420PackedPlanar = true;
				} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == format) {
					hasYUV420PackedSemiPlanar = true;
				}
			}
		} else {
			return -1;
		}
		
		// With no semi-planar match, Planar beats PackedPlanar beats PackedSemiPlanar whatever
		// their array order: {39, 20, 19} gives 19. A null array, or one holding none of the six
		// codes, gives -1.
		if (hasYUV420Planar) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
		} else if (hasYUV420PackedPlanar) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
		} else if (hasYUV420PackedSemiPlanar) {
			return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
		} else {
			return -1;
		}
	}
	
	// MediaCodec: Color Format.
	public static boolean hasColorFormatSurface(int[] formats) {
		// A null array counts as no surface support.
		if (formats != null) {
			for (int format : formats) {
				if (COLOR_FormatSurface == format) {
					return true;
				}
			}
		}
		
		return false;
	}

    /**
     * Gets the best preview format among those supported by the Camera device.
     * 
     * @param colorFormat the color format of the encoder.
     * @param formats the preview formats of Camera device.
     * @return the preview image format, 0 for surface input, or -1 if the color format is unknown.
     */
	public static int getPreviewFormat(int colorFormat, List<Integer> formats) {	
		// Planar codes 19 and 20 prefer YV12 when the camera lists it; otherwise the case falls
		// through, with no break, into the semi-planar group and gets NV21. So 19 with a preview
		// list lacking YV12 returns NV21.
		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:			// 19
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:	// 20
			if (hasYV12Format(formats)) {
				return ImageFormat.YV12;
			}
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:			// 21
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:	// 39
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:// 2130706688
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:	// 2141391872
			return ImageFormat.NV21;
		case COLOR_FormatSurface:													// 2130708361
			return 0; // SURFACE type
		default:
			return -1;
		}
	}
	
	public static PixelFormat getPixelFormat(int colorFormat) {	
		// Planar encoder formats read as I420 and every semi-planar one as NV12;
		// COLOR_FormatYUV420Flexible and unlisted codes give null, which callers must check.
		switch (colorFormat) {
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
			return PixelFormat.I420;
		
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
		case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
	        return PixelFormat.NV12;
	        
		case COLOR_FormatSurface:
			return PixelFormat.SURFACE;

		default:
			return null;
		}
	}
	
	/**
	 * Corrects the given pixel-format when encoder-color-format to be buffer.(MediaCodec)
	 * 
	 * @param pixelFormat the pixel format to correct.
	 * @return the corrected pixel format, or null if there is none.
	 */
	public static PixelFormat correctPixelFormat(PixelFormat pixelFormat) {
		// Swaps each layout with the one differing only in chroma order: NV12 and NV21 swap the
		// interleaved U/V order, I420 and YV12 swap the U and V planes. SURFACE maps to itself and
		// YUV_420_888 to null. A null argument throws NullPointerException from the enum switch.
		switch (pixelFormat) {
		case NV12:
			return PixelFormat.NV21;
		
		case I420:
			return PixelFormat.YV12;
		
		case NV21:
			return PixelFormat.NV12;
			
		case YV12:
			return PixelFormat.I420;
			
		case SURFACE:
			return PixelFormat.SURFACE;
			
		default:
			return null;
		}
	}
	
	@TargetApi(Build.VERSION_CODES.FROYO)
	public static String imageFormatToString(int format) {
		// YUV_420_888 is matched through the local constant; every code not listed falls to the
		// last branch.
		if (ImageFormat.UNKNOWN == format) {
			return "UNKNOWN";
		} else if (ImageFormat.RGB_565 == format) {
			return "RGB_565";
		} else if (ImageFormat.NV16 == format) {
			return "NV16";
		} else if (ImageFormat.NV21 == format) {
			return "NV21";
		} else if (ImageFormat.YUY2 == format) {
			return "YUY2";
		} else if (ImageFormat.JPEG == format) {
			return "JPEG";
		} else if (ImageFormat.YV12 == format) {
			return "YV12";
		} else if (ImageFormat_YUV_420_888 == format) {
			return "YUV_420_888";
		} else {
			return "UNKOWN";
		}
	}

	public static String colorFormatToString(int format) {
		if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar == format) {
			return "COLOR_FormatYUV420Planar";
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar == format) {
			return "COLOR_FormatYUV420PackedPlanar";
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar == format) {
			return "COLOR_FormatYUV420SemiPlanar";
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar == format) {
			return "COLOR_FormatYUV420PackedSemiPlanar";
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar == format) {
			return "COLOR_TI_FormatYUV420PackedSemiPlanar";
		} else if (MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar == format) {
			return "COLOR_QCOM_FormatYUV420SemiPlanar";
		} else if (COLOR_FormatSurface == format) {
			return "COLOR_FormatSurface";
		} else if (COLOR_FormatYUV420Flexible == format) {
			return "COLOR_FormatYUV420Flexible";
		} else {
			return "UNKOWN";
		}
	}
	
	private static boolean hasYV12Format(List<Integer> formats) {
		// Each element is unboxed for the comparison, so the list must hold no null entries; a
		// null list yields false.
		if (formats != null) {
			for (Integer format : formats) {
				if (ImageFormat.YV12 == format) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	/*
	 * Do not use...
	 */
	private static boolean hasYV12Format() { 
		if (isSupportedVersion(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)) {
			return true;
		}
		
		return false;
	}
	
	private static boolean hasYUV_420_888Format(List<Integer> formats) {
		if (formats != null) {
			for (Integer format : formats) {
				if (ImageFormat_YUV_420_888 == format) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean isSupportedVersion(int version) {
		// True when the running SDK level is at most version: on SDK 19, isSupportedVersion(15)
		// gives false and isSupportedVersion(21) gives true.
		if (Build.VERSION.SDK_INT <= version) {
			return true;
		} else {
			return false;
		}
	}
}
