/*
 * Callback receiving audio/video data and error states from a MediaReader.
 */
package com.torvivio.lib.media.reader;

/**
 * the audio/video reader callback.
 */
public interface MediaReaderCallback {
    /**
     * The reader argument lets one callback serve several readers.
     */
    void onData(MediaReader mediaReader, byte[] data, int dataLen, long timestamp);
    void onError(MediaReader mediaReader, int errorState);
}
