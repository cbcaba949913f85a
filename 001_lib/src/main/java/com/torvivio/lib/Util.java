package com.torvivio.lib;

import android.os.Build;

public class Util {
	/**
	 * Returns whether the application runs on the device that running specified
	 * SDK version or higher.
	 * 
	 * @param sdkLevel
	 *            The value of a specific SDK level for Android. e.g.
	 *            Build.VERSION_CODES.ICE_CREAM_SANDWICH
	 * @return Returns true if mobile-device supports the specified SDK level.
	 *         Otherwise returns false.
	 */
	public static boolean isSupportedVersion(int sdkLevel) {
		// True when the running device's API level equals or exceeds sdkLevel, so passing the
		// current level returns true.
		if (Build.VERSION.SDK_INT >= sdkLevel) {
			return true;
		}
		return false;
	}
}
