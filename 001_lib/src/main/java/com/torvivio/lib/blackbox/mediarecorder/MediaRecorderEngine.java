/*
 * Records continuously through a MediaRecorderWrapper into a chain of normal files and turns
 * events into event files cut from them. Each normal file lasts until a countdown timer finishes;
 * the engine then stops it, waits 500 ms and starts the next one. An event shortens the current
 * file's timer to half the event duration and records one event file path. When the normal file
 * stops, an EventFileExtractor thread copies the event window out of it into that path. Stopping
 * sets mIsStopping so the timer no longer restarts recording, and it waits for the extractor
 * thread.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Looper;

import com.torvivio.lib.Util;
import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.log.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Calendar;
import java.util.Date;

public class MediaRecorderEngine extends BlackboxEngine {
    static final String TAG = "f-engine";

    private MediaRecorderParameters mMediaRecorderParams;
    private MediaRecorderWrapper mMediaRecorder;
    private MRCountDownTimer mRecTimer = null;
    /**
     * Time left on the current timer, updated by onTick and read in onEvent only for logging.
     */
    private long mRemainRecTime;

    private File mCurrNormalFile;
    /**
     * Wall-clock start of the current normal file, 0 between prepare and start.
     */
    private long mNormalStartTime = 0;

    /**
     * Set by the first event of a normal file, and cleared once its extraction thread starts or
     * fails to be created.
     */
    private String mEventFilePath = null;

    private EventFileExtractor mEventExtractor;

    private boolean mIsStopping = false;

    public MediaRecorderEngine(Context context, Looper callbackLooper) {
        super(context, callbackLooper);
    }

    @Override
    protected void onPrepare() throws Exception {
        Log.i(TAG, "onPrepare()");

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

        // Set first so that internalMediaRecorderRestart does nothing from here on.
        mIsStopping = true;
        try {
            onMediaRecorderEngineStop();
            if (mEventExtractor != null) {
                Log.d(TAG, "begin waiting event extractor");

                // Blocks until the extraction thread has ended, so its onEventFileStop call has
                // run before onStop returns.
                mEventExtractor.join();

                Log.d(TAG, "end waiting event extractor");
            }
        } catch (Exception e) {
            Log.e(TAG, "onStop error", e);
        }
    }

    @Override
    protected void onEvent() throws Exception {
        Log.i(TAG, "onEvent()");
        
        // when get event, started normal video file is should be changed to event file.
        long remainTime = mRemainRecTime;
        Log.d(TAG, "remainTime=" + remainTime + ", eventDuration=" + mConfig.eventDuration);
        
        stopRecTimer();
        // The current normal file now ends half an event duration after the event, e.g. 10000 ms
        // for an event duration of 20000.
        startRecTimer(mConfig.eventDuration / 2);

        // Only the first event creates an event file, until its extraction starts and clears the
        // path. Later events only push the timer back.
        if (mEventFilePath == null) {
            Date date = Calendar.getInstance().getTime();
            File eventFile = mContentsHelper.getNewEventFile(date);
            mEventFilePath = eventFile.getAbsolutePath();

            long normalStartTime = mNormalStartTime;
            long eventStartTime = date.getTime() - mConfig.eventDuration / 2;
            Log.d(TAG, "startTime = " + eventStartTime);
            // The event at 100000 with duration 20000 gives eventStartTime = 90000. If the normal
            // file began at 95000, which is after 90000, the start becomes 95000.
            if (normalStartTime > eventStartTime) {
                eventStartTime = normalStartTime;
            }

            onEventFileStart(eventFile, eventStartTime);
        }
    }

    @Override
    protected void onRelease() {
        
    }

    private boolean onMediaRecorderEnginePrepare() throws Exception {
        // Each prepare gets a new normal file for the current time, so every restart records into
        // a fresh file.
        mCurrNormalFile = mContentsHelper.getNewNormalFile(Calendar.getInstance().getTime());
        
        mMediaRecorder = new MediaRecorderWrapper(mCurrNormalFile.getAbsolutePath());
        mMediaRecorder.setOnMediaRecorderErrorListener(new MediaRecorderWrapper.OnMediaRecorderErrorLinstener() {
            @Override
            public void onUnkownError() {
                // Any unknown recorder error is reported as a running error with no exception.
                onError(BlackboxEngine.BlackboxError.RUNNING_ERROR, null);
            }
        });

        if (mCamera != null) {
            mMediaRecorder.setCamera(mCamera);
        }

        if (mSurfaceHolder != null) {
            mMediaRecorder.setSurface(mSurfaceHolder.getSurface());
        }

        // The parameters built in onPrepare are reused for every restart.
        mMediaRecorder.prepare(mMediaRecorderParams);
        // Reset so that an event arriving before start sees 0, and its start time is not clamped.
        mNormalStartTime = 0;
        return true;
    }

    private void onMediaRecorderEngineStart() throws Exception {
        try {
            mMediaRecorder.start();
            startRecTimer(mConfig.normalDuration);
            mNormalStartTime = System.currentTimeMillis();
            onNormalFileStart(mCurrNormalFile, mNormalStartTime);
        } catch (Exception e) {
            Log.e(TAG, "onMediaRecorderEngineStart Error : ", e);
            throw e;
        }
    }

    private void onMediaRecorderEngineStop() {
        // Cancelled first so no restart stays pending for the file being stopped.
        stopRecTimer();
        
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder = null;
        }
        
        // The same end time goes to onNormalFileStop and, through the extractor's listener, to
        // onEventFileStop.
        long endTime = System.currentTimeMillis();
        onNormalFileStop(mCurrNormalFile, endTime);
        
        // An event seen during this file is extracted from it now that recording into it has
        // stopped.
        if (mEventFilePath != null) {
            File eventFile = new File(mEventFilePath);
            extractEventFile(mCurrNormalFile.getAbsolutePath(),endTime, eventFile);
        }
    }

    @Override
    public void stop() {
        try {
            Log.d(TAG, "direct stop"); 
            // Stopped here as well, and the field cleared, so a later onMediaRecorderEngineStop
            // skips stopping it again; errors from this stop are ignored.
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder = null;
            }
        } catch (Exception e) {
            
        }
        super.stop();
    }
    
    private MediaRecorderParameters createMediaParameters() {
        MediaRecorderParameters param = new MediaRecorderParameters();

        param.setVideoFrameWidth(mVideoWidth);
        param.setVideoFrameHeight(mVideoHeight);
        param.setVideoBitRate(mVideoBitRate);
        param.setVideoFrameRate(mVideoFrameRate);
        // Orientation is set only where Util.isSupportedVersion accepts the Gingerbread version
        // code.
        if (Util.isSupportedVersion(android.os.Build.VERSION_CODES.GINGERBREAD)) {
            param.setVideoOrientation(mConfig.videoOrientation);
        }

        // Audio comes from the microphone, encoded as AMR-NB, and only when the configuration has
        // audio.
        if (mConfig.hasAudio) {
            param.setAudioSource(MediaRecorder.AudioSource.MIC);
            param.setAudioCodec(MediaRecorder.AudioEncoder.AMR_NB);
        }

        return param;
    }

    private void startRecTimer(long millisInFuther) throws Exception {
        stopRecTimer();
        // The timer ticks every second; mRemainRecTime holds the full duration until the first
        // tick.
        mRemainRecTime = millisInFuther;
        mRecTimer = new MRCountDownTimer(millisInFuther, 1000);
        mRecTimer.start();
    }

    class MRCountDownTimer extends CountDownTimer {
        public MRCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onFinish() {
            mRemainRecTime = 0;
            // A finished timer ends the current normal file and starts the next one.
            internalMediaRecorderRestart();
        }

        public void onTick(long millisUntilFinished) {
            mRemainRecTime = millisUntilFinished;
        }
    }

    private void internalMediaRecorderRestart() {
        if (!mIsStopping) {
            try {
                onMediaRecorderEngineStop();
                // Pauses 500 ms between stopping the old recorder and preparing the new one.
                Thread.sleep(500);

                if (onMediaRecorderEnginePrepare()) {
                    onMediaRecorderEngineStart();
                }
                Log.i(TAG, "restart");
            } catch (Exception e) {
                Log.e(TAG, "internal restart Error : ", e);
                // Any failure in the stop, prepare or start is reported as a running error.
                onError(BlackboxEngine.BlackboxError.RUNNING_ERROR, e);
            }
        }
    }

    private void stopRecTimer() {
        if (mRecTimer != null) {
            mRecTimer.cancel();
            mRecTimer = null;
            mRemainRecTime = 0;
        }
    }

    private void extractEventFile(final String srcFilePath, final long endTime, final File eventFile) {
        // The path and the extractor field are only changed on this engine's thread.
        synchronized (this) {
            try {
                // While an earlier extraction is still running, nothing starts and mEventFilePath
                // is kept, so the event is extracted when a later normal file stops.
                if (mEventExtractor == null || !mEventExtractor.isAlive()) {
                    // preBufferDuration becomes the extractor's time before the event, and
                    // eventDuration its total length.
                    mEventExtractor = new EventFileExtractor(srcFilePath, mEventFilePath,
                            mConfig.preBufferDuration, mConfig.eventDuration, mConfig.videoOrientation,
                            new EventFileExtractor.EventFileExtractorListener() {
                                @Override
                                public void onExtracted(String filePath) {
                                    Log.i(TAG, "Event File Extract Succeeded! - " + filePath);

                                    // Runs on the extractor thread.
                                    onEventFileStop(eventFile, endTime);
                                }
    
                                @Override
                                public void onError(String filePath) {
                                    Log.e(TAG, "Event File Extract Fail! - " + filePath);

                                    onEventFileStop(eventFile, endTime);
                                }
                            });
    
                    mEventExtractor.start();
                    // Clearing the path lets the next event create a new event file.
                    mEventFilePath = null;
                }
            } catch (FileNotFoundException e) {
                // Thrown when the normal file does not exist; the event is dropped and reported as
                // an event error.
                Log.e(TAG, "ExtractEventFile Error : ", e);
                mEventFilePath = null;
                mEventExtractor = null;
                onError(BlackboxEngine.BlackboxError.EVENT_ERROR, e);
            }
        }
    }
}
