/*
 * Runs a thread that cuts a stream of encoded access units into consecutive MP4 files. run waits
 * for a video unit, opens a file stamped with that unit's timestamp and writes the unit. It then
 * hands over to a write loop, video-only or audio-plus-video, chosen once in the constructor,
 * which keeps writing until the target duration is reached; the file is then closed and the next
 * one opened. Subclasses supply the unit queues, codec config and files, while the video, audio
 * and duration timestamps are shared state reset for each file. An EOF unit or an error ends the
 * thread after the open file is closed.
 */
package com.torvivio.lib.blackbox.writer;

import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnit;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;
import com.torvivio.lib.blackbox.mediacodec.buffer.FrameBuffer;
import com.torvivio.lib.blackbox.mediacodec.buffer.NativeBuffer;
import com.torvivio.lib.mp4.writer.MP4WriterNew;

import java.io.File;
import java.io.IOException;

public abstract class FileWriter implements Runnable {
    protected String TAG = "f-wrt";
    private static int instanceCount = 0;

    public static final int FILE_WRITER_ERROR_IO_EXCEPTION = 2;

    public interface OnInfoListener {
        void onFileCreated(FileWriter writer, File file, long createdTime);

        void onFileClosed(FileWriter writer, File file, long closedTime);

        void onMaxDurationReached(FileWriter writer);
    }

    public interface OnErrorListener {
        void onError(FileWriter writer, Throwable error);
    }

    private int mVideoWidth;
    private int mVideoHeight;

    private int mOrientation = 0;

    private boolean mHasAudio;

    /**
     * Segment length in the units of frame intervals; zero or below, the default -1 included,
     * means no limit, so a file ends only on EOF or an error.
     */
    public long mTargetDuration = -1;

    /**
     * Thrown to unwind the write loops when a unit marked EOF arrives; because it extends
     * InterruptedException, run must catch it before that class.
     */
    public class EndOfFrameException extends InterruptedException {
    }

    /**
     * Video-only loop: writes units until the video timestamp reaches the target, polling every
     * 500 ms while the queue is empty; duration follows the video timestamp.
     */
    private FrameWriter mVideoFrameWriter = new FrameWriter() {
        @Override
        public void doWrite() throws Exception {
            AccessUnit au;

            while (mIsRun && !checkCompletion(mVideoTimestamp)) {
                au = getVideoAu();
                if (au != null) {
                    if (au.isEOF) {
                        // The EOF unit itself is not written; the exception skips the rest of this
                        // file and run closes it.
                        throw new EndOfFrameException();
                    }
                    writeVideoFrame(au);
                    mDuration = mVideoTimestamp;
                } else {
                    Thread.sleep(500);
                }
            }
        }
    };

