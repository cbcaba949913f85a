/*
 * Captures microphone audio as 8 kHz mono 16-bit PCM on a dedicated thread and hands each block,
 * with a microsecond timestamp, to the callback. The constructor builds the recorder and the
 * thread, and start launches the loop. stop clears the flag and waits for the thread, which stops
 * and releases the recorder on its way out. A Java thread can start only once and the recorder is
 * released at the end, so each instance records once.
 */
package com.torvivio.lib.blackbox.mediacodec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.media.reader.MediaReader;
import com.torvivio.lib.media.reader.MediaReaderCallback;

public class AudioReader implements MediaReader, Runnable {
    final String TAG = "a-rdr";

    // audio configs
    private static final int SAMPLE_RATE_IN_HZ = 8000; // 8khz
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT; // PCM 16bit

    private AudioRecord mAudioRecord;

    private Thread mReadAudioThread;
    private volatile boolean mThreadRun = false;

    private final int FRAME_BUFFER_COUNT = 8;

    private MediaReaderCallback mCallback;

    public AudioReader(MediaReaderCallback callback) {
        mCallback = callback;
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, getBufferSizeInBytes());
        mReadAudioThread = new Thread(this, "read_audio_thread");
    }

    @Override
    public void start() {
        mThreadRun = true;
        mReadAudioThread.start();
    }

    @Override
    public void stop() {
        mThreadRun = false;
        try {
            mReadAudioThread.join();
        } catch (InterruptedException e) {
            // skip it
        }
    }

    /**
     * Smallest buffer the platform accepts for this format; the engine also sizes the AMR encoder
     * input with this value.
     */
    public static int getBufferSizeInBytes() {
        return AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG,
                AUDIO_FORMAT);
    }

    @Override
    public void run() {

        // THREAD_PRIORITY_URGENT_AUDIO = -19
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        int bufferSizeInBytes = getBufferSizeInBytes();

        byte[][] frameBuffers = new byte[FRAME_BUFFER_COUNT][bufferSizeInBytes];
        int bufferIndex = 0;

        int bytesReaded = 0;
        try {
            mAudioRecord.startRecording();
            while (mThreadRun) {
                // Rotates through eight buffers, so the array given to the callback is reused
                // eight reads later and must be consumed or copied by then.
                bufferIndex = (bufferIndex + 1) % FRAME_BUFFER_COUNT;
                final byte[] frame = frameBuffers[bufferIndex];
                bytesReaded = mAudioRecord.read(frame, 0, bufferSizeInBytes);

                mCallback.onData(this, frame, bytesReaded, System.nanoTime() / 1000L);
            }
        } catch (Exception e) {
            Log.e(TAG, "audio reader : " + e + " / " + e.getMessage());
            // Any failure ends the loop and is reported with code 0.
            mCallback.onError(this, 0);
        } finally {
            // stop throws IllegalStateException if recording never started; that exception is
            // ignored so release still runs.
            try {
                mAudioRecord.stop();
            } catch (IllegalStateException e) {
                // skip it
            }
            mAudioRecord.release();
        }
    }
}
