/*
 * Holds the BlackboxProfile list that a subclass builds from the base profiles supplied by
 * BaseProfileHolder, and looks entries up by quality. Because the constructor calls
 * onComposeProfile, the subclass hook runs before the subclass's own field initialisers.
 */
package com.torvivio.lib.blackbox;

import android.media.CamcorderProfile;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.profile.BaseProfile;
import com.torvivio.lib.blackbox.profile.BaseProfileHolder;

import java.util.ArrayList;
import java.util.List;

public abstract class BlackboxEngineProfile extends BaseProfileHolder {

	protected final List<BlackboxProfile> mProfiles = new ArrayList<BlackboxProfile>();
	protected boolean mFullHdEnabled = false;
	
	protected abstract void onComposeProfile(List<BaseProfile.Profile> baseProfiles);
	
	public BlackboxEngineProfile(boolean fullHdEnabled) throws Exception {
		mFullHdEnabled = fullHdEnabled;
		onComposeProfile(getBaseProfiles());
	}
	
	/**
	 * On duplicate qualities, the first added entry wins; with no match, null is returned.
	 */
	public BlackboxProfile get(int quality) {
		for (BlackboxProfile p : mProfiles)
			if (p.quality == quality)
				return p;
		return null;
	}

	/**
	 * The live list is returned, not a copy.
	 */
	public List<BlackboxProfile> get() {
		return mProfiles;
	}
	
	public boolean hasProfile(int quality) {
		return get(quality) != null;
	}
	
	public String getBaseProfileInfo() {
		StringBuilder sb = new StringBuilder();
		// Each camcorder profile is written as width x height - frame rate - bit rate followed by
		// a comma, for example "640x480-30-1000000,", and the last comma is then removed.
		sb.append(";camcorder-profile-values=");
		if (getCamcorderProfiles() != null) {
			for (CamcorderProfile p : getCamcorderProfiles()) {		
				sb.append(p.videoFrameWidth);
				sb.append("x");
				sb.append(p.videoFrameHeight);
				sb.append("-");
				sb.append(p.videoFrameRate);
				sb.append("-");
				sb.append(p.videoBitRate);
				sb.append(",");
			}
			// remove last ','
			sb.deleteCharAt(sb.length()-1);
		}
			
		// The header ";camcorder-profile-values=" is appended even when getCamcorderProfiles
		// returns null.
		return getCameraParameters().flatten() + sb.toString();
	}
	
	protected void addProfile(BlackboxEngineType engine, boolean valid,
			int previewWidth, int previewHeight, int previewFormat,
			int videoFrameWidth, int videoFrameHeight, int videoFrameRate, int videoBitRate,
			int videoFormat) {
		mProfiles.add(new BlackboxProfile(engine, valid, previewWidth, previewHeight, previewFormat,
				videoFrameWidth, videoFrameHeight, videoFrameRate, videoBitRate, videoFormat));
	}
}
