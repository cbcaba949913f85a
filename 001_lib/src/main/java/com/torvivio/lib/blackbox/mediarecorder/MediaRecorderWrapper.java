/*
 * Wraps one MediaRecorder recording into a file path given at construction. Callers set the
 * camera, surface and error listener first, then call prepare(params), then start(), and finally
 * stop(). prepare builds a fresh recorder, unlocks the camera for it, applies the parameters in
 * the order MediaRecorder requires and ends with prepare(). stop releases the recorder and locks
 * the camera again. The wrapper is also the recorder's error and info listener: it forwards
 * unknown errors to the caller and only logs the rest.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Surface;

import com.torvivio.lib.Util;
import com.torvivio.lib.blackbox.log.Log;

public class MediaRecorderWrapper implements MediaRecorder.OnInfoListener, MediaRecorder.OnErrorListener {
    static final String TAG = "mr-wrapper";

    /**
     * Receives only MEDIA_RECORDER_ERROR_UNKNOWN; see onError.
     */
    public interface OnMediaRecorderErrorLinstener {
        void onUnkownError();
    }

    private MediaRecorder mRecorder;
    private String mFilePath;
    private Surface mSurface;
    /**
     * Unlocked in prepare so the recorder can drive it, and locked again in stop.
     */
    private Camera mCamera;
    private MediaRecorderParameters mParams;
    private OnMediaRecorderErrorLinstener listener;

    /**
     * Only stores the path; no recorder exists until prepare runs.
     */
    public MediaRecorderWrapper(String filePath) throws Exception {
        mFilePath = filePath;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setOnMediaRecorderErrorListener(OnMediaRecorderErrorLinstener l) {
        listener = l;
    }

    /**
     * Null before the first prepare; after stop it returns the released instance.
     */
    public MediaRecorder getMediaRecorder() {
        return mRecorder;
    }

    /**
     * params must not be null, because prepare dereferences it on every setting. Each call creates
     * a new MediaRecorder without releasing the previous one.
     */
    public void prepare(MediaRecorderParameters params) throws Exception {
        mParams = params;
        prepare();
    }

    /**
     * Valid only after prepare; before it mRecorder is null and this throws NullPointerException.
     */
    public void start() throws Exception {
        mRecorder.start();
    }

    /**
     * A failed stop is only logged, and the finally block releases the recorder either way. The
     * camera is then relocked; a RuntimeException there is ignored, including the
     * NullPointerException thrown when no camera was set.
     */
    public void stop() {
        try {
            mRecorder.stop();
        } catch (Exception e) {
            Log.e(TAG, "stop() has error : " + e.getMessage());
        } finally {
            mRecorder.release();
        }
        try {
            mCamera.lock();
        } catch (RuntimeException e) {
            // ignore
        }
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {
        // Only MEDIA_RECORDER_ERROR_UNKNOWN reaches the listener. Every other error code is only logged.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN:
                if (listener != null)
                    listener.onUnkownError();
                break;
        }
        // Runs for every error code, including the unknown one already forwarded above.
        Log.w(TAG, "MediaRecorder onError what=" + what);
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Max duration and max file size are only logged; other info codes are ignored.
        switch (what) {
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
                Log.i(TAG, "MEDIA_RECORDER_INFO_MAX_DURATION_REACHED");
                break;
            case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
                Log.i(TAG, "MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED");
                break;

        }
    }

    /**
     * MediaRecorder checks call order: sources before output format, format before file, size and
     * encoders, and prepare() last. Reordering these calls makes the recorder throw
     * IllegalStateException.
     */
    private void prepare() throws Exception {
        mRecorder = new MediaRecorder();

        if (mCamera != null) {
            // The camera must be unlocked before it is handed to the recorder, or the recorder
            // cannot take it over.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
        }

        mRecorder.setOnErrorListener(this);
        mRecorder.setOnInfoListener(this);

        // set source
        if (mParams.getVideoSource() != -1) {
            mRecorder.setVideoSource(mParams.getVideoSource());
        }
        if (mParams.getAudioSource() != -1) {
            mRecorder.setAudioSource(mParams.getAudioSource());
        }

        // Set unconditionally, right after the sources and before any encoder setting.
        mRecorder.setOutputFormat(mParams.getFileFormat());
        mRecorder.setOutputFile(mFilePath);
        Log.i(TAG, "[prepare] setOutputFile done");
        if (mParams.getMaxDuration() != -1) {
            mRecorder.setMaxDuration(mParams.getMaxDuration());
        }

        // set encoder sources
        if (mParams.getVideoCodec() != -1) {
            // Frame size is passed without a -1 check; see MediaRecorderParameters.
            mRecorder.setVideoSize(mParams.getVideoFrameWidth(),
                    mParams.getVideoFrameHeight());

            if (mParams.getVideoFrameRate() != -1) {
                mRecorder.setVideoFrameRate(mParams.getVideoFrameRate());
            }
            if (mParams.getVideoBitRate() != -1) {
                mRecorder.setVideoEncodingBitRate(mParams.getVideoBitRate());
            }
            mRecorder.setVideoEncoder(mParams.getVideoCodec());
        }

        // Audio encoding is configured only when an audio source was also set above, matching the
        // source check at the top.
        if (mParams.getAudioCodec() != -1 && mParams.getAudioSource() != -1) {
            if (mParams.getAudioChannel() != -1) {
                mRecorder.setAudioChannels(mParams.getAudioChannel());
            }
            if (mParams.getAudioSamplingRate() != -1) {
                mRecorder.setAudioSamplingRate(mParams.getAudioSamplingRate());
            }
            if (mParams.getAudioBitRate() != -1) {
                mRecorder.setAudioEncodingBitRate(mParams.getAudioBitRate());
            }
            mRecorder.setAudioEncoder(mParams.getAudioCodec());
        }

        if (mSurface != null) {
            mRecorder.setPreviewDisplay(mSurface);
        }

        // Both a positive angle and Gingerbread or later are required; the helper checks the
        // version again.
        if (mParams.getVideoOrientation() > 0
                && Util.isSupportedVersion(Build.VERSION_CODES.GINGERBREAD)) {
            setOrientationHint(mRecorder, mParams.getVideoOrientation());
        }

        // IMPORTANT: this line must be the last line after set method
        mRecorder.prepare();
    }

    /**
     * Any exception from setOrientationHint is swallowed, so the recording goes ahead without a
     * rotation hint.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private void setOrientationHint(MediaRecorder recorder, int degrees) {
        if (Util.isSupportedVersion(Build.VERSION_CODES.GINGERBREAD)) {
            try {
                recorder.setOrientationHint(mParams.getVideoOrientation());
            } catch (Exception e) {
                // No method setOrientationHint() exception.
            }
        }
    }
}
