/*
 * Has MediaRecorder write camera frames, taken through its input surface, plus optional microphone
 * audio into a normal file. When a countdown ends, it closes that file and starts a new one. An
 * event shortens the countdown to half the event duration and reserves an event file. When the
 * current normal file is closed, an EventFileExtractor thread cuts the event clip out of it and
 * reports back. onEvent, the timer callbacks and both stop paths share the timer, mRemainRecTime,
 * mEventFilePath and mIsStopping. onStop marks the engine as stopping so a pending restart does
 * nothing, closes the file, then waits for the extractor.
 */
package com.torvivio.lib.blackbox2.mr;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;

import com.torvivio.lib.Util;
import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediarecorder.EventFileExtractor;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderParameters;
import com.torvivio.lib.blackbox.mediarecorder.MediaRecorderWrapper;
import com.torvivio.lib.media.camera.CameraNew;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MediaRecorderEngine2 extends BlackboxEngine {
    static final String TAG = "f::engine2";
    private MediaRecorderWrapper mMediaRecorder;

    /**
     * Replaced on every startRecTimer call; when it finishes, the recorder restarts into a new
     * normal file.
     */
    private MRCountDownTimer mRecTimer = null;
    /**
     * Milliseconds left on the current countdown, refreshed on each one-second tick and set to 0
     * when the timer ends or is cancelled.
     */
    private long mRemainRecTime;
    /**
     * Non-null while an event is pending, until its extraction starts. Further events reuse it
     * instead of opening a new event file.
     */
    private String mEventFilePath = null;
    /**
     * Set by onStop and cleared by onPrepare; a timer-driven restart is skipped while it is true.
     */
    private boolean mIsStopping = false;

    private MediaRecorderParameters mMediaRecorderParams;
    private EventFileExtractor mEventExtractor;

    private File mCurrNormalFile;
    /**
     * 0 from prepare until the recorder has started, then the wall-clock start time of the current
     * normal file.
     */
    private long mNormalStartTime = 0;

    public MediaRecorderEngine2(Context context, Looper looper) {
        super(context, looper);
    }
    @Override
    public void setCameraExposure(int exposure) throws IllegalArgumentException {
        mCameraNew.setCameraExposureCompensation(exposure);
    }

    @Override
    public void setCameraFocusMode(int focusMode) throws IllegalArgumentException {
        mCameraNew.setFocusMode(focusMode);

    }

    @Override
    public int getMaxExposureCompensation() {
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
    public void start() {
        Log.i(TAG, "start");
        // Only posts MSG_START; the actual start runs when that message is handled.
        sendEmptyMessage(MSG_START);
    }

    @Override
    protected void onPrepare() throws Exception {
        Log.i(TAG, "onPrepare()");
        // Cleared so timer-driven restarts work again after an earlier stop.
        mIsStopping = false;
        mMediaRecorderParams = createMediaParameters();
        onMediaRecorderEnginePrepare();
    }

    @Override
    protected void onStart() throws Exception {
        Log.i(TAG, "onStart()");
        onMediaRecorderEngineStart();
    }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop()");
        // Set before teardown so a timer finish already delivered cannot restart the recorder.
        mIsStopping = true;
        try {
            onMediaRecorderEngineStop();
            if (mEventExtractor != null) {
                Log.d(TAG, "begin waiting event extractor");
                // Blocks until the extraction thread ends, so the event clip is finished before
                // stop returns.
                mEventExtractor.join();
                Log.d(TAG, "end waiting event extractor");
            }
        } catch (Exception e) {
            // Stop failures are only logged and never reported as an engine error.
            Log.e(TAG, "onStop error", e);
        }
    }

    @Override
    protected void onEvent() throws Exception {
        Log.i(TAG, "onEvent()");
        // Read only for the log line below.
        long remainTime = mRemainRecTime;
        Log.d(TAG, "remainTime=" + remainTime + ", eventDuration=" + mConfig.eventDuration);
        // The normal-duration countdown is replaced by half the event duration, so the normal file
        // closes and extraction begins that long after the latest event. With eventDuration 20000,
        // the file closes 10000 ms after the last event.
        stopRecTimer();
        startRecTimer(mConfig.eventDuration / 2);
        // Only the first event of a pending clip creates a file and reports its start; later ones
        // just extend the countdown.
        if (mEventFilePath == null) {
            Date eventDate = Calendar.getInstance().getTime();
            File eventFile = mContentsHelper.getNewEventFile(eventDate);
            mEventFilePath = eventFile.getAbsolutePath();
            long startedTime = mNormalStartTime;
            long eventTime = eventDate.getTime();
            // The start is placed half the event duration before the event. It becomes the normal
            // start whenever recording began after that point.
            // For eventDuration 20000, an event at 100000 and a start at 95000, 90000 becomes
            // 95000. While mNormalStartTime is 0, the computed value stays.
            long startTime = eventTime - mConfig.eventDuration / 2;
            Log.d(TAG, "startTime = " + startTime);
            if (startedTime > startTime) {
                startTime = startedTime;
            }
            onEventFileStart(eventFile, startTime);
        }
    }

    @Override
    protected void onRelease() {
    }

    /**
     * Always returns true; failures surface as exceptions.
     */
    private boolean onMediaRecorderEnginePrepare() throws Exception {
        mCurrNormalFile = mContentsHelper.getNewNormalFile(Calendar.getInstance().getTime());
        mMediaRecorder = new MediaRecorderWrapper(mCurrNormalFile.getAbsolutePath());
        mMediaRecorder.setOnMediaRecorderErrorListener(new MediaRecorderWrapper.OnMediaRecorderErrorLinstener() {
            @Override
            public void onUnkownError() {
                onError(BlackboxError.RUNNING_ERROR, null);
            }
        });
        // The recorder must be prepared before its surface is read for the camera, as
        // MediaRecorder only provides the input surface after prepare.
        mMediaRecorder.prepare(mMediaRecorderParams);
        // Marks the new file as not started yet, which onEvent relies on when clamping an event's
        // start.
        mNormalStartTime = 0;
        // the camera renders into the recorder's input surface
        mCameraNew = new CameraNew(mContext, mSurfaceTexture, mTextureWidth, mTextureHeight, mMediaRecorder.getMediaRecorder().getSurface());
        mCameraNew.setVideoStabilization(mConfig.isVideoStabilizationEnabled);
        // Unlike the codec engine, the camera opens during prepare, so it is already rendering
        // when the recorder starts.
        mCameraNew.openCamera(mVideoWidth, mVideoHeight);
        return true;
    }

    private void onMediaRecorderEngineStart() throws Exception {
        try {
            mMediaRecorder.start();
            startRecTimer(mConfig.normalDuration);
            // Taken after the recorder and timer start, so it slightly trails the true start of
            // the file.
            mNormalStartTime = System.currentTimeMillis();
            onNormalFileStart(mCurrNormalFile, mNormalStartTime);
        } catch (Exception e) {
            Log.e(TAG, "onMediaRecorderEngineStart Error : ", e);
            // Rethrown so the base engine sees the start failure after it is logged.
            throw e;
        }
    }

    private void onMediaRecorderEngineStop() {
        // Cancelled first so the countdown cannot trigger a restart while the recorder is being
        // torn down.
        stopRecTimer();
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder = null;
        }
        if (mCameraNew != null) {
            mCameraNew.closeCamera();
            mCameraNew = null;
        }
        // One timestamp serves as both the normal file's stop time and the end reference passed to
        // the extractor.
        long normalEndTime = System.currentTimeMillis();
        onNormalFileStop(mCurrNormalFile, normalEndTime);
        if (mEventFilePath != null) {
            File eventFile = new File(mEventFilePath);
            // A pending event is cut from the normal file that was just closed.
            extractEventFile(mCurrNormalFile.getAbsolutePath(), normalEndTime, eventFile);
        }
    }

    @Override
    public void stop() {
        try {
            Log.d(TAG, "direct stop");
            // Stops the recorder at once on the calling thread before the base stop runs. Any
            // exception is discarded, and onStop later finds the field null and skips it.
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder = null;
            }
        } catch (Exception e) {

        }
        super.stop();
    }

    private MediaRecorderParameters createMediaParameters() {
        MediaRecorderParameters p = new MediaRecorderParameters();
        p.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        p.setVideoFrameWidth(mVideoWidth);
        p.setVideoFrameHeight(mVideoHeight);
        p.setVideoBitRate(mVideoBitRate);
        p.setVideoFrameRate(mVideoFrameRate);
        // Orientation is only set on versions the helper reports as supported.
        if (Util.isSupportedVersion(Build.VERSION_CODES.GINGERBREAD)) {
            p.setVideoOrientation(mConfig.videoOrientation);
        }
        if (mConfig.hasAudio) {
            // Audio is recorded only when the config enables it, as AMR-NB from the microphone.
            p.setAudioSource(MediaRecorder.AudioSource.MIC);
            p.setAudioCodec(MediaRecorder.AudioEncoder.AMR_NB);
        }
        return p;
    }

    private void startRecTimer(long millisInFuther) throws Exception {
        // Any running countdown is cancelled first, so only one timer is active at a time.
        stopRecTimer();
        mRemainRecTime = millisInFuther;
        // Ticks every 1000 ms, and each tick refreshes mRemainRecTime.
        mRecTimer = new MRCountDownTimer(millisInFuther, 1000);
        mRecTimer.start();
    }

    class MRCountDownTimer extends CountDownTimer {

        public MRCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            mRemainRecTime = 0;
            // Runs when a normal-duration or event countdown expires.
            internalMediaRecorderRestart();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            mRemainRecTime = millisUntilFinished;
        }
    }

    private void internalMediaRecorderRestart() {
        // Skipped once onStop has begun, so a finishing timer cannot reopen the recorder during
        // shutdown.
        if (mIsStopping)
            return;
        try {
            onMediaRecorderEngineStop();
            // Pauses 500 ms between closing the old recorder and preparing the next one.
            Thread.sleep(500);
            if (onMediaRecorderEnginePrepare())
                onMediaRecorderEngineStart();
            Log.i(TAG, "restart");
        } catch (Exception e) {
            Log.e(TAG, "internal restart Error : ", e);
            // A failed restart is reported as a RUNNING_ERROR and leaves the engine without a
            // running recorder.
            onError(BlackboxError.RUNNING_ERROR, e);
            return;
        }
    }

    private void stopRecTimer() {
        if (mRecTimer != null) {
            mRecTimer.cancel();
            mRecTimer = null;
            mRemainRecTime = 0;
        }
    }

    private void extractEventFile(String inputFilePath, final long inputEndTime, final File eventFile) {
        // The path and the extractor field are only changed on the handler thread.
        synchronized (this) {
            try {
                // A new extraction starts only when none is running. Otherwise mEventFilePath
                // stays set, and the event is extracted at the next normal file close.
                if (mEventExtractor == null || !mEventExtractor.isAlive()) {
                    // The extractor receives the source file, the reserved event path, the
                    // pre-buffer and event durations, and the video orientation.
                    mEventExtractor = new EventFileExtractor(inputFilePath, mEventFilePath, mConfig.preBufferDuration, mConfig.eventDuration,
                            mConfig.videoOrientation, new EventFileExtractor.EventFileExtractorListener() {
                        @Override
                        public void onExtracted(String filePath) {
                            Log.i(TAG, "Event File Extract Succeeded! - " + filePath);
                            // Success and failure both report the event file as stopped at the
                            // normal file's end time, so the base class always gets a stop.
                            onEventFileStop(eventFile, inputEndTime);
                        }

                        @Override
                        public void onError(String filePath) {
                            Log.e(TAG, "Event File Extract Fail! - " + filePath);
                            onEventFileStop(eventFile, inputEndTime);
                        }
                    });
                    mEventExtractor.start();
                    // Cleared once extraction begins, so the next event reserves a fresh event
                    // file.
                    mEventFilePath = null;
                }
            } catch (FileNotFoundException e) {
                Log.e(TAG, "ExtractEventFile Error : ", e);
                // The pending event is dropped and reported as an EVENT_ERROR.
                mEventFilePath = null;
                mEventExtractor = null;
                onError(BlackboxError.EVENT_ERROR, e);
            }
        }
    }
}
