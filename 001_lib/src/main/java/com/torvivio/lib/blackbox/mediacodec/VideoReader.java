/*
 * Takes camera preview frames from AbstractCameraRunnable, converts each in place with a native
 * color conversion and passes it to the callback. The native library loads when the class loads.
 * setOutputFormat configures the conversion from the preview size and format to the target pixel
 * format, and processFrame applies it to every frame.
 */
package com.torvivio.lib.blackbox.mediacodec;

import android.hardware.Camera;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.camera.AbstractCameraRunnable;
import com.torvivio.lib.media.ColorFormat;
import com.torvivio.lib.media.reader.MediaReader;
import com.torvivio.lib.media.reader.MediaReaderCallback;

public class VideoReader extends AbstractCameraRunnable implements MediaReader {
    final String TAG = "v-rdr";

    static {
        System.loadLibrary("color_correction");
    }

    private ColorFormat.PixelFormat mPixelFormat;
    private MediaReaderCallback mCallback;

    public VideoReader(MediaReaderCallback callback, ColorFormat.PixelFormat pixelFormat) {
        if (callback == null) {
            throw new IllegalArgumentException("must implemnet callback");
        }
        mCallback = callback;
        mPixelFormat = pixelFormat;
    }

    @Override
    protected void onPreviewStarted() {
        Log.d(TAG, "onPreviewStartd()");
    }

    @Override
    protected void onPreviewStopped() {
        Log.d(TAG, "onPreviewStopped()");
    }

    /**
     * Does nothing; the engine starts capture by calling start with a surface holder.
     */
    @Override
    public void start() {
    }

    @Override
    protected void setOutputFormat() {
        // set color conversion
        configure(mPreviewWidth, mPreviewHeight, mPreviewFormat, mPixelFormat.getValue());
    }

    /**
     * The frame is modified in place before the callback sees it, and the full array length is
     * passed with a null source.
     */
    @Override
    protected void processFrame(byte[] data, long timestamp) {
        // color correction
        colorCorrection(data);
        // pass to callback
        mCallback.onData(null, data, data.length, timestamp);
    }

    /**
     * Camera failures reach the callback as error code 0 with no source.
     */
    @Override
    protected void onError(Camera camera, Throwable throwable) {
        mCallback.onError(null, 0);
    }

    // native method
    private native void configure(int srcWidth, int srcHeight, int srcPixelFormat, int dstPixelFormat);

    private native void colorCorrection(byte[] data);
}