    /**
     * Audio-plus-video loop: each pass writes at most one video unit, then audio until its
     * timestamp reaches the video's or its queue runs dry, then sleeps 100 ms.
     */
    private FrameWriter mAVFrameWriter = new FrameWriter() {

        @Override
        public void doWrite() throws Exception {
            AccessUnit au;
            boolean isCompleteVideo = false;
            boolean isCompleteAudio = false;
            boolean isVideoEOF = false;
            boolean isAudioEOF = false;

            while (mIsRun) {
                // Once video reaches the target no more video is read, and the loop only waits for
                // audio.
                if (!isCompleteVideo) {
                    au = getVideoAu();
                    if (au != null) {
                        if (au.isEOF) {
                            // The EOF flag is acted on only after this pass's audio is written, so
                            // pending audio units still reach the file.
                            isVideoEOF = true;
                            Log.d(TAG, Thread.currentThread().getName()
                                    + "> doWrite() : video au is eof");
                        } else {
                            writeVideoFrame(au);
                            isCompleteVideo = checkCompletion(mVideoTimestamp);
                        }
                    }
                }

                // Stops when the audio queue is empty, so a missing audio unit never holds up
                // video, not even once video is complete.
                while (!isCompleteAudio && mAudioTimestamp < mVideoTimestamp) {
                    au = getAudioAu();
                    if (au != null) {
                        if (au.isEOF) {
                            Log.d(TAG, Thread.currentThread().getName()
                                    + "> doWrite() : audio au is eof");
                            isCompleteAudio = true;
                            isAudioEOF = true;
                            break;
                        }

                        writeAudioFrame(au);
                    } else {
                        // With video complete, an empty audio queue ends audio as well; before
                        // that, it only ends this pass.
                        isCompleteAudio = isCompleteVideo;
                        break;
                    }
                }

                // Duration is the longer of the two tracks and gives closeMP4Writer the closed
                // time.
                mDuration = mVideoTimestamp > mAudioTimestamp ? mVideoTimestamp : mAudioTimestamp;

                // Once video is complete, audio counts as complete as soon as it has caught up or
                // its queue is empty.
                if (isCompleteVideo && mAudioTimestamp >= mVideoTimestamp) {
                    isCompleteAudio = true;
                }

                if (isVideoEOF) {
                    Log.i(TAG, Thread.currentThread().getName()
                            + "> EndOfFrameException() : " + isVideoEOF + " / " + isAudioEOF);
                    throw new EndOfFrameException();
                }

                if (isCompleteVideo && isCompleteAudio) {
                    Log.i(TAG, Thread.currentThread().getName()
                            + "> complete write..");
                    break;
                }

                // Interrupts during this pause are ignored, so only mIsRun, EOF, completion or an
                // exception ends the loop.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }

            // Audio written past the video end is carried into the next file's starting audio
            // timestamp; e.g. audio 60100 against video 60033 gives 67, while audio behind video
            // gives 0. This is skipped when EOF throws.
            mAudioStartTimestamp = mAudioTimestamp - mVideoTimestamp;
            if(mAudioStartTimestamp < 0) {
                mAudioStartTimestamp = 0;
            }

            Log.d(TAG, Thread.currentThread().getName() + "> audio ts = "
                    + mAudioTimestamp + "(" + mAudioStartTimestamp + ") video ts = " + mVideoTimestamp);

        }
    };

    protected FrameWriter mFrameWriter;

    protected boolean mIsRun = false;
    protected OnInfoListener mOnInfoListener;
    protected OnErrorListener mOnErrorListener;
    private long mFileCreateTime;
    /**
     * Fixed audio frame size and count, passed with every audio frame and used as the audio
     * track's sample size.
     */
    protected int mAudioFrameSize = AccessUnitManager.AUDIO_FRAME_SIZE;
    protected int mAudioFrameCount = AccessUnitManager.AUDIO_FRAME_COUNT;
    protected MP4WriterNew mMP4Writer;
    private File mFile;

    /**
     * Created once per instance, so start may be called only once; a second Thread.start throws
     * IllegalThreadStateException.
     */
    protected final Thread mFileWriterThread;

    NativeBuffer mNativeBuffer;

    public FileWriter(int videoWidth, int videoHeight, boolean hasAudio) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        // The loop chosen here holds for the writer's whole life.
        if (hasAudio) {
            mFrameWriter = mAVFrameWriter;
        } else {
            mFrameWriter = mVideoFrameWriter;
        }

        mHasAudio = hasAudio;

        // Names come from a counter shared by all writers, giving wrt#0, wrt#1 and so on.
        mFileWriterThread = new Thread(this, "wrt#" + instanceCount++);
        mNativeBuffer = NativeBuffer.getInstance();
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public void setTargetDuration(long targetDuration) {
        mTargetDuration = targetDuration;
    }

    /**
     * mIsRun is set before the thread starts, since run exits at once if it reads false.
     */
    public void start() {
        mIsRun = true;
        mFileWriterThread.start();
    }

    /**
     * Only waits, at most 5 seconds, for the writer thread to end; it clears no flag, so the
     * thread ends on its own through an EOF unit or an error, and an interrupt while waiting is
     * ignored.
     */
    public void stop() {
        Log.d(TAG, mFileWriterThread.getName() + "  stop@" + mFileWriterThread.isAlive());
        try {
            if (mFileWriterThread.isAlive()) {
                mFileWriterThread.join(5000);
            }
        } catch (InterruptedException ex) {
        }

        Log.d(TAG, "stop@" + mFileWriterThread.getName());
    }

    private long mDuration = 0;

    public long mVideoTimestamp = 0;
    private long mAudioTimestamp = 0;
    private long mAudioStartTimestamp = 0;

    @Override
    public void run() {
        Log.d(TAG,
                Thread.currentThread().getName()
                        + "> start");
        try {
            AccessUnit au;
            // Each pass produces one file: it waits for a video unit, opens a file at that unit's
            // timestamp, and closes it once the write loop returns.
            while (mIsRun) {
                au = getVideoAu();
                if (au != null) {
                    if (au.isEOF) {
                        Log.w(TAG, Thread.currentThread()
                                .getName() + "> video is eof");
                        throw new EndOfFrameException();
                    }

                    createNewMP4Writer(au.getTimestamp());
                    // Timestamps restart for each file, so samples are written relative to the
                    // file start; audio keeps the offset carried from the previous file.
                    resetTimestamp();

                    writeVideoFrame(au);
                    // Writing the first unit before doWrite means a file holds at least that unit,
                    // even when the target is already reached.
                    mFrameWriter.doWrite();

                    closeMP4Writer();
                } else {
                    Thread.sleep(500);
                }
            }
        } catch (EndOfFrameException e) {
            Log.i(TAG, Thread.currentThread().getName() + " >> EOF");
        } catch (InterruptedException e) {
            Log.e(TAG, Thread.currentThread().getName(), e);
        } catch (Exception e) {
            Log.e(TAG, Thread.currentThread().getName(), e);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, e);
            }
        }

