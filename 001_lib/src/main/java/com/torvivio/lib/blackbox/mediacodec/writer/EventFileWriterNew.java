/*
 * Writes event recordings to MP4 on top of the base FileWriter. The BlackboxContentsHelper
 * supplies the frame size, the audio flag, the orientation and the event file for a timestamp. The
 * AccessUnitManager supplies the video config and the event video and audio access units. After
 * init, run keeps calling mFrameWriter.doWrite while mIsRun holds, and closes the MP4 writer when
 * the loop ends.
 */
package com.torvivio.lib.blackbox.mediacodec.writer;

import com.torvivio.lib.blackbox.BlackboxContentsHelper;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnit;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;
import com.torvivio.lib.blackbox.mediacodec.buffer.FrameBuffer;
import com.torvivio.lib.blackbox.writer.FileWriter;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public class EventFileWriterNew extends FileWriter {
    final boolean DEBUG = true;

    private final AccessUnitManager mUnitManager;
    private final BlackboxContentsHelper mContentsHelper;

    public EventFileWriterNew(AccessUnitManager unitManager, BlackboxContentsHelper contentsHelper) {
        super(contentsHelper.videoWidth, contentsHelper.videoHeight, contentsHelper.hasAudio);
        TAG = "event-w";
        mUnitManager = unitManager;
        mContentsHelper = contentsHelper;
        setOrientation(contentsHelper.videoOrientation);
    }

    public void writeVideoFrame(String path) {
        mMP4Writer.writeVideoFile(path);
    }

    public void writeVideoFrame(FrameBuffer buffer) throws IOException {
        // Only the frame's size and IDR flag are recorded, stamped with mVideoTimestamp, which
        // then grows by the frame's interval and keeps growing across calls: intervals 33 and 34
        // starting from 0 give stamps 0 and 33 and leave 67.
        mMP4Writer.writeVideoFrame(mVideoTimestamp, buffer.size, buffer.isIdr);
        mVideoTimestamp += buffer.interval;
    }

    @Override
    public void writeVideoFrame(AccessUnit au) throws IOException {
        // An access unit without a path is skipped and leaves the timestamp unchanged; otherwise
        // its file is written first, then its frames in iteration order.
        if (au.path != null) {
            writeVideoFrame(au.path);

            Iterator<FrameBuffer> itr = au.iterator();
            while (itr.hasNext()) {
                FrameBuffer fb = itr.next();
                writeVideoFrame(fb);
            }
        }
    }

    public void init(long timestamp) throws Exception {
        createNewMP4Writer(timestamp);
    }
    
    @Override
    public void run() {
        
        try {
            while (mIsRun) {
               mFrameWriter.doWrite();
            }
        } catch (EndOfFrameException ex) {
            Log.i(TAG, Thread.currentThread().getName() + ">  EOF");
        } catch (InterruptedException e) {
            Log.e(TAG, Thread.currentThread().getName(), e);
        } catch (Exception e) {
            Log.e(TAG, Thread.currentThread().getName(), e);
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, e);
            }
        }

        // Reached after a normal loop exit or after any of the caught exceptions.
        closeMP4Writer();
        Log.d(TAG, Thread.currentThread().getName() + "> finish");
    }
    

    @Override
    protected File onFileCreate(long timestamp) {
        return mContentsHelper.newEventFile(timestamp);
    }

    @Override
    protected void onFileClosed(File f) {
    }


    @Override
    protected byte[] getVideoConfig() {
        return mUnitManager.getVideoConfig();
    }

    @Override
    protected AccessUnit getVideoAu() {
        return mUnitManager.getEventVideoAu();
    }

    @Override
    protected AccessUnit getAudioAu() {
        return mUnitManager.getEventAudioAccessUnit();
    }
}
