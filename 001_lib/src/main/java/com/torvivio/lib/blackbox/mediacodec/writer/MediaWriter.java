/*
 * Configures and drives an MP4WriterNew. addTracks stores the video config, frame size and audio
 * flag; start pushes them into the writer and prepares it; stop closes it once. addTracks has to
 * come before start, since start applies whatever has been stored at that point.
 */
package com.torvivio.lib.blackbox.mediacodec.writer;

import com.torvivio.lib.mp4.writer.MP4WriterNew;

import java.io.IOException;

public abstract class MediaWriter {
    private MP4WriterNew mMP4Writer;

    private byte[] mVideoConfig;
    private int mVideoWidth, mVideoHeight;
    private boolean mHasAudio;
    private int mOrientationHint = 0;

    protected int mAudioFrameSize = 32;
    protected int mAudioFrameCount = 10;

    public long mVideoTimestamp = 0;

    public MediaWriter(String path) throws IOException {
        mMP4Writer = new MP4WriterNew(path);
    }

    public void addTracks(byte[] videoConfig, int width, int height, boolean hasAudio) {
        mVideoConfig = videoConfig;
        mVideoWidth = width;
        mVideoHeight = height;
        mHasAudio = hasAudio;
    }

    public void setOrientationHint(int orientation) {
        mOrientationHint = orientation;
    }

    public void start() throws IOException {
        if (mMP4Writer == null) {
            throw new IllegalStateException();
        }

        mMP4Writer.setVideoSampleType(2);
        mMP4Writer.setVideoFrameSize(mVideoWidth, mVideoHeight);
        mMP4Writer.setVidoeDecodingInfo(mVideoConfig);

        // Zero, the default, and negative hints leave the writer's orientation untouched.
        if (mOrientationHint > 0) {
            mMP4Writer.setVideoOrientation(mOrientationHint);
        }

        if (mHasAudio) {
            mMP4Writer.setAudioSampleType(1);
            mMP4Writer.setAudioampleSize(mAudioFrameSize);
        }

        mMP4Writer.prepare();
    }

    public void stop() {
        if (mMP4Writer != null) {
            mMP4Writer.close();
            // Clearing the field makes a second stop do nothing and makes a later start throw
            // IllegalStateException.
            mMP4Writer = null;
        }
    }

    public void writeVideoSample(byte[] samples, int offset, boolean sync) {
    }

    public void writeAudioSampleData(byte[] samples) throws IOException {
        // Each call passes the same frame size and frame count, 32 and 10 unless a subclass
        // changes them.
        mMP4Writer.writetAuidoFrame(samples, mAudioFrameSize, mAudioFrameCount);
    }
}
