/*
 * Records the event stream into MP4 files: the base writer thread takes video and audio units from
 * the unit manager's event queues and asks the contents helper for each new event file by creation
 * time, while frame size, audio presence and orientation come from the helper.
 */
package com.torvivio.lib.blackbox.writer;

import com.torvivio.lib.blackbox.BlackboxContentsHelper;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnit;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;

import java.io.File;

public class EventFileWriter extends FileWriter {
    private final AccessUnitManager mUnitManager;
    private final BlackboxContentsHelper mContentsHelper;

    public EventFileWriter(
            AccessUnitManager unitManager, BlackboxContentsHelper contentsHelper) {

        // Frame size and the audio flag must reach the base constructor, which picks the
        // audio-plus-video or video-only write loop from them.
        super(contentsHelper.videoWidth, contentsHelper.videoHeight, contentsHelper.hasAudio);

        mUnitManager = unitManager;
        mContentsHelper = contentsHelper;
        setOrientation(contentsHelper.videoOrientation);
    }

    @Override
    protected File onFileCreate(long createdTime) {
        return mContentsHelper.newEventFile(createdTime);
    }

    /**
     * Nothing extra is done on close; listeners are still told by closeMP4Writer.
     */
    @Override
    protected void onFileClosed(File file) {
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
