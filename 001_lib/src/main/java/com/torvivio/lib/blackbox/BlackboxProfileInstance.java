/*
 * Holds the process-wide list of blackbox profiles. The list is rebuilt when the prefs version or
 * SDK level changes and otherwise reloaded from BlackboxPrefs. On the first getInstance(Context),
 * init either probes each engine type through BlackboxProfileFactory and saves the result, or
 * reuses the saved string. In both cases mProfiles is then parsed from what is stored. Lookups
 * match on engine and quality tier, and the list queries walk tiers from VGA to 1080P, so results
 * come back in that order.
 */
package com.torvivio.lib.blackbox;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Build;
import android.util.Size;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.media.camera.CameraNew;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class BlackboxProfileInstance {

	final String TAG = "blackbox-p-i";
	private final BlackboxPrefs mPrefs;
	private final List<BlackboxProfile> mProfiles;
	private static BlackboxProfileInstance INSTANCE;
	/**
	 * True when init rebuilt the profiles. Later getInstance(Context) calls recompute it from
	 * prefs validity only, without re-running init.
	 */
	private boolean isUpdate = false;
	
	private Context mContext;
	
	public static class VideoResolution {
		public int width;
		public int height;
		public boolean isValid;

		public VideoResolution() {}

		public VideoResolution(int w, int h, boolean isValid) {
			width = w;
			height = h;
			this.isValid = isValid;
		}

		public boolean isVGA() {
			return (width == 640);
		}

		public boolean isD1() {
			return (width == 720);
		}

		public boolean isHD() {
			return (width == 1280);
		}

		public boolean isFullHD() {
			return (width == 1920);
		}

		/**
		 * Unlisted widths give -1, so getProfile with such a resolution returns null.
		 */
		public int getProfileQuality() {
			if (isVGA()) {
				return BlackboxProfile.QUALITY_VGA;
			} else if (isD1()) {
				return BlackboxProfile.QUALITY_480P;
			} else if (isHD()) {
				return BlackboxProfile.QUALITY_720P;
			} else if (isFullHD()) {
				return BlackboxProfile.QUALITY_1080P;
			}

			return -1;
		}
		
		public String flatten() {
			return new StringBuilder()
					.append(width).append(";")
					.append(height).append(";")
					.append(isValid).append(";").toString();
		}
		
		public void unflatten(String flattened) {
			String[] tokens = flattened.split(";");
			int index = 0;
			try {
				width = Integer.valueOf(tokens[index++]);
				height = Integer.valueOf(tokens[index++]);
				isValid = Boolean.valueOf(tokens[index++]);
			} catch (IndexOutOfBoundsException e) {
				// eat this
			}
		}

		public String toString() {
			return width + "x" + height + " / " + isValid;
		}
	}
	
	public static synchronized BlackboxProfileInstance getInstance(Context context) {
		if (INSTANCE == null) {
			INSTANCE = new BlackboxProfileInstance(context);
		}
		else{
			// Only the flag is refreshed here; mProfiles keeps whatever was loaded at
			// construction.
			INSTANCE.isUpdate = !INSTANCE.mPrefs.isValid();
		}
		return INSTANCE;
	}
	
	public synchronized boolean isUpdate(){
		return isUpdate;
	}
		
	protected static synchronized BlackboxProfileInstance getInstance() {
		if (INSTANCE != null) {
			return INSTANCE;
		} else {
			throw new IllegalStateException();
		}
	}
	
	private BlackboxProfileInstance(Context context) {
		mContext = context;
		mPrefs = new BlackboxPrefs(context);
		mProfiles = new ArrayList<BlackboxProfile>();
		
		init();
	}
	
	public String getPrefsVersion(){
		return INSTANCE.mPrefs.getVersion();
	}
	
	public List<VideoResolution> getSupportedVideoSize(BlackboxEngineType engineType) {
		List<VideoResolution> supportedSize = new ArrayList<VideoResolution>();
		BlackboxProfile p = null;
		for (int q = BlackboxProfile.QUALITY_VGA; q <= BlackboxProfile.QUALITY_1080P; q++) {
			p = getProfile(engineType, q);
			if (p != null) {
				supportedSize.add(new VideoResolution(p.videoFrameWidth, p.videoFrameHeight, p.isValid));
			}
		}
		
		return supportedSize;
	}

	public boolean hasProfile(BlackboxEngineType engineType, int quality) {
		return getProfile(engineType, quality) != null;
	}
	
	/**
	 * A linear scan that returns the first match, so if two profiles share an engine and tier,
	 * only the earlier one is visible.
	 */
	public BlackboxProfile getProfile(BlackboxEngineType engineType, int quality) {
		for (BlackboxProfile p : mProfiles) {
			if (p.engineType == engineType && p.quality == quality) {
				return p;
			}
		}
		
		return null;
	}
	
	public BlackboxProfile getProfile(BlackboxEngineType engineType, VideoResolution resolution) {
		return getProfile(engineType, resolution.getProfileQuality());
	}
	
	public boolean hasBlackboxEngine(BlackboxEngineType engineType) {
		for (int q = BlackboxProfile.QUALITY_VGA; q <= BlackboxProfile.QUALITY_1080P; q++) {
			if (hasProfile(engineType, q)) {
				return true;
			}
		}
		
		return false;
	}

	public List<BlackboxEngineType> getSupportedEngineList() {
		List<BlackboxEngineType> engineList = new ArrayList<BlackboxEngineType>();
		for (BlackboxEngineType type : BlackboxEngineType.values()) {
			if (hasBlackboxEngine(type)) {
				engineList.add(type);
			}
		}
		
		return engineList;
	}
	
	public List<BlackboxProfile> getBlackboxProfileList(BlackboxEngineType engineType) {
		List<BlackboxProfile> profileList = new ArrayList<BlackboxProfile>();
		BlackboxProfile profile = null;
		for (int q = BlackboxProfile.QUALITY_VGA; q <= BlackboxProfile.QUALITY_1080P; q++) {
			profile = getProfile(engineType, q);
			if (profile != null) {
				profileList.add(profile);
			}
		}
		
		return profileList;
	}
	
	public String getBlackboxProfiles(){
		return mPrefs.getBlackboxProfiles();
	}
	
	public String getCameraParameters(){
		return mPrefs.getCameraParameters();
	}
	
	public String getCamcorderProfiles(){
		return mPrefs.getCamcorderProfiles();
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private synchronized void init() {
		// if framework version or DB was changed, we do re-initialization
		if (!mPrefs.isValid()) {
			boolean fullHdEnabled = false;
			// Full HD is probed only on Lollipop or later. On older platforms, or if the probe
			// throws, fullHdEnabled stays false.
			if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
				try {
					Size[] sizes = CameraNew.getSupportedSize(mContext, MediaCodec.class);
					for (Size size : sizes) {
						if (1920 == size.getWidth() && 1080 == size.getHeight()) {
							fullHdEnabled = true;
							break;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, e.getMessage() + "", e);
				}
			}
			
			BlackboxEngineProfile profiles = null;
			String cameraPrameters = null;
			// cameraPrameters is overwritten for each engine that builds successfully, so the
			// value saved is the one from the last such engine in enum order.
			for (BlackboxEngineType engineType : BlackboxEngineType.values()) {
				try {
					profiles = BlackboxProfileFactory.create(engineType, fullHdEnabled);
					cameraPrameters = profiles.getBaseProfileInfo();
				} catch (Exception e) {
					// eat this
					continue;
				}
				
				BlackboxProfile profile = null;
				for (int q = BlackboxProfile.QUALITY_VGA; q <= BlackboxProfile.QUALITY_1080P; q++) {
					profile = profiles.get(q);
					if (profile != null) {
						mProfiles.add(profile);
					}
				}
			}
			
			// DB reset
			mPrefs.reset();
	
			if (mProfiles.size() == 0) {
				Log.w(TAG, "not found prfile");
				throw new RuntimeException("not found profile");
			}
			mPrefs.setBlackboxProfiles(flatten());
			mPrefs.setCameraParameters(cameraPrameters);
			mPrefs.update();
			isUpdate = true;
		}
		else{
			isUpdate = false;
		}
		
		// unflatten the saved profiles
		unflatten(mPrefs.getBlackboxProfiles());

		Log.d(TAG, "init profiles: profiles=" + mPrefs.getBlackboxProfiles());
	}
	
	private String flatten() {
		StringBuilder flattened = new StringBuilder();
		for (BlackboxProfile p : mProfiles) {
			flattened.append(p.flatten()).append(",");
		}
		// Drops the trailing comma. The list is never empty here because init throws first.
		flattened.deleteCharAt(flattened.length() - 1);
		
		return flattened.toString();
	}
	
	private void unflatten(String flattened) {
		mProfiles.clear();
		// Profiles are joined by "," while their fields use ";", so the two separators never
		// collide.
		String[] tokens = flattened.split(",");
		for (String token : tokens) {
			mProfiles.add(new BlackboxProfile(token));
		}
	}
}
