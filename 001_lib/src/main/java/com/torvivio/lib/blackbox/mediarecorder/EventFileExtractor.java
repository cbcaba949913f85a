/*
 * Copies a time window out of a finished recording into a new MP4 file on its own thread, then
 * reports the destination path to a listener as extracted or failed. The window ends mPostDuration
 * before the end of the source and starts mPrevDuration before that point, clamped at zero. The
 * reader is positioned at that start. Audio samples are copied first, then video samples, and each
 * stream's timestamps are rebased to its own first sample. The reader is closed whether or not
 * extraction succeeds.
 */
package com.torvivio.lib.blackbox.mediarecorder;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.writer.MP4Writer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.NoSuchElementException;

public class EventFileExtractor extends Thread {
    private static int instance = 0;
    static final String TAG;
    static {
        TAG = "e-ettr " + "#" + instance;
    }

    private final String mSrcPath;
    private final String mDestPath;

    private final int mPrevDuration;
    private final int mExtractDuration;
    private final int mPostDuration;

    private final int mVideoOrientation;
    private EventFileExtractorListener mEventFileExtractorListener;

    /** video frame width */
    private int mVideoFrameWidth;
    /** video frame height */
    private int mVideoFrameHeight;

    public interface EventFileExtractorListener {
        void onExtracted(String filePath);
        void onError(String filePath);
    }

    /**
     * A null path throws IllegalStateException and a missing source file throws
     * FileNotFoundException, both before any field is set, so no extractor is returned in either
     * case.
     */
    public EventFileExtractor(String srcPath, String dstPath,
            int prevDuration, int extractDuration, int videoOrientation, EventFileExtractorListener listener) throws FileNotFoundException {
        super(TAG);
        Log.d(TAG, "ef-extractor@" + dstPath);

        if (srcPath == null || dstPath == null) {
            throw new IllegalStateException();
        }

        File f = new File(srcPath);
        if (!f.exists()) {
            throw new FileNotFoundException();
        }

        mSrcPath = srcPath;
        mDestPath = dstPath;

        mPrevDuration = prevDuration;
        mExtractDuration = extractDuration;
        // The part of the window after the event time: extracting 20000 with 8000 before the event
        // leaves 12000 after it.
        mPostDuration = mExtractDuration - mPrevDuration;

        mVideoOrientation = videoOrientation;
        mEventFileExtractorListener = listener;
    }

    @Override
    public void run() {
        Log.d(TAG, "[+] run()");

        try {
            // extract logs and rethrows its exceptions, so a failed extraction reaches onError, as
            // does an exception thrown from onExtracted. The listener must not be null.
            extract(mSrcPath, mDestPath);
            mEventFileExtractorListener.onExtracted(mDestPath);

        } catch (Exception e) {
            Log.e(TAG, "ef-extractor thread : ", e);
            mEventFileExtractorListener.onError(mDestPath);
        }

        Log.i(TAG, "ef-extractor thread exit!!");
    }

    private void extract(String srcFile, String destFile) throws Exception {
        Log.d(TAG, "+++++ extract() : " + destFile);

        SampleReader reader = null;

        try {
            reader = new SampleReader(srcFile);
            mVideoFrameWidth = reader.getVideoFrameWidth();
            mVideoFrameHeight = reader.getVideoFrameHeight();

            // With a source duration of 60 and the durations above, getExtractTime gives 60000 -
            // 12000 = 48000, so copying asks to start at 40000.
            long eventTime = getExtractTime(reader.getDuration());
            long startTime = eventTime - mPrevDuration;
            if (startTime < 0) {
                startTime = 0;
            }

            // The reader may settle on a start other than the one asked for, and the stop time is
            // counted from that real start, so extractDuration always equals mExtractDuration.
            long realStartTime = reader.setStartTimestamp(startTime);
            long stopTime = realStartTime + mExtractDuration;
            int extractDuration = (int) (stopTime - realStartTime);

            Log.d(TAG, mVideoFrameWidth + " x " + mVideoFrameHeight);
            Log.i(TAG, "extract() : " + realStartTime + "/" + startTime + "-" + stopTime + "/" + extractDuration);

            // setup mp4 writer
            MP4Writer writer = setupMP4Writer(destFile, reader.getVideoFrameWidth(), reader.getVideoFrameHeight(),
                    reader.getVideoDecodingInfo(), mVideoOrientation);

            // An audio track is added only when the source has audio, and it reuses the source's
            // sample description.
            if (reader.hasAudio()) {
                writer.setAudioSampleType(MP4Box.SampleType.SOUND);
                writer.setAudioStsd(reader.getAudioStsd());
            }

            writer.prepare();

            long t = 0;
            long startTimestamp = -1;
            // at first write audio samples
            while (reader.hasAudio()) {
                SampleReader.Sample sample = reader.getAudioSample();
                if (sample == null) {
                    if (reader.isEOF()) {
                        Log.w(TAG, "extract() : EOF");
                    }
                    break;
                }

                // The first sample sets the base, so the copied audio starts at 0 wherever it sits
                // in the source.
                if (startTimestamp != -1) {
                    t = sample.timestamp - startTimestamp;
                } else {
                    startTimestamp = sample.timestamp;
                    t = 0;
                }

                writer.writeAudioFrame(t, sample.stream);
                // check end
                if (t >= extractDuration) {
                    break;
                }
            }

            t = 0;
            startTimestamp = -1;
            // and video samples
            while (true) {
                SampleReader.Sample sample = reader.getSample();
                if (sample == null) {
                    if (reader.isEOF()) {
                        Log.w(TAG, "extract() : EOF");
                    }
                    break;
                }

                // Video is rebased separately from audio, so both tracks begin at 0 even when
                // their first samples differ in time.
                if (startTimestamp != -1) {
                    t = sample.timestamp - startTimestamp;
                } else {
                    startTimestamp = sample.timestamp;
                    t = 0;
                }

                writer.writeVideoFrame(t, sample.stream, sample.isIDR);
                // check end
                if (t >= extractDuration) {
                    break;
                }
            }

            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "extract()", e);
            throw e;
        } catch (NoSuchElementException e) {
            Log.e(TAG, "extract()", e);
            throw e;
        } catch (Exception e) {
            Log.e(TAG, "extract()", e);
            throw e;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        Log.d(TAG, "[-] extract()");
    }

    private long getExtractTime(int duration) {
        // The source duration is multiplied by 1000 and the post-event part is removed; a source
        // shorter than that part gives 0, so the window then starts at the beginning.
        long time = duration * 1000;
        time -= mPostDuration;

        if (time < 0) {
            time = 0;
        }

        return time;
    }

    /**
     * Sets up only the video track; extract adds any audio track and calls prepare before writing
     * the first sample.
     */
    private MP4Writer setupMP4Writer(String filePath, int width, int height, byte[] decodingInfo, int videoOrientation) throws IOException {
        MP4Writer writer = new MP4Writer(filePath);

        writer.setVideoSampleType(MP4Box.SampleType.VISUAL);
        writer.setVideoFrameSize(width, height);
        writer.setAVC1(decodingInfo);
        writer.setVideoOrientation(videoOrientation);

        Log.e(TAG, "create new movie file: " + filePath);
        return writer;
    }
}
