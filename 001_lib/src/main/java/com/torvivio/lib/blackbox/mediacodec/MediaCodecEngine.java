/*
 * Builds and runs a recording pipeline on top of BlackboxEngine. Camera preview frames go through
 * VideoReader into the H.264 encoder, and optional microphone audio goes through AudioReader into
 * the AMR encoder. Both encoders deliver to the AccessUnitManager, from which NormalFileWriter
 * writes files. onPrepare creates the parts from the configured formats and sizes, onStart opens
 * each consumer before the producer that feeds it, and onStop stops the producers first. File
 * writers report back through the listener methods here, which forward to the base class hooks for
 * normal and event files.
 */
package com.torvivio.lib.blackbox.mediacodec;

import android.content.Context;
import android.os.Looper;

import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;
import com.torvivio.lib.blackbox.mediacodec.encoder.AMREncoder;
import com.torvivio.lib.blackbox.mediacodec.encoder.H264Encoder;
import com.torvivio.lib.blackbox.writer.FileWriter;
import com.torvivio.lib.blackbox.writer.NormalFileWriter;
import com.torvivio.lib.media.ColorFormat;
import com.torvivio.lib.media.camera.CameraHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class MediaCodecEngine extends BlackboxEngine implements
        FileWriter.OnInfoListener, FileWriter.OnErrorListener {
    final String TAG = "c-engine";

    private VideoReader mVideoReader;
    private ColorFormat.PixelFormat mPixelFormat;
    private H264Encoder mH264Encoder;
    private AudioReader mAudioReader;
    private AMREncoder mAMREncoder;
    private AccessUnitManager mUnitManager;
    private NormalFileWriter mNormalFileWriter;

    public MediaCodecEngine(Context context, Looper looper) {
        super(context, looper);
    }

    @Override
    protected void onPrepare() throws Exception {

        // Both formats must be set before preparing; -1 marks one that is missing.
        if (mColorFormat == -1 || mPreviewFormat == -1) {
            throw new IllegalStateException();
        }

        // convert default pixelformat to pixelformat using color conversion
        mPixelFormat = ColorFormat.getPixelFormat(mColorFormat);
        // When colorCorrection is set, ColorFormat.correctPixelFormat adjusts the format before it
        // becomes the target of VideoReader's native conversion.
        if (mConfig.colorCorrection) {
            mPixelFormat = ColorFormat.correctPixelFormat(mPixelFormat);
        }

        // create access unit manager
        mUnitManager = new AccessUnitManager(mConfig);

        // create encoder
        mH264Encoder = new H264Encoder(mUnitManager.videoCallback, mColorFormat);
        mH264Encoder.setFrameSize(mVideoWidth, mVideoHeight);
        mH264Encoder.setFrameRate(mVideoFrameRate);
        mH264Encoder.setBitRate(mVideoBitRate);
        // Input buffers are sized for a full preview frame, since VideoReader passes whole preview
        // buffers.
        mH264Encoder.setBufferSize(CameraHelper.getPreviewBufferSize(
                mPreviewWidth, mPreviewHeight, mPreviewFormat));

        // create video reader
        mVideoReader = new VideoReader(mH264Encoder, mPixelFormat);
        // The reader's callback is the H.264 encoder, so each converted preview frame goes
        // straight into it.
        mVideoReader.setCamera(mCamera);
        mVideoReader.prepare(mPreviewWidth, mPreviewHeight, mPreviewFormat);

        // Without audio, both audio members stay null, which onStart and onStop check. The AMR
        // encoder input matches the reader's buffer size.
        if (mConfig.hasAudio) {
            // create amr encoder
            mAMREncoder = new AMREncoder(mUnitManager.audioCallback,
                    AudioReader.getBufferSizeInBytes());
            // create audio reader
            mAudioReader = new AudioReader(mAMREncoder);
        }

        // The normal writer reads from the same manager and reports file starts, stops and errors
        // back to this engine.
        mNormalFileWriter = new NormalFileWriter(mUnitManager, mContentsHelper);
        mNormalFileWriter.setOnInfoListener(this);
        mNormalFileWriter.setOnErrorListener(this);
        mNormalFileWriter.setTargetDuration(mConfig.normalDuration);

        Log.i(TAG, "onPrepare()");
    }

    @Override
    protected void onStart() throws Exception {
        // The manager starts before any encoder can deliver to it, each encoder opens before its
        // reader begins feeding it, and the writer starts last.
        mUnitManager.start();

        if (mAMREncoder != null) {
            mAMREncoder.open();
        }

        if (mAudioReader != null) {
            mAudioReader.start();
        }

        mH264Encoder.open();
        mVideoReader.start(mSurfaceHolder);

        mNormalFileWriter.start();

        Log.i(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        // Every member is null-checked because onPrepare may have failed partway. The readers stop
        // before the encoders they feed are closed.
        Log.t(TAG, "[+] onStop()");

        if (mAudioReader != null) {
            mAudioReader.stop();
        }

        if (mVideoReader != null) {
            mVideoReader.stop();
        }

        if (mAMREncoder != null) {
            mAMREncoder.close();
        }

        if (mH264Encoder != null) {
            mH264Encoder.close();
        }

        if(mUnitManager != null) {
            mUnitManager.stop();
        }

        if (mNormalFileWriter != null) {
            mNormalFileWriter.stop();
        }

        Log.i(TAG, "[-] onStop()");
    }

    @Override
    protected void onEvent() throws Exception {
        Log.i(TAG, "onEvnet()");
        // This engine is passed along, so writers created for the event can report back through
        // the listener methods below.
        mUnitManager.setEvent(mContentsHelper, this);
    }

    @Override
    protected void onRelease() {
    }

    @Override
    public void onFileCreated(FileWriter writer, File file, long createdTime) {
        // Any writer other than NormalFileWriter is treated as the event writer.
        if (writer instanceof NormalFileWriter)
            onNormalFileStart(file, createdTime);
        else
            onEventFileStart(file, createdTime);
    }

    @Override
    public void onFileClosed(FileWriter writer, File file, long closedTime) {
        if (writer instanceof NormalFileWriter)
            onNormalFileStop(file, closedTime);
        else
            onEventFileStop(file, closedTime);
    }

    @Override
    public void onMaxDurationReached(FileWriter writer) {
        // Only logged; the engine takes no further action here.
        Log.e(TAG, "onMaxDurationReached : " + writer.getClass().getSimpleName());
    }

    @Override
    public void onError(FileWriter writer, Throwable throwable) {
        Log.e(TAG, "onError : " + writer.getClass().getSimpleName());
        // Writer failures reach the base engine as RUNNING_ERROR, with the original cause.
        onError(BlackboxError.RUNNING_ERROR, throwable);
    }

    /**
     * Counts directory entries whose whole name is cpu followed by one digit, so cpufreq and
     * cpuidle are left out. If the listing fails, listFiles gives null, and the resulting
     * exception falls through to the fallback of 1.
     */
    private int getCpuCoreCount() {
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        try {
            File dir = new File("sys/devices/system/cpu/");

            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            Log.e(TAG, "getCpuInfo() : " + e.getMessage());
        }

        return 1;
    }

}
