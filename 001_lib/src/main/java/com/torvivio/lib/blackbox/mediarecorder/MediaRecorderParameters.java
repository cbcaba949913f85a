/*
 * Holds the settings for one MediaRecorder session, which MediaRecorderWrapper reads field by
 * field while preparing the recorder. An int of -1 marks a value as unset, and the wrapper then
 * skips the matching setter. The file format and the frame size are exceptions: they are passed on
 * without a -1 check.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import android.media.MediaRecorder;

public class MediaRecorderParameters {

    /**
     * Always passed to setOutputFormat, so it needs a valid value even though -1 is used elsewhere
     * to mean unset.
     */
    private int mFileFormat = MediaRecorder.OutputFormat.THREE_GPP;

    /**
     * Video source and codec default to camera and H.264, so video is configured unless one of
     * them is set to -1.
     */
    private int mVideoSource = MediaRecorder.VideoSource.CAMERA;
    private int mVideoCodec = MediaRecorder.VideoEncoder.H264;
    /**
     * Width and height go to setVideoSize whenever the video codec is not -1, even if they are
     * still -1, so they must be set whenever video is encoded.
     */
    private int mVideoFrameWidth = -1;
    private int mVideoFrameHeight = -1;
    private int mVideoFrameRate = -1;
    private int mVideoBitRate = -1;
    /**
     * Rotation in degrees; only values above 0 become an orientation hint, so the default 0 adds
     * none.
     */
    private int mVideoOrientation = 0;

    /**
     * Audio source and codec both default to -1, so a recording has no audio unless both are set.
     */
    private int mAudioSource = -1;
    private int mAudioCodec = -1;
    private int mAudioChannel = -1;
    private int mAudioSamplingRate = -1;
    private int mAudioBitRate = -1;
    /**
     * At -1, setMaxDuration is not called and the recorder keeps its own limit.
     */
    private int mMaxDuration = -1;

    public MediaRecorderParameters() {
        mAudioBitRate = -1;
    }

    public int getAudioSource() {
        return mAudioSource;
    }

    public void setAudioSource(int audioSource) {
        mAudioSource = audioSource;
    }

    public int getAudioCodec() {
        return mAudioCodec;
    }

    public void setAudioCodec(int audioCodec) {
        mAudioCodec = audioCodec;
    }

    public int getAudioChannel() {
        return mAudioChannel;
    }

    public void setAudioChannel(int audioChannel) {
        mAudioChannel = audioChannel;
    }

    public int getAudioSamplingRate() {
        return mAudioSamplingRate;
    }

    public void setAudioSamplingRate(int audioSamplingRate) {
        mAudioSamplingRate = audioSamplingRate;
    }

    public int getAudioBitRate() {
        return mAudioBitRate;
    }

    public void setAudioBitRate(int audioBitRate) {
        mAudioBitRate = audioBitRate;
    }

    public int getVideoSource() {
        return mVideoSource;
    }

    public void setVideoSource(int videoSource) {
        mVideoSource = videoSource;
    }

    public int getVideoCodec() {
        return mVideoCodec;
    }

    public void setVideoCodec(int videoCodec) {
        mVideoCodec = videoCodec;
    }

    public int getVideoFrameWidth() {
        return mVideoFrameWidth;
    }

    public void setVideoFrameWidth(int width) {
        mVideoFrameWidth = width;
    }

    public int getVideoFrameHeight() {
        return mVideoFrameHeight;
    }

    public void setVideoFrameHeight(int height) {
        mVideoFrameHeight = height;
    }

    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        mVideoFrameRate = videoFrameRate;
    }

    public int getVideoBitRate() {
        return mVideoBitRate;
    }

    public void setVideoBitRate(int videoBitRate) {
        mVideoBitRate = videoBitRate;
    }

    public int getFileFormat() {
        return mFileFormat;
    }

    public void setFileFormat(int fileFormat) {
        mFileFormat = fileFormat;
    }

    public int getMaxDuration() {
        return mMaxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        mMaxDuration = maxDuration;
    }

    public int getVideoOrientation() {
        return mVideoOrientation;
    }

    public void setVideoOrientation(int degree) {
        mVideoOrientation = degree;
    }
}
