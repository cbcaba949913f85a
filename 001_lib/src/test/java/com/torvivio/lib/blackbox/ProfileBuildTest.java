/*
 * Checks the profile lists built from the camera's camcorder profiles. BlackboxProfileInstance
 * keeps the real camcorder values for the media recorder and fills the missing size between them
 * with an entry marked invalid. MediaCodecEngineProfile keeps only the encoder whose color formats
 * it can use. Each test installs its own camcorder profiles or device through the Robolectric
 * shadows before building the lists.
 */
package com.torvivio.lib.blackbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEngineType;
import com.torvivio.lib.blackbox.mediacodec.MediaCodecEngineProfile;
import com.torvivio.lib.blackbox.mediacodec.MediaCodecEngineTest;
import com.torvivio.lib.media.ColorFormat;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class ProfileBuildTest {

	/**
	 * Every profile uses MPEG-4, H.264 and AMR-NB audio at fixed audio settings; only quality,
	 * size, frame rate and bit rate vary between calls.
	 */
	private static CamcorderProfile profile(int quality, int w, int h, int rate, int bitRate) {
		return ShadowCamcorderProfile.createProfile(10, quality, MediaRecorder.OutputFormat.MPEG_4,
				MediaRecorder.VideoEncoder.H264, bitRate, rate, w, h, MediaRecorder.AudioEncoder.AMR_NB,
				12200, 8000, 1);
	}

	@Test
	public void buildsProfileListFromCameraCamcorderProfiles() {
		// Camera 0 gets VGA at 30 fps and 3000000 bit/s, and 720p at 24 fps and 12000000 bit/s.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_VGA, profile(CamcorderProfile.QUALITY_VGA, 640, 480, 30, 3000000));
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, profile(CamcorderProfile.QUALITY_720P, 1280, 720, 24, 12000000));

		BlackboxProfileInstance instance = BlackboxProfileInstance.getInstance(RuntimeEnvironment.getApplication());

		assertEquals(BlackboxEngineType.MEDIA_RECORDER, instance.getSupportedEngineList().get(0));
		List<BlackboxProfile> list = instance.getBlackboxProfileList(BlackboxEngineType.MEDIA_RECORDER);
		// Three entries in size order: VGA, a made-up 480p entry, and 720p.
		assertEquals(3, list.size());
		BlackboxProfile vga = list.get(0), hd = list.get(2);
		// found profiles keep the camcorder's rate and bit rate, with the preview size matching the video
		assertTrue(vga.isValid);
		assertEquals(640, vga.previewWidth);
		assertEquals(3000000, vga.videoBitRate);
		assertTrue(hd.isValid);
		assertEquals(1280, hd.videoFrameWidth);
		assertEquals(24, hd.videoFrameRate);
		assertEquals(12000000, hd.videoBitRate);
		// 480p has no camcorder profile: synthesized from the preview frame rate, no bit rate
		assertFalse(list.get(1).isValid);
		assertEquals(720, list.get(1).videoFrameWidth);
		assertEquals(0, list.get(1).videoBitRate);
		// The camera parameters string ends with each camcorder profile written as
		// WxH-rate-bitrate, in list order.
		assertTrue(instance.getCameraParameters().endsWith(";camcorder-profile-values=640x480-30-3000000,1280x720-24-12000000"));
	}

	@Test
	public void mediaCodecProfilesKeepTheUsableEncoderListedFirst() throws Exception {
		MediaCodecEngineTest.device(); // camera, VGA camcorder profile, an H.264 encoder taking NV12
		// A second AVC encoder that offers only the surface color format, so it cannot give a
		// usable profile.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.other.avc.encoder")
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
						.setIsEncoder(true).setColorFormats(new int[] {ColorFormat.COLOR_FormatSurface}).build()).build());
		List<BlackboxProfile> profiles = new MediaCodecEngineProfile(false).get();
		// Only one profile results, from the encoder that accepts NV12.
		assertEquals(1, profiles.size());
		// The kept profile records the semi-planar YUV420 color format it will feed the encoder.
		assertEquals(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, profiles.get(0).videoFormat);
	}
}