        // Closes whatever file is still open after any exit; closeMP4Writer does nothing further
        // when none is.
        closeMP4Writer();
        Log.d(TAG,
                Thread.currentThread().getName()
                        + "> finish");
    }

    /**
     * True only with a positive target and a timestamp at or past it; e.g. target 60000 with
     * timestamp 60033 completes, while a target of -1 never does.
     */
    private boolean checkCompletion(long timestamp) {
        if (mTargetDuration > 0 && timestamp >= mTargetDuration) {
            return true;
        }

        return false;
    }

    /**
     * Opening a file while one is open closes and reports the old one first, so at most one writer
     * exists.
     */
    protected void createNewMP4Writer(long createdTime) throws Exception {
        if (mMP4Writer != null) {
            closeMP4Writer();
        }

        mFileCreateTime = createdTime;
        mFile = onFileCreate(createdTime);
        mMP4Writer = new MP4WriterNew(mFile);
        mMP4Writer.setVideoSampleType(2);
        mMP4Writer.setVideoFrameSize(mVideoWidth, mVideoHeight);
        mMP4Writer.setVidoeDecodingInfo(getVideoConfig());

        // Zero or below leaves orientation unset on the writer.
        if (mOrientation > 0) {
            mMP4Writer.setVideoOrientation(mOrientation);
        }

        // The audio track is declared only when audio was enabled in the constructor.
        if (mHasAudio) {
            mMP4Writer.setAudioSampleType(1);
            mMP4Writer.setAudioampleSize(mAudioFrameSize);
        }

        mMP4Writer.prepare();

        // Listeners hear of the file only after prepare returns.
        if (mOnInfoListener != null) {
            mOnInfoListener.onFileCreated(this, mFile, mFileCreateTime);
        }

        Log.i(TAG, "create movie writer");
    }

    /**
     * Once the writer is null, repeated calls only log.
     */
    public void closeMP4Writer() {
        if (mMP4Writer != null) {
            // A file that cannot be finished is dropped and reported as an error, not as closed.
            try {
                mMP4Writer.close();
            } catch (RuntimeException e) {
                mMP4Writer = null;
                Log.e(TAG, "close movie writer", e);
                if (mOnErrorListener != null) {
                    mOnErrorListener.onError(this, e);
                }
                return;
            }
            // The writer is cleared before the callbacks run, so a later call here does not close
            // it again.
            mMP4Writer = null;

            onFileClosed(mFile);

            if (mOnInfoListener != null) {
                // Closed time is the creation time plus the longer track's duration; e.g. created
                // at 1000 with duration 60033 reports 61033.
                mOnInfoListener.onFileClosed(this, mFile, mFileCreateTime + mDuration);
            }
        }

        Log.i(TAG, "close movie writer");
    }

    /**
     * Clears video and duration to zero but starts audio at the offset carried from the previous
     * file's audio-plus-video loop, zero for the first file.
     */
    private void resetTimestamp() {
        mAudioTimestamp = 0;
        mVideoTimestamp = 0;
        mDuration = 0;

        // keep audio shift info.
        mAudioTimestamp = 0;
        mVideoTimestamp = 0;
        mAudioTimestamp = mAudioStartTimestamp;
    }

    /**
     * Scratch buffer shared by all video frames of this writer; it only grows, to the largest
     * frame seen.
     */
    byte[] buffer = new byte[256 * 1024];

    protected void writeVideoFrame(AccessUnit au) throws IOException {
        for (FrameBuffer frame : au) {
            // A frame larger than the buffer replaces it; e.g. a 300000-byte frame gets a new
            // buffer of exactly that size.
            if(buffer.length < frame.size) {
                buffer = new byte[frame.size];
            }

            // The frame lives in native memory at frame.ptr and is copied into the Java buffer
            // before writing; the copy must come before remove frees that memory.
            mNativeBuffer.nativeCopy(buffer, frame.ptr, frame.size);
            mMP4Writer.writeVideoFrame(mVideoTimestamp, buffer, 0, frame.size, frame.isIdr);
            // Each frame is stamped before its own interval is added, so the first frame of a file
            // is at 0.
            mVideoTimestamp += frame.interval;

            // Native memory is freed only for units that are not reused.
            if (!au.isReused) {
                mNativeBuffer.remove(frame.ptr);
            }
        }
    }

    /**
     * Audio frames carry their data in a Java array, so no native copy is made; only the audio
     * timestamp advances.
     */
    private void writeAudioFrame(AccessUnit au) throws IOException {
        for (FrameBuffer frame : au) {
            mMP4Writer.writetAuidoFrame(
                    frame.frame, mAudioFrameSize, mAudioFrameCount);
            mAudioTimestamp += frame.interval;
        }
    }

    /**
     * Hooks for subclasses: the file to write, a close callback, the video codec config, and the
     * video and audio unit queues, whose null results the loops treat as empty.
     */
    protected abstract File onFileCreate(long createdTime);

    protected abstract void onFileClosed(File file);

    protected abstract byte[] getVideoConfig();

    protected abstract AccessUnit getVideoAu();

    protected abstract AccessUnit getAudioAu();

    public interface FrameWriter {
        void doWrite() throws Exception;
    }
}
