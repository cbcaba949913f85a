package com.torvivio.lib.blackbox.mediacodec;

import android.annotation.TargetApi;
import android.os.Build;

import com.torvivio.lib.blackbox.BlackboxConst;
import com.torvivio.lib.blackbox.BlackboxEngineProfile;
import com.torvivio.lib.blackbox.profile.BaseProfile;
import com.torvivio.lib.media.ColorFormat;
import com.torvivio.lib.media.codec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds MediaCodec profiles from the device H.264 encoders and the preview formats the camera
 * supports.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class MediaCodecEngineProfile extends BlackboxEngineProfile {

    public MediaCodecEngineProfile(boolean fullHdEnabled) throws Exception {
        super(fullHdEnabled);
    }

    @Override
    protected void onComposeProfile(List<BaseProfile.Profile> profiles) {

        // choose a best color format for video encoder
        int colorFormat = -1;
        int previewFormat = -1;

        String encoderName = "unknown";
        List<MediaCodecUtil.EncoderInfo> encoderInfoList = new ArrayList<MediaCodecUtil.EncoderInfo>();
        MediaCodecUtil.getH264EncoderInfoList(encoderInfoList);
        // Every encoder that is not skipped (google, or no supported color format) overwrites both
        // formats, so the last usable one in the list decides. encoderName ends as the last listed
        // name, even if that encoder was skipped.
        for (MediaCodecUtil.EncoderInfo encoderInfo : encoderInfoList) {
            encoderName = encoderInfo.name.toLowerCase(Locale.US);

            // skip google encoders
            if (encoderName.indexOf("google") > 0) { continue; }

            int format = ColorFormat.getColorFormat(encoderInfo.colorFormats);
            if (format < 0) { continue; }
            colorFormat = format;
            previewFormat = ColorFormat.getPreviewFormat(colorFormat, getSupportedPreviewFormats());
        }
        // With no usable color format, no profiles are added.
        if (colorFormat < 0) {
            return;
        }

        // prepare profiles
        for (int idx = profiles.size() - 1; idx >= 0; idx--) {
            BaseProfile.Profile profile = profiles.get(idx);

            // pull out unsupported video size
            if (profile.videoFrameWidth == profile.previewWidth && profile.videoFrameHeight == profile.previewHeight) {
                if (1920 == profile.videoFrameWidth && !mFullHdEnabled) { profiles.remove(idx); }
            } else if (profile.videoFrameWidth == 1280 && profile.videoFrameHeight == 720
                    && profile.previewWidth == 1280 && profile.previewHeight == 800) {
                // keep 1280x720 video with 1280x800 preview
            } else {
                profiles.remove(idx);
            }
        }

        for (BaseProfile.Profile profile : profiles) {
            boolean videoHQ = true;

            // Video is always encoded at preview size. For example, 1280x720 with a 1280x800
            // preview becomes 1280x800 and is not marked high quality.
            if (profile.videoFrameWidth != profile.previewWidth || profile.videoFrameHeight != profile.previewHeight) {
                profile.videoFrameWidth = profile.previewWidth;
                profile.videoFrameHeight = profile.previewHeight;
                videoHQ = false;
            }

            // qcom encoders: 720x480 is not marked as high quality
            if (encoderName.indexOf("qcom") > 0 && profile.videoFrameWidth == 720 && profile.videoFrameHeight == 480) {
                videoHQ = false;
            }

            addProfile(BlackboxConst.BlackboxEngineType.MEDIA_CODEC, videoHQ,
                    profile.previewWidth, profile.previewHeight, previewFormat,
                    profile.videoFrameWidth, profile.videoFrameHeight, profile.videoFrameRate, profile.videoBitRate,
                    colorFormat);
        }
    }
}
