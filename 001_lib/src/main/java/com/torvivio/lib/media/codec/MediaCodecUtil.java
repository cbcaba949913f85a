/*
 * Lists the platform encoders for a MIME type with the color formats each one accepts, and turns
 * AVC profile constants into names. The scan walks MediaCodecList on a separate thread while the
 * caller waits a bounded time, filling a list the caller passes in.
 */
package com.torvivio.lib.media.codec;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import com.torvivio.lib.media.ColorFormat;

import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecUtil {
	/**
	 * Holds one encoder's name and the color formats reported in its capabilities for the scanned
	 * type; only this class builds it.
	 */
	public static final class EncoderInfo {
		public String name;
		public int[] colorFormats;

		private EncoderInfo(String name, int[] colorFormats) {
			this.name = name;
			this.colorFormats = colorFormats;
		}
	}

	/** Fills the given list with info on the available H264 encoders. */
	public static void getH264EncoderInfoList(List<EncoderInfo> list) {
		getEncoderInfo(MediaFormat.MIMETYPE_VIDEO_AVC, list);
	}

	/**
	 * The caller's list is filled by the worker thread. join waits at most 10000 ms, so the method
	 * returns when the scan finishes or the wait runs out, whichever comes first; an interrupt is
	 * printed and also ends the wait.
	 */
	public static void getEncoderInfo(final String type, final List<EncoderInfo> list) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				getCapabilitiesForType(type, list);
			}
		}, "info");
		t.start();
		try {
			t.join(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private static void getCapabilitiesForType(String mimeType, List<EncoderInfo> list) {
		// Cleared first, so the list holds only results of this scan, one entry per matching
		// encoder type.
		list.clear();
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (!codecInfo.isEncoder()) {
				continue;
			}
			for (String type : codecInfo.getSupportedTypes()) {
				if (mimeType.equals(type)) {
					try {
						MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
						list.add(new EncoderInfo(codecInfo.getName(), capabilities.colorFormats));	
					} catch (Exception e) {	}
				}
			}
		}
	}

	protected void printMediaCodecInfo(String mimeType) {
		StringBuilder sb = new StringBuilder();
		sb.append("\n " + mimeType);
		sb.append(" MediaCodecInfo()");
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = codecInfo.getSupportedTypes();
			if (types == null) {
				continue;
			}
			for (String type : types) {
				if (codecInfo.isEncoder() && type.equals(mimeType)) {
					sb.append(String.format("\n%s - %s", type, codecInfo.getName()));
					if (mimeType.indexOf("video") >= 0) {
						try {
							MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
							for (int colorFormat : capabilities.colorFormats) {
								sb.append("\n- " + ColorFormat.colorFormatToString(colorFormat));
							}
						} catch (Exception e) {
							sb.append(": " + e.getMessage());
						}						
					}
				}
			}
		}
	}
	
	public static String avcProfileToString(int profile){
	    switch(profile){
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline:
	            return "AVCProfileBaseline";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileExtended:
	            return "AVCProfileExtended";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh:
	            return "AVCProfileHigh";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10:
	            return "AVCProfileHigh10";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422:
	            return "AVCProfileHigh422";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444:
	            return "AVCProfileHigh444";
	        case MediaCodecInfo.CodecProfileLevel.AVCProfileMain:
	            return "AVCProfileMain";
	        default:
	            // Any constant not listed above, including other AVC profiles, returns this
	            // string.
	            return "UNKOWN";
	    }
	}

}
