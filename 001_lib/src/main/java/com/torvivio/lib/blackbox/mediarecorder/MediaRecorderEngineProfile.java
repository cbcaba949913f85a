/*
 * Builds the MediaRecorder engine's profile list from the profiles passed in, matched by frame
 * width: 640, 720, 1280 and 1920. Entries at 640 x 480, 720 x 480 and 1280 x 720 are always added,
 * taken from a matching profile when one exists and otherwise built from the frame size alone. A
 * 1920-wide entry is added only when one is found, and 1080 lines are preferred over 1088. Entries
 * are added in ascending size order.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.torvivio.lib.blackbox.BlackboxConst;
import com.torvivio.lib.blackbox.BlackboxEngineProfile;
import com.torvivio.lib.blackbox.profile.BaseProfile;

import java.util.List;

public class MediaRecorderEngineProfile extends BlackboxEngineProfile {

    public MediaRecorderEngineProfile() throws Exception {
        super(true);
    }

    @Override
    protected void onComposeProfile(List<BaseProfile.Profile> profiles) {
        BaseProfile.Profile vga = null;
        BaseProfile.Profile _480p = null;
        BaseProfile.Profile _720p = null;
        BaseProfile.Profile _1080p = null;
        BaseProfile.Profile _1080i = null;

        for (BaseProfile.Profile profile : profiles) {
            // When several profiles share a width, or a width and height for 1920, the last one in
            // the list wins.
            if (640 == profile.videoFrameWidth) {
                vga = profile;
            } else if (720 == profile.videoFrameWidth) {
                _480p = profile;
            } else if (1280 == profile.videoFrameWidth) {
                _720p = profile;
            } else if (1920 == profile.videoFrameWidth) {
                if (1080 == profile.videoFrameHeight) {
                    _1080p = profile;
                } else if (1088 == profile.videoFrameHeight) {
                    _1080i = profile;
                }
            }
        }

        if (vga != null) {
            addProfile(vga);
        } else {
            addProfile(640, 480);
        }

        if (_480p != null) {
            addProfile(_480p);
        } else {
            addProfile(720, 480);
        }

        if (_720p != null) {
            addProfile(_720p);
        } else {
            addProfile(1280, 720);
        }

        if (_1080p != null) {
            addProfile(_1080p);
        } else if (_1080i != null) {
            addProfile(_1080i);
        }
    }

    private void addProfile(BaseProfile.Profile profile) {
        // Profiles taken from the list are marked true and keep their own preview size, frame rate
        // and bit rate, with an NV21 preview format.
        addProfile(BlackboxConst.BlackboxEngineType.MEDIA_RECORDER, true,
                profile.previewWidth, profile.previewHeight, ImageFormat.NV21,
                profile.videoFrameWidth, profile.videoFrameHeight, profile.videoFrameRate,
                profile.videoBitRate, -1);
    }

    private void addProfile(int videoFrameWidth, int videoFrameHeight) {
        // Built profiles are marked false, with bit rate 0 and the preview frame rate; when no
        // preview size is found for the frame size, a 640 x 480 preview is used instead.
        Camera.Size previewSize = getPreviewSize(videoFrameWidth, videoFrameHeight);

        if (previewSize != null) {
            addProfile(BlackboxConst.BlackboxEngineType.MEDIA_RECORDER, false,
                    previewSize.width, previewSize.height, ImageFormat.NV21,
                    videoFrameWidth, videoFrameHeight, getPreviewFrameRate(),
                    0, -1);
        } else {
            addProfile(BlackboxConst.BlackboxEngineType.MEDIA_RECORDER, false,
                    640, 480, ImageFormat.NV21,
                    videoFrameWidth, videoFrameHeight, getPreviewFrameRate(),
                    0, -1);
        }
    }
}
