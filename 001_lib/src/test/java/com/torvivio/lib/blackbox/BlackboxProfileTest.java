/*
 * Checks that BlackboxProfileInstance builds media-recorder profiles from the VGA and 720p
 * camcorder profiles installed by BlackboxRig.camera, saves them in BlackboxPrefs, and reads them
 * back in a later instance after the camera is gone. It also checks the values
 * MediaRecorderEngine.setConfig takes for a resolution and quality, and what getBlackboxInfo
 * reports. setUp clears the profile singleton before each test, so each test builds its profiles
 * anew.
 */
package com.torvivio.lib.blackbox;

import static com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType.MEDIA_RECORDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Looper;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxQuality;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderEngine;
import com.torvivio.stubs.blackbox.MediaRecorderStandIn;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Profiles from the camera's camcorder profiles, cached in prefs; setConfig and getBlackboxInfo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaRecorderStandIn.class)
public class BlackboxProfileTest {
	final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Installs the back camera with its two camcorder profiles and nulls the cached instance,
		// so getInstance here builds from the camera.
		BlackboxRig.camera();
	}

	@Test
	public void profilesComeFromTheCamcorderProfilesAndAreReadBackFromPrefs() {
		BlackboxProfileInstance profiles = BlackboxProfileInstance.getInstance(context);
		// The profiles were just built from the camera rather than loaded from prefs.
		assertTrue(profiles.isUpdate());
		assertEquals(Collections.singletonList(MEDIA_RECORDER), profiles.getSupportedEngineList());
		// VGA and 720p from the camera; 720x480 made up from the preview, so not valid
		String sizes = "[640x480 / true, 720x480 / false, 1280x720 / true]";
		assertEquals(sizes, profiles.getSupportedVideoSize(MEDIA_RECORDER).toString());
		BlackboxProfile vga = profiles.getProfile(MEDIA_RECORDER, BlackboxProfile.QUALITY_VGA);
		assertEquals(10, vga.videoFrameRate);
		assertEquals(3000000, vga.videoBitRate);
		assertEquals(profiles.getBlackboxProfiles(), new BlackboxPrefs(context).getBlackboxProfiles());

		// the next process finds them in prefs, with the camera gone
		ReflectionHelpers.setStaticField(BlackboxProfileInstance.class, "INSTANCE", null);
		// With the camcorder profiles and camera info cleared, a rebuild from the camera would
		// find nothing. The unchanged sizes and bit rate below must therefore come from prefs, and
		// isUpdate is false.
		ShadowCamcorderProfile.reset();
		ShadowCamera.clearCameraInfo();
		profiles = BlackboxProfileInstance.getInstance(context);
		assertFalse(profiles.isUpdate());
		assertEquals(sizes, profiles.getSupportedVideoSize(MEDIA_RECORDER).toString());
		assertEquals(3000000, profiles.getProfile(MEDIA_RECORDER, BlackboxProfile.QUALITY_VGA).videoBitRate);
	}

	@Test
	public void setConfigTakesTheProfileOfTheResolutionAtTheQualityAndInfoReportsIt() {
		MediaRecorderEngine engine = new MediaRecorderEngine(context, Looper.getMainLooper());
		BlackboxConfig config = new BlackboxConfig();
		// A 1280x720 resolution marked valid, which matches the 720p camcorder profile.
		config.resolution = new BlackboxProfileInstance.VideoResolution(1280, 720, true);
		config.quality = BlackboxQuality.SUPER_FINE;
		engine.setConfig(config);
		assertEquals(640, engine.mPreviewWidth); // the camera's preview size, as it has no 1280x720
		assertEquals(480, engine.mPreviewHeight);
		assertEquals(1280, engine.mVideoWidth);
		assertEquals(720, engine.mVideoHeight);
		assertEquals(30, engine.mVideoFrameRate);
		// The frame rate is the 720p profile's 30 fps, but the bit rate follows the quality:
		// 16000000, not the profile's 12000000. The storage floor below works out as 16 Mbit/s =
		// 2000000 bytes per second, times 180 s, times 5 files = 1800000000 bytes.
		assertEquals(16000000, engine.mVideoBitRate);
		// five normal files of 180 s at 16 Mbit/s
		assertEquals(5 * 2000000L * 180, engine.mStorageMinFreeSpace);

		String info = BlackboxEngine.getBlackboxInfo(context);
		// Profiles are written as semicolon-separated fields, one entry per profile, joined by
		// commas. This check anchors on the "* Profiles:" heading and the next check on the
		// preceding comma. The 720p entry shows the stored 12000000, not the 16000000 that
		// setConfig chose.
		assertTrue(info, info.contains("* Profiles:\n0;1;true;640;480;17;640;480;10;3000000;-1;,"));
		assertTrue(info, info.contains(",0;3;true;640;480;17;1280;720;30;12000000;-1;"));
		// The camera parameters end with each camcorder profile written as WxH-rate-bitrate.
		assertTrue(info, info.contains("camcorder-profile-values=640x480-10-3000000,1280x720-30-12000000"));
	}

	@Test
	public void eachSetConfigDerivesTheFullHdRateFromTheDeviceRate() {
		// Adds a 1080p camcorder profile at 30 fps and 17000000 bit/s to the rig's camera.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_1080P, ShadowCamcorderProfile.createProfile(0,
				CamcorderProfile.QUALITY_1080P, 1, 2, 17000000, 30, 1920, 1080, 1, 12200, 8000, 1));
		BlackboxConfig config = new BlackboxConfig();
		config.resolution = new BlackboxProfileInstance.VideoResolution(1920, 1080, true);
		config.quality = BlackboxQuality.FINE;
		// Two fresh engines take the same config, so the second setConfig must reach the same rate
		// rather than lowering an already lowered one.
		for (int i = 0; i < 2; i++) {
			MediaRecorderEngine engine = new MediaRecorderEngine(context, Looper.getMainLooper());
			engine.setConfig(config);
			// At FINE, 17000000 less 2000000 gives 15000000.
			assertEquals(15000000, engine.mVideoBitRate); // 17 Mbit/s less 2
		}
	}
}
