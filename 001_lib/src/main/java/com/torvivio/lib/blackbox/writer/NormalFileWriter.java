/*
 * Records the normal stream into MP4 files: the base writer thread takes video and audio units
 * from the unit manager's normal queues and asks the contents helper for each new normal file by
 * creation time, while size, audio and orientation come from the helper.
 */
package com.torvivio.lib.blackbox.writer;

import com.torvivio.lib.blackbox.BlackboxContentsHelper;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnit;
import com.torvivio.lib.blackbox.mediacodec.buffer.AccessUnitManager;

import java.io.File;

public class NormalFileWriter extends FileWriter {
    private final AccessUnitManager mUnitManager;
    private final BlackboxContentsHelper mContentsHelper;

    public NormalFileWriter(
            AccessUnitManager unitManager, BlackboxContentsHelper contentsHelper) {

        super(contentsHelper.videoWidth, contentsHelper.videoHeight, contentsHelper.hasAudio);

        mUnitManager = unitManager;
        mContentsHelper = contentsHelper;
        // Orientation is set before start, so createNewMP4Writer sees it for the first file; zero
        // or below leaves it unset.
        setOrientation(contentsHelper.videoOrientation);
    }

    @Override
    protected File onFileCreate(long createdTime) {
        return mContentsHelper.newNormalFile(createdTime);
    }

    /**
     * Nothing extra is done on close; listeners are still told by closeMP4Writer.
     */
    @Override
    protected void onFileClosed(File file) {
    }

    @Override
    protected AccessUnit getVideoAu() {
        return mUnitManager.getNormalVideoAu();
    }

    @Override
    protected byte[] getVideoConfig() {
        return mUnitManager.getVideoConfig();
    }

    @Override
    protected AccessUnit getAudioAu() {
        return mUnitManager.getNormalAudioAccessUnit();
    }
}
