/*
 * Reads encoded video and audio samples from an MP4 file through MP4Reader, one per call, starting
 * from a chosen time. Both streams start at EOF, so getSample and getAudioSample return null until
 * setStartTimestamp succeeds. setStartTimestamp moves the video index to a key frame and puts the
 * audio index at that key frame's timestamp, which keeps the two streams aligned. Each read looks
 * up a sample's timestamp, offset and size, fetches its bytes and advances that stream's index.
 * Any invalid lookup or failed read sets that stream's EOF flag and returns null.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.mp4.reader.MP4Reader;

import java.io.IOException;
import java.util.NoSuchElementException;

public class SampleReader {
    static final String TAG = "sample-reader";

    private final MP4Reader reader;
    /**
     * Next sample index per stream, advanced by one on every read attempt.
     */
    private int videoIndex;
    private int audioIndex;
    /**
     * Start true and become false only in setStartTimestamp; a failed read sets them back to true.
     */
    private boolean videoEof = true;
    private boolean audioEof = true;

    public SampleReader(String filePath) throws IOException {
        reader = new MP4Reader(filePath);
    }

    public int getTrackCount() {
        return reader.getTrackCount();
    }

    public boolean hasVideo() {
        return reader.hasVideo();
    }

    public boolean hasAudio() {
        return reader.hasAudio();
    }

    /**
     * The start moves to a key frame index, so the returned timestamp can differ from the one
     * requested. Reading is enabled only when that timestamp is 0 or above. Otherwise (-1, no
     * video sample) both streams stay at EOF.
     */
    public long setStartTimestamp(long millisecond) {
        // Example: a request for 5000 ms might land on a key frame at index 120 stamped 4800 ms.
        // Video then starts at 4800, and audio is looked up at 4800, not 5000.
        videoIndex = reader.getSampleKeyFrameIndexByTimestamp(millisecond);
        long timestamp = reader.getVideoSampleTimestampByIndex(videoIndex);

        if (timestamp >= 0) {
            videoEof = false;

            Log.i(TAG, "index = " + videoIndex + " : start = " + millisecond
                    + " real = " + timestamp);

            if (reader.hasAudio()) {
                audioIndex = reader.getAudioSampleIndexByTimestamp(timestamp);
                // No audio sample at the start time throws, even though video has already been
                // enabled.
                if (audioIndex == -1) {
                    throw new NoSuchElementException();
                }
                audioEof = false;
            }
        }
        return timestamp;
    }

    /**
     * Returns null when the timestamp is negative or the offset or size is 0 or less; an offset of
     * 0 counts as invalid.
     */
    private SampleInfo getVideoSampleInfo(int index) {
        SampleInfo info = null;
        long samplets = reader.getVideoSampleTimestampByIndex(index);
        long sampleOffset = reader.getSampleOffsetByIndex(index);
        long sampleSize = reader.getSampleSizeByIndex(index);
        boolean isIDR = reader.checkIDRByIndex(index);

        if (samplets >= 0 && sampleOffset > 0 && sampleSize > 0) {
            info = new SampleInfo(samplets, sampleOffset, sampleSize, isIDR);
        } else {
            Log.d(TAG, "getVideoSampleInfo() : " + samplets + "/"
                    + sampleOffset + "/" + sampleSize);
        }
        return info;
    }

    private SampleInfo getAudioSampleInfo(int index) {
        SampleInfo info = null;
        long samplets = reader.getAudioSampleTimestampByIndex(index);
        long sampleOffset = reader.getAudioSampleOffsetByIndex(index);
        long sampleSize = reader.getAudioSampleSizeByIndex(index);

        if (samplets >= 0 && sampleOffset > 0 && sampleSize > 0) {
            info = new SampleInfo(samplets, sampleOffset, sampleSize);
        } else {
            Log.d(TAG, "getAudioSampleInfo() : " + samplets + "/"
                    + sampleOffset + "/" + sampleSize);
        }
        return info;
    }

    public Sample getSample() {
        try {
            if (!videoEof) {
                // The index is taken and then advanced, so even a failed read moves past the
                // sample. A null info throws NullPointerException on info.offset, which is caught
                // below and ends the stream.
                SampleInfo info = getVideoSampleInfo(videoIndex++);
                final byte[] buf = reader.getSample(info.offset, info.size);
                // A null buffer falls through to the EOF path rather than being returned.
                if (buf != null) {
                    return new Sample(info.timestamp, buf, info.isIDR);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        } catch (NullPointerException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        }

        // Reached on every failure and on calls made after EOF; the stream stays at EOF until
        // setStartTimestamp runs again.
        videoEof = true;
        return null;
    }

    public Sample getAudioSample() {
        try {
            if (!audioEof) {
                SampleInfo info = getAudioSampleInfo(audioIndex++);
                final byte[] buf = reader.getSample(info.offset, info.size);
                if (buf != null) {
                    // Audio SampleInfo is built with the three-argument constructor, so isIDR is
                    // always false here.
                    return new Sample(info.timestamp, buf, info.isIDR);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // ignore
        } catch (NullPointerException e) {
            // ignore
        } catch (Exception e) {
            // ignore
        }

        audioEof = true;
        return null;
    }

    public byte[] getVideoDecodingInfo() {
        return reader.getVideoStsd();
    }

    public int getVideoFrameWidth() {
        return reader.getVideoFrameWidth();
    }

    public int getVideoFrameHeight() {
        return reader.getVideoFrameHeight();
    }

    public byte[] getAudioStsd() {
        return reader.getAudioStsd();
    }

    public int getAudioSampleSize() {
        return reader.getAudioSampleSize();
    }

    public int getDuration() {
        return reader.getDuration();
    }

    /**
     * Reports the video stream only; use isAudioEOF for audio.
     */
    public boolean isEOF() {
        return videoEof;
    }

    public boolean isAudioEOF() {
        return audioEof;
    }

    public void close() {
        reader.close();
    }

    /**
     * Package-private fields, readable only by classes in this package.
     */
    public static class Sample {
        final long timestamp;
        final byte[] stream;
        final boolean isIDR;

        public Sample(long timestamp, byte[] stream, boolean isIDR) {
            this.timestamp = timestamp;
            this.stream = stream;
            this.isIDR = isIDR;
        }

        Sample(long timestamp, byte[] stream) {
            this.timestamp = timestamp;
            this.stream = stream;
            this.isIDR = false;
        }
    }

    /**
     * Holds the looked-up values for one sample between the index lookup and the byte read in
     * getSample and getAudioSample.
     */
    private class SampleInfo {
        final long timestamp;
        final long offset;
        final long size;
        final boolean isIDR;

        SampleInfo(long timestamp, long offset, long size, boolean isIDR) {
            this.timestamp = timestamp;
            this.offset = offset;
            this.size = size;
            this.isIDR = isIDR;
        }

        SampleInfo(long timestamp, long offset, long size) {
            this.timestamp = timestamp;
            this.offset = offset;
            this.size = size;
            this.isIDR = false;
        }
    }
}
