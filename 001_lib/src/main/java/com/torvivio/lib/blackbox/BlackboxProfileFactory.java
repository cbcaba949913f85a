/*
 * Picks the engine-specific profile builder for an engine type. MEDIA_CODEC is built with the Full
 * HD flag only when Util.isSupportedVersion accepts LOLLIPOP or JELLY_BEAN; both branches
 * construct the same object. Any other case throws IllegalArgumentException, which
 * BlackboxProfileInstance.init catches, skipping that engine.
 */
package com.torvivio.lib.blackbox;

import android.os.Build;

import com.torvivio.lib.Util;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.mediacodec.MediaCodecEngineProfile;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderEngineProfile;

/**
 * Blackbox profile factory class.
 * 
 */
public final class BlackboxProfileFactory {

	static BlackboxEngineProfile create(BlackboxEngineType engineType, boolean fullHdEnabled) throws Exception {
		BlackboxEngineProfile profile = null;
		switch (engineType) {
		case MEDIA_RECORDER:
			profile = new MediaRecorderEngineProfile();
			break;
		case MEDIA_CODEC:
			if (Util.isSupportedVersion(Build.VERSION_CODES.LOLLIPOP)) {
				profile = new MediaCodecEngineProfile(fullHdEnabled);
			} else if (Util.isSupportedVersion(Build.VERSION_CODES.JELLY_BEAN)) {
				profile = new MediaCodecEngineProfile(fullHdEnabled);
			} else {
				throw new IllegalArgumentException("not supported engine type");
			}
			break;
		default:
			throw new IllegalArgumentException("not supported engine type");
		}
		return profile;
	}
}
