package com.torvivio.lib.media.reader;

/**
 * the interface for audio/video feed reader.
 */
public interface MediaReader {
    /**
     * Starts audio/video feed reader.
     */
    void start();

    /**
     * Stops audio/video feed reader.
     */
    void stop();
}
