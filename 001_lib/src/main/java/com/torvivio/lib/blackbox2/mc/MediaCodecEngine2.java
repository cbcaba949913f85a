/*
 * Records camera video through an H.264 encoder and, when the config has audio, microphone audio
 * through an AMR encoder. Both encoders push their output into an AccessUnitManager, which a
 * NormalFileWriter drains into normal files of the configured duration. The BlackboxEngine hooks
 * drive the lifecycle: onPrepare builds the chain, onStart opens audio, camera and writer, and
 * onStop tears them down. Writer callbacks return through the listener methods and are routed to
 * the base class's normal-file or event-file notifications.
 */
package com.torvivio.lib.blackbox2.mc;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.AudioReader;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;
import com.torvivio.lib.blackbox.mediacodec.encoder.AMREncoder;
import com.torvivio.lib.blackbox.writer.FileWriter;
import com.torvivio.lib.blackbox.writer.NormalFileWriter;
import com.torvivio.lib.media.camera.CameraNew;
import com.torvivio.lib.media.codec.H264EncoderL;

import java.io.File;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaCodecEngine2 extends BlackboxEngine implements FileWriter.OnInfoListener, FileWriter.OnErrorListener {

    final String TAG = "c::engine2";

    private NormalFileWriter mNormalFileWriter;

    private H264EncoderL mH264Encoder;

    private AudioReader mAudioReader;
    private AMREncoder mAMREncoder;

    /**
     * Buffer shared between producers and consumer: the encoders write into it through
     * videoCallback and audioCallback, and the writers read from it. It is created and started in
     * onPrepare.
     */
    private AccessUnitManager mUnitManager;

    public MediaCodecEngine2(Context context, Looper looper) {
        super(context, looper);
    }

    @Override
    public void setCameraExposure(int exposure) throws IllegalArgumentException {
        // Delegates to the camera built in onPrepare, so it needs a prepared, not yet stopped
        // engine.
        mCameraNew.setCameraExposureCompensation(exposure);
    }

    @Override
    public void setCameraFocusMode(int focusMode) throws IllegalArgumentException {
        mCameraNew.setFocusMode(focusMode);

    }

    @Override
    public int getMaxExposureCompensation() {
        // Any failure of the range lookup, including a missing camera, yields 0 instead of
        // propagating.
        try {
            return mCameraNew.getAeCompensationRange().getUpper();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getMinExposureCompensation() {
        try {
            return mCameraNew.getAeCompensationRange().getLower();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public List<Integer> getControlAfAvailableModes() {
        return mCameraNew.getControlAfAvailableModes();
    }

    @Override
    protected void onPrepare() throws Exception {
        // The manager must exist before the encoders, because each encoder is built around one of
        // its callbacks.
        mUnitManager = new AccessUnitManager(mConfig);
        mUnitManager.start();

        mH264Encoder = new H264EncoderL(mVideoWidth, mVideoHeight, mVideoBitRate, mVideoFrameRate, mUnitManager.videoCallback);
        // Without audio, the reader and AMR encoder are never built here, and onStart and onStop
        // check for null before using them.
        if (mConfig.hasAudio) {
            // The AMR encoder is sized with the reader's buffer size, the same size the reader
            // hands to it.
            mAMREncoder = new AMREncoder(mUnitManager.audioCallback, AudioReader.getBufferSizeInBytes());
            mAudioReader = new AudioReader(mAMREncoder);
        }

        mNormalFileWriter = new NormalFileWriter(mUnitManager, mContentsHelper);
        mNormalFileWriter.setOnInfoListener(this);
        mNormalFileWriter.setOnErrorListener(this);
        // Sets how long each normal file the writer produces should be.
        mNormalFileWriter.setTargetDuration(mConfig.normalDuration);

        // the camera renders into the encoder's input surface
        mCameraNew = new CameraNew(mContext, mSurfaceTexture, mTextureWidth, mTextureHeight, mH264Encoder.getSurface());
        mCameraNew.setVideoStabilization(mConfig.isVideoStabilizationEnabled);
        Log.i(TAG, "onPrepare()");
    }

    @Override
    protected void onStart() throws Exception {
        // The encoder is opened before the reader starts, so the first samples read already have
        // an open encoder to go into.
        if (mAMREncoder != null) {
            mAMREncoder.open();
        }
        if (mAudioReader != null) {
            mAudioReader.start();
        }
        // Frames begin flowing into the encoder's surface once the camera opens, and the writer
        // starts after that.
        mCameraNew.openCamera(mVideoWidth, mVideoHeight);
        mNormalFileWriter.start();
        Log.i(TAG, "onStart()");
    }

    /**
     * Each step is null-checked, so stop also runs after a partial onPrepare. The audio reader
     * stops before the encoder it feeds, and the camera closes before the video encoder, so nothing
     * is pushed into a closed encoder. The unit manager and the writer stop last.
     */
    @Override
    protected void onStop() {
        Log.t(TAG, "[+] onStop()");

        if (mAudioReader != null) {
            mAudioReader.stop();
        }
        if (mAMREncoder != null) {
            mAMREncoder.close();
        }
        if (mCameraNew != null) {
            mCameraNew.closeCamera();
            mCameraNew = null;
        }
        if (mH264Encoder != null) {
            mH264Encoder.close();
            mH264Encoder = null;
        }
        if (mUnitManager != null) {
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
        // Passes this engine as the listener. Its callbacks treat any writer that is not a
        // NormalFileWriter as the event writer.
        mUnitManager.setEvent(mContentsHelper, this);
    }

    @Override
    protected void onRelease() {
    }

    @Override
    public void onFileCreated(FileWriter fileWriter, File newFile, long startedTime) {
        // Routing is by writer type: NormalFileWriter means a normal file, and anything else is
        // reported as an event file.
        if (fileWriter instanceof NormalFileWriter)
            onNormalFileStart(newFile, startedTime);
        else
            onEventFileStart(newFile, startedTime);
    }

    @Override
    public void onFileClosed(FileWriter fileWriter, File closedFile, long closedTime) {
        if (fileWriter instanceof NormalFileWriter)
            onNormalFileStop(closedFile, closedTime);
        else
            onEventFileStop(closedFile, closedTime);
    }

    @Override
    public void onMaxDurationReached(FileWriter fileWriter) {
        // Only logged; reaching the maximum duration neither stops recording nor reports an error.
        Log.e(TAG, "onMaxDurationReached : " + fileWriter.getClass().getSimpleName());
    }

    @Override
    public void onError(FileWriter fileWriter, Throwable throwable) {
        Log.e(TAG, "onError : " + fileWriter.getClass().getSimpleName());
        // A writer failure is escalated to the base engine as a RUNNING_ERROR.
        onError(BlackboxError.RUNNING_ERROR, throwable);
    }
}
