/*
 * Tells whether the running platform's API level is at least a given release. Each method compares
 * Build.VERSION.SDK_INT with a Build.VERSION_CODES constant, so it is true on that release and on
 * every later one. StorageFinder uses the GingerBread and HoneyComb checks to pick which
 * Environment calls decide removability.
 */
package com.torvivio.lib.common.util;

import android.os.Build;

/**
 * All methods are static; SDK_INT is fixed for the process, so each answer never changes while the
 * app runs.
 */
public class SdkUtils {
	public static boolean isFroyoSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	public static boolean isGingerBreadSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
	
	public static boolean isGingerBreadMR1Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1;
	}
	
	public static boolean isHoneyCombSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
	
	public static boolean isHoneyCombMR1Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	public static boolean isHoneyCombMR2Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
	}

	public static boolean isIceCreamSandwichSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public static boolean isIceCreamSandwichMR1Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	public static boolean isJellyBeanSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}	
	
	public static boolean isJellyBeanMR1Supported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}
}
