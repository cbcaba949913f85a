/*
 * Stores camera parameters, camcorder profiles and the flattened blackbox profile list as strings
 * in a private SharedPreferences file. It also stamps the file with a version constant and the
 * current SDK level so callers can tell when the saved data is stale. isValid checks both stamps,
 * and update writes them after a fresh save.
 */
package com.torvivio.lib.blackbox;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class BlackboxPrefs {

	private final String PREFS_VERSION = "3.0.2.20150629";
	private final String KEY_VERSION = "version";
	private final String KEY_BUILD_VERSION = "build-version";
	private final String KEY_CAMERA_PARAMETERS = "camera-parameters";
	private final String KEY_CAMCORDER_PROFILES = "camcorder-profiles";
	private final String KEY_BLACKBOX_PROFILES = "blackbox-profiles";
	private final SharedPreferences prefs;
	/**
	 * One editor is shared by every setter, and each setter commits right away, so each value is
	 * on disk before the call returns.
	 */
	private final SharedPreferences.Editor editor;

	public BlackboxPrefs(Context context) {
		prefs = context.getSharedPreferences("blackbox_profile_prefs", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public void setCameraParameters(String flattened) {
		set(KEY_CAMERA_PARAMETERS, flattened);
	}

	public void setCamcorderProfiles(String flattened) {
		set(KEY_CAMCORDER_PROFILES, flattened);
	}


	public void setBlackboxProfiles(String flattened) {
		set(KEY_BLACKBOX_PROFILES, flattened);
	}

	public String getCameraParameters() {
		return get(KEY_CAMERA_PARAMETERS);
	}

	public String getCamcorderProfiles() {
		return get(KEY_CAMCORDER_PROFILES);
	}

	public String getBlackboxProfiles() {
		return get(KEY_BLACKBOX_PROFILES);
	}

	/**
	 * A missing version gives null, which never equals the constant. A missing SDK stamp makes
	 * getInt return -1, which never matches a real SDK level, so an empty file is always invalid.
	 */
	public boolean isValid() {
		return PREFS_VERSION.equals(get(KEY_VERSION)) && Build.VERSION.SDK_INT == getInt(KEY_BUILD_VERSION) ;
	}

	/**
	 * Clearing also removes both stamps, so isValid stays false until update runs again.
	 */
	public void reset() {
		editor.clear();
		editor.commit();
	}

	public String getVersion() {
		return PREFS_VERSION;
	}

	public void update() {
		set(KEY_VERSION, PREFS_VERSION);
		set(KEY_BUILD_VERSION, Build.VERSION.SDK_INT);
	}

	private String get(String key) {
		return prefs.getString(key, null);
	}

	/**
	 * Integer.parseInt(null) throws NumberFormatException, so an absent key yields -1 as well as a
	 * malformed one.
	 */
	private int getInt(String key) {
		try {
			return Integer.parseInt(get(key));
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private void set(String key, String value) {
		editor.putString(key, value);
		editor.commit();
	}

	public void set(String key, int value) {
		editor.putString(key, Integer.toString(value));
		editor.commit();
	}
}
