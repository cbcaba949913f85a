/*
 * Reads the moov metadata of an MP4 file and expands the sample tables of the first video track
 * and the first audio track into flat per-sample lists of timestamps, file offsets and sizes.
 * Callers can then fetch any sample's bytes by index and map between milliseconds and sample or
 * key-frame indices. The constructor finds moov with a box-header walk from the file start, falls
 * back to a byte scan for the moov type, reads the box whole and hands it to parseMoovBox.
 * parseMoovBox flattens the box tree and files each table in MovieInfo under the slot of the track
 * whose hdlr was seen last; makeSampleInfoList then builds one SampleTableInfo per track. The file
 * stays open for getSample until close, which also drops both track tables.
 */
package com.torvivio.lib.mp4.reader;

import android.util.Log;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.boxes.ChunkLargeOffsetBox;
import com.torvivio.lib.mp4.boxes.ChunkOffsetBox;
import com.torvivio.lib.mp4.boxes.HandlerBox;
import com.torvivio.lib.mp4.boxes.MediaHeaderBox;
import com.torvivio.lib.mp4.boxes.MovieHeaderBox;
import com.torvivio.lib.mp4.boxes.SampleSizeBox;
import com.torvivio.lib.mp4.boxes.SampleToChunkBox;
import com.torvivio.lib.mp4.boxes.SyncSampleBox;
import com.torvivio.lib.mp4.boxes.TimeToSampleBox;
import com.torvivio.lib.mp4.boxes.TrackHeaderBox;
import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.Convertor;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class MP4Reader_new extends MP4Box {
    final String TAG = "MP4Reader";
    final boolean DEBUG = false;
    /**
     * Opened read-only in the constructor and kept open so getSample can seek into sample data
     * later; close sets it back to null.
     */
    private RandomAccessFile randomFile = null;

    private int duration; // seconds

    private int videoFrameWidth;
    private int videoFrameHeight;

    /** Movie information for both video and audio */
    private final MovieInfo movieInfo;

    /**
     * Built by makeSampleInfoList only when MovieInfo registered a track of that kind; null means
     * the track is absent, which hasVideo and hasAudio test and which close restores.
     */
    private SampleTableInfo videoSampleInfo;
    private SampleTableInfo audioSampleInfo;

    /**
     * State for the fallback byte scan in findMoov(byte[], int): leftover holds the unsearched
     * tail of the previous read so a type split across two reads is still matched, and scanOffset
     * is the file offset of the first byte of the next merged buffer.
     */
    byte[] leftover;
    long scanOffset;

    /**
     * Payload location of the moov box: offset is the file position just past its 8-byte header
     * and size is the box size minus those 8 bytes, so readFile(offset, size) returns only the
     * child boxes.
     */
    private class MoovInfo {
        long offset;
        int size;
    }

    public MP4Reader_new(String path) throws IOException {
        randomFile = new RandomAccessFile(path, "r");

        movieInfo = new MovieInfo();

        // readMoov returns null both when no moov is found and when the payload read comes back
        // short; either way the file is closed before throwing so the handle does not outlive the
        // failed constructor.
        byte[] moovBox = readMoov();
        if (moovBox == null) {
            close();
            throw new IOException();
        }

        ByteBuffer buffer = ByteBuffer.wrap(moovBox);
        parseMoovBox(buffer);
    }

    /**
     * After close, hasVideo and hasAudio report false, the config getters return null and the
     * count and by-index getters return -1, since they all test these fields; MovieInfo keeps its
     * data.
     */
    public void close() {
        close(randomFile);
        randomFile = null;

        videoSampleInfo = null;
        audioSampleInfo = null;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Counts at most one video and one audio track, because MovieInfo ignores every track after
     * the first of each kind; other handler types are never counted.
     */
    public int getTrackCount() {
        int count = 0;

        if (hasVideo()) {
            ++count;
        }

        if (hasAudio()) {
            ++count;
        }

        return count;
    }

    public boolean hasVideo() {
        return videoSampleInfo != null;
    }

    public boolean hasAudio() {
        return audioSampleInfo != null;
    }

    public int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    public int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    /**
     * Returns the stsd box rebuilt by parseMoovBox with its header in front of the body, or null
     * when the track is missing or had no stsd.
     */
    public byte[] getVideoConfig() {
        return hasVideo() ? videoSampleInfo.getConfig() : null;
    }

    public byte[] getAudioConfig() {
        return hasAudio() ? audioSampleInfo.getConfig() : null;
    }

    public int getAudioSampleSize() {
        return movieInfo.getAudioSampleSize();
    }

    /**
     * offset and size come from the sample offset and size getters; a short read or an I/O error
     * gives null, as readFile returns, rather than an exception.
     */
    public byte[] getSample(long offset, final int size) {
        return readFile(offset, size);
    }

    /**
     * index is 0-based while stss sample numbers are 1-based, hence index + 1; the loop stops at
     * the first number past the target, which relies on the list being ascending. Example: with
     * numbers 1, 31, 61, index 30 gives true and index 29 gives false at 31. A missing video track
     * throws NullPointerException, caught here as false.
     */
    public boolean checkIDRByIndex(int index) {
        try {
            for (long sampleNumber : videoSampleInfo.getSyncSampleNumberList()) {
                if (index + 1 < sampleNumber) {
                    return false;
                } else if (index + 1 == sampleNumber) {
                    return true;
                }
            }
        } catch (NullPointerException e) {
        }

        return false;
    }

    /**
     * Timestamp, offset and size counts come from stts, from stsc with stco, and from stsz
     * respectively, so a file whose tables disagree can give different counts.
     */
    public int getVideoSampleTimestampCount() {
        return hasVideo() ? videoSampleInfo.getSampleTimestampList().size() : -1;
    }
    
    public int getVideoSampleOffsetCount() {
        return hasVideo() ? videoSampleInfo.getSampleOffsetList().size() : -1;
    }
    
    public int getVideoSampleSizeCount() {
        return hasVideo() ? videoSampleInfo.getSampleSizeList().size() : -1;
    }
    
    public long getVideoSampleTimestampByIndex(int index) {
        if (videoSampleInfo != null) {
            try {
                // Converts media time units to milliseconds with the video mdhd timescale,
                // multiplying first to keep precision: a timestamp of 180000 at timescale 90000
                // gives 180000 * 1000 / 90000 = 2000.
                return videoSampleInfo.getSampleTimestampList().get(index) * 1000L / movieInfo.getTimescale(true); 
            } catch (IndexOutOfBoundsException e) {
            }
        }
        
        return -1;
    }

    /**
     * These two read the video track's lists; a missing track or an out-of-range index yields -1.
     */
    public long getSampleOffsetByIndex(int index) {
        try {
            return videoSampleInfo.getSampleOffsetList().get(index);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
    }

    public long getSampleSizeByIndex(int index) {
        try {
            return videoSampleInfo.getSampleSizeList().get(index);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * Returns the 0-based index of the last key frame whose timestamp is at or before the given
     * time, or of the first key frame when the time lies before it. Key frames come from
     * MovieInfo's sync sample numbers, which makeSampleInfoList fills with 1 to N when there is no
     * stss.
     */
    public int getSampleKeyFrameIndexByTimestamp(long milisecond) {
        // Example: at timescale 30 with one unit per sample, 1500 ms gives target 45; with key
        // samples 1, 31 and 61 (timestamps 0, 30, 60) the loop moves index to 30, then stops at 60
        // because 60 > 45, returning 30.
        long target = (milisecond * movieInfo.getTimescale(true)) / 1000L;
        List<Long> list = videoSampleInfo.getSampleTimestampList();
        Iterator<Long> iterator = movieInfo.getSyncSampleNumbers().iterator();

        long ts = 0, next = 0;
        int index = 0;
        try {
            int num = (int) (iterator.next() - 1);
            ts = list.get(num);
            index = num;

            // index keeps the last key frame at or before the target
            if (target > ts) {
                while (iterator.hasNext()) {
                    num = (int) (iterator.next() - 1);
                    next = list.get(num);
                    // Breaks before taking a key frame past the target, so index stays on the
                    // earlier one; if the list runs out, the last key frame is returned.
                    if (ts <= target && next > target) {
                        break;
                    }
                    ts = next;
                    index = num;
                }
            }

            Log.d(TAG, "target = " + target + " ts = " + ts + " index = " + index);

        } catch (IndexOutOfBoundsException e) {
        }

        // If a sync number points past the timestamp list, the index found before that point is
        // returned.
        return index;
    }

    /**
     * The audio getters detect a missing track by catching the NullPointerException from a null
     * audioSampleInfo and returning -1, whereas the video count getters test hasVideo.
     */
    public int getAudioSampleTimestampCount() {
        try {
            return audioSampleInfo.getSampleTimestampList().size();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public int getAudioSampleOffsetCount() {
        try {
            return audioSampleInfo.getSampleOffsetList().size();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public int getAudioSampleSizeCount() {
        try {
            return audioSampleInfo.getSampleSizeList().size();
        } catch (NullPointerException e) {
            return -1;
        }
    }

    public long getAudioSampleTimestampByIndex(int index) {
        try {
            return audioSampleInfo.getSampleTimestampList().get(index) * 1000L /
                    movieInfo.getTimescale(false);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
    }

    public long getAudioSampleOffsetByIndex(int index) {
        try {
            return audioSampleInfo.getSampleOffsetList().get(index);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * When stsz gave one size for all samples the size list was never built, so the constant is
     * returned for any index, even one past the last sample.
     */
    public long getAudioSampleSizeByIndex(int index) {
        try {
            if (audioSampleInfo.getSampleSize() > 0) {
                return audioSampleInfo.getSampleSize();
            }
            return audioSampleInfo.getSampleSizeList().get(index);
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * Returns the index of the first audio sample whose timestamp is at or after the target, so a
     * time between two samples rounds up; a time before the first sample gives 0 and one past the
     * last gives the list size.
     */
    public int getAudioSampleIndexByTimestamp(long milisecond) {
        try {
            long target = (milisecond * movieInfo.getTimescale(false)) / 1000L;
            Log.d(TAG, "time = " + milisecond + " / " + target + " timescale = " + movieInfo.getTimescale(false));

            long ts = 0, next = 0;
            long index = 0;
            List<Long> list = audioSampleInfo.getSampleTimestampList();
            if (target < list.get(0)) {
                return 0;
            } else {
                Iterator<Long> iter = list.iterator();
                while (iter.hasNext()) {
                    next = iter.next();
                    // Example: timestamps 0, 1024, 2048 and target 1500: 0 and 1024 both fall
                    // short, so ts advances and index reaches 2 when 2048 passes the test.
                    if (ts <= target && next >= target) {
                        break;
                    }
                    ts = next;
                    ++index;
                }
                Log.d(TAG, "ts = " + ts + " / index = " + index);
            }

            return (int) index;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Walks the moov payload as one flat sequence of box headers. Container boxes are entered by
     * reading only their 8-byte header and continuing, so their children are read next as if they
     * were siblings. Each track's tkhd and mdhd must come before its hdlr, and hdlr before the
     * stbl tables, because hdlr picks the MovieInfo slot that later boxes are filed under.
     */
    private void parseMoovBox(ByteBuffer buffer) {
        int size;
        String type;

        int timescale = 0;

        int width = 0;
        int height = 0;

        // A header with nothing after it is not read, because more than 8 bytes must remain.
        while (buffer.remaining() > 8) {
            size = (int) IsoTypeReader.readUInt32(buffer);
            type = IsoTypeReader.read4CC(buffer);

            if (type.equals("mvhd")) {
                MovieHeaderBox mvhd = new MovieHeaderBox();
                mvhd.parse(buffer);
                // Integer division truncates to whole seconds: a duration of 125500 at timescale
                // 1000 gives 125.
                duration = (int)(mvhd.getDuration() / mvhd.getTimeScale());
            } else if (type.equals("trak")) {
                continue;
            } else if (type.equals("tkhd")) {
                // Width and height wait in locals until hdlr shows whether this track is video; an
                // audio track's tkhd just overwrites them.
                TrackHeaderBox tkhd = new TrackHeaderBox();
                tkhd.parse(buffer);
                width = (int) tkhd.getWidth();
                height = (int) tkhd.getHeight();
            } else if (type.equals("mdia")) {
                continue;
            } else if (type.equals("mdhd")) {
                MediaHeaderBox mdhd = new MediaHeaderBox();
                mdhd.parse(buffer);
                // Held until this track's hdlr stores it in the track's slot.
                timescale = (int) mdhd.getTimescale();
            } else if (type.equals("hdlr")) {
                HandlerBox hdlr = new HandlerBox(size);
                hdlr.parse(buffer);
                // setVideo, setAudio and setOther decide the slot for every following table box
                // until the next hdlr; a second video or audio track gets slot -1, so its tables
                // are dropped.
                if (hdlr.getHandlerType().equals("vide")) {
                    movieInfo.setVideo();
                    movieInfo.setTimescale(timescale);
                    videoFrameWidth = width;
                    videoFrameHeight = height;
                } else if (hdlr.getHandlerType().equals("soun")) {
                    movieInfo.setAudio();
                    movieInfo.setTimescale(timescale);
                } else {
                    movieInfo.setOther();
                }
            } else if (type.equals("minf") || type.equals("stbl")) {
                continue;
            } else if (type.equals("stsd")) {
                // keep the whole box, header included
                if (size < 8 || size - 8 > buffer.remaining()) {
                    Log.e(TAG, "invalid stsd box size: " + size);
                    break;
                }
                // The body goes to offset 8 and the size and type are then written into the first
                // 8 bytes, so the array holds the box header followed by its body.
                byte[] stsd = new byte[size];
                buffer.get(stsd, 8, size - 8);
                byte[] sizeArray = Convertor.IntToByteArray(size);
                byte[] typeArray = Convertor.StringToByteArray(type);
                System.arraycopy(sizeArray, 0, stsd, 0, 4);
                System.arraycopy(typeArray, 0, stsd, 4, 4);
                movieInfo.setDecodingInfo(stsd);
            } else if (type.equals("stts")) {
                TimeToSampleBox stts = new TimeToSampleBox();
                stts.parse(buffer);
                movieInfo.setTimeToSampleEntries(stts.getEntries());
            } else if (type.equals("stsz")) {
                SampleSizeBox stsz = new SampleSizeBox();
                stsz.parse(buffer);

                // A zero sample size means per-sample sizes follow; otherwise one constant size
                // covers sampleCount samples and no list is kept.
                if (stsz.getSampleSize() == 0) {
                    movieInfo.setEntrySizes(stsz.getEntrySizes());
                } else {
                    // setEntrySize writes one shared field rather than a slot, and
                    // getAudioSampleSize returns it whichever track it came from.
                    movieInfo.setEntrySize(stsz.getSampleSize(),
                            stsz.getSampleCount());
                }

            } else if (type.equals("stsc")) {
                SampleToChunkBox stsc = new SampleToChunkBox();
                stsc.parse(buffer);
                movieInfo.setChunkEntries(stsc.getEntries());
            } else if (type.equals("stco")) {
                ChunkOffsetBox stco = new ChunkOffsetBox();
                stco.parse(buffer);
                movieInfo.setChunkOffsets(stco.getChunkOffsets());
            } else if (type.equals("stss")) {
                SyncSampleBox stss = new SyncSampleBox();
                stss.parse(buffer);
                // The sync list is not per slot: the stss of any track filed under a slot replaces
                // the one stored before.
                movieInfo.setSyncSampleNumbers(stss.getSampleNumbers());
            } else if (type.equals("co64")) {
                // 64-bit chunk offsets
                ChunkLargeOffsetBox co64 = new ChunkLargeOffsetBox();
                co64.parse(buffer);
                // co64 and stco fill the same slot list, so the offset builders see one form
                // whichever the file used.
                movieInfo.setChunkOffsets(co64.getChunkOffsets());
            } else {
                // Unknown boxes are skipped by their body length; a size of 8 or less skips
                // nothing, so the next header is read right after this one.
                if (size > 8)
                    IsoTypeReader.skipBytes(buffer, size - 8);
            }
        }

        // Expansion waits for the whole walk so it sees every table that was filed.
        makeSampleInfoList();
    }

    /**
     * Builds a SampleTableInfo for each track kind MovieInfo registered, from the tables in that
     * track's slot.
     */
    private void makeSampleInfoList() {

        if (movieInfo.hasVideo()) {

            List<Long> timestamps = makeSampleTimestampList(movieInfo
                    .getTimeToSampleEntries(true));
            List<Long> offsets = makeSampleOffsetList(
                    movieInfo.getChunkOffsets(true),
                    movieInfo.getChunkEntries(true),
                    movieInfo.getEntrySizes(true));

            // When there is no stss, the list is written straight into MovieInfo, so
            // getSampleKeyFrameIndexByTimestamp, which reads MovieInfo, and checkIDRByIndex, which
            // reads the track table, see the same list.
            if (movieInfo.getSyncSampleNumbers() == null) {
                // no stss box: every sample is a sync sample
                List<Long> numbers = new ArrayList<Long>();
                for (long n = 1; n <= timestamps.size(); n++) numbers.add(n);
                movieInfo.syncSampleNumbers = numbers;
            }

            videoSampleInfo = new SampleTableInfo();
            videoSampleInfo.setConfig(movieInfo.getStsd(true));
            videoSampleInfo.setSampleTimestampList(timestamps);
            videoSampleInfo.setSampleOffsetList(offsets);

            videoSampleInfo.setSampleSizeList(movieInfo.getEntrySizes(true));
            videoSampleInfo.setSyncSampleNumberList(movieInfo.getSyncSampleNumbers());
        }

        if (movieInfo.hasAudio()) {
            List<Long> timestamps = makeSampleTimestampList(movieInfo
                    .getTimeToSampleEntries(false));

            List<Long> offsets = null;
            audioSampleInfo = new SampleTableInfo();
            audioSampleInfo.setConfig(movieInfo.getStsd(false));
            audioSampleInfo.setSampleTimestampList(timestamps);

            // A positive shared constant size uses the fixed-size offset builder and is stored in
            // place of a size list; otherwise the per-sample sizes serve both the offsets and the
            // size list.
            if (movieInfo.getAudioSampleSize() > 0) {
                offsets = makeSampleOffsetList(movieInfo.getChunkOffsets(false),
                        movieInfo.getChunkEntries(false),
                        movieInfo.getAudioSampleSize());
                audioSampleInfo.setSampleSize(movieInfo.getAudioSampleSize());
            } else {
                offsets = makeSampleOffsetList(movieInfo.getChunkOffsets(false),
                        movieInfo.getChunkEntries(false),
                        movieInfo.getEntrySizes(false));
                audioSampleInfo.setSampleSizeList(movieInfo.getEntrySizes(false));
            }

            audioSampleInfo.setSampleOffsetList(offsets);
        }
    }

    /**
     * Expands stts runs into one decode timestamp per sample, each the sum of the earlier deltas.
     * Example: runs (3 samples, delta 1000) and (2 samples, delta 500) give 0, 1000, 2000, 3000,
     * 3500.
     */
    private List<Long> makeSampleTimestampList(
            List<TimeToSampleBox.Entry> entries) {
        long timestamp = 0;
        List<Long> list = new ArrayList<Long>();

        for (TimeToSampleBox.Entry e : entries) {
            long count = e.getSampleCount();
            while (count-- > 0) {
                list.add(timestamp);
                timestamp += e.getSampleDelta();
            }
        }
        return list;
    }

    /**
     * Lays out each chunk's samples back to back from the chunk's file offset, consuming one size
     * per sample. Each stsc entry covers the chunks up to the next entry's first_chunk, and the
     * last entry covers every remaining chunk offset. Example: entries (first 1, 2 per chunk) and
     * (first 3, 1 per chunk), chunk offsets 100, 200, 300, 400 and sizes 10 to 60 in steps of 10
     * give 100, 110, 200, 230, 300, 400.
     */
    private List<Long> makeSampleOffsetList(List<Long> chunkOffsets,
            List<SampleToChunkBox.Entry> chunk, List<Long> sizes) {
        Iterator<Long> offset_i = chunkOffsets.iterator();
        Iterator<SampleToChunkBox.Entry> chunk_i = chunk.iterator();
        Iterator<Long> size_i = sizes.iterator();

        List<Long> list = new ArrayList<Long>();
        SampleToChunkBox.Entry next = null;
        try {
            if (chunk_i.hasNext()) {
                next = chunk_i.next();
            }

            long offset = 0;
            long size = 0;
            long loop = 0;

            // add offsets to list.
            // the inner loop is based on "first_chunk"
            while (chunk_i.hasNext()) {
                SampleToChunkBox.Entry e = next;
                next = chunk_i.next();
                // Number of chunks the current entry covers; only the difference of first_chunk
                // values is used, so chunk offsets are consumed in file-table order from the
                // first.
                loop = next.getFirstChunk() - e.getFirstChunk();
                while (loop > 0) {
                    loop--;
                    offset = offset_i.next();
                    long count = e.getSamplePerChunk();
                    while (count > 0) {
                        count--;
                        size = size_i.next();
                        list.add(offset);
                        offset += size;
                    }
                }
            }

            // add last offsets
            while (offset_i.hasNext()) {
                offset = offset_i.next();
                long count = next.getSamplePerChunk();
                while (count > 0) {
                    count--;
                    size = size_i.next();
                    list.add(offset);
                    offset += size;
                }

            }

            return list;
        } catch (NoSuchElementException e) {
        }
        // Null when chunk offsets or sizes run out before the layout does; the caller stores it as
        // the offset list.
        return null;
    }

    /**
     * Same layout as the list overload, but each sample takes the constant size, so samples in one
     * chunk are size bytes apart: 3 samples of size 4 in a chunk at 1000 give 1000, 1004, 1008.
     */
    private List<Long> makeSampleOffsetList(List<Long> offsets,
            List<SampleToChunkBox.Entry> chunk, int size) {
        Iterator<Long> iterOffset = offsets.iterator();
        Iterator<SampleToChunkBox.Entry> iterChunk = chunk.iterator();
        List<Long> list = new ArrayList<Long>();

        try {
            SampleToChunkBox.Entry prev = null;
            if (iterChunk.hasNext()) {
                prev = iterChunk.next();
            }

            while (iterChunk.hasNext()) {
                SampleToChunkBox.Entry next = iterChunk.next();
                long loop = next.getFirstChunk() - prev.getFirstChunk();

                while (loop-- > 0) {
                    long offset = iterOffset.next();

                    long count = prev.getSamplePerChunk();
                    while (count > 0) {
                        count--;
                        list.add(offset);
                        offset += size;
                    }
                }

                prev = next;
            }

            // prev is null only for an empty stsc, and then no offsets are produced.
            while (prev != null && iterOffset.hasNext()) {
                long offset = iterOffset.next();
                long count = prev.getSamplePerChunk();
                while (count > 0) {
                    count--;
                    list.add(offset);
                    offset += size;
                }
            }

            return list;
        } catch (NoSuchElementException e) {
        }
        return null;
    }

    /**
     * Turns ascending 1-based sync sample numbers into a per-sample flag list that is true at each
     * listed sample and ends at the last listed number. Example: 1, 4 gives true, false, false,
     * true. An empty input throws NoSuchElementException from the first next call.
     */
    private List<Boolean> makeSampleUnitTypeList(List<Long> numbers) {
        Iterator<Long> iterator = numbers.iterator();
        List<Boolean> list = new ArrayList<Boolean>();

        int i = 0;
        long idr = iterator.next();

        while (i < idr) {
            ++i;
            if (i == idr) {
                list.add(true);
                if (iterator.hasNext()) {
                    idr = iterator.next();
                }
            } else {
                list.add(false);
            }
        }
        return list;
    }

    /**
     * Tries the header walk first, which reads only box headers, and falls back to scanning every
     * byte for the moov type when the walk gives up, such as on a box whose size is below 8 or at
     * end of file.
     */
    private byte[] readMoov() {
        MoovInfo moovInfo = new MoovInfo();

        if (findMoov(moovInfo)) {
            return readFile(moovInfo.offset, moovInfo.size);
        }

        Log.w(TAG, "not found moov box. try again");

        if (searchMoov(moovInfo)) {
            return readFile(moovInfo.offset, moovInfo.size);
        }

        Log.e(TAG, "not found moov box");
        return null;
    }

    /**
     * Scans from the file start in 1 MiB reads until findMoov(byte[], int) reports a match, then
     * rereads the 8 header bytes to get the box size. A read of fewer than 8 bytes ends the scan
     * as not found.
     */
    private boolean searchMoov(MoovInfo moovInfo) {
        byte[] buffer = new byte[1024 * 1024];

        try {
            randomFile.seek(0);
            int len;
            long moovOffset;
            do {
                len = randomFile.read(buffer);
                if (len < 8) {
                    return false;
                }

                moovOffset = findMoov(buffer, len);
            } while (moovOffset < 0);

            byte[] sizeBuf = readFile(moovOffset, 8);
            if (sizeBuf == null) {
                return false;
            }

            // Same payload convention as the header walk: the box size minus its 8-byte header.
            int size = Convertor.ByteArrayToInt(sizeBuf, 0);
            moovInfo.offset = moovOffset + 8;
            moovInfo.size = size - 8;

            return true;
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Searches the buffer for the four moov type bytes, carrying the last four unsearched bytes to
     * the next call so a match split between reads is still found. Example: on a first read of
     * 1000 bytes, positions 0 to 995 are tested, scanOffset becomes 996 and bytes 996 to 999 lead
     * the next buffer.
     */
    private long findMoov(byte[] buffer, int buf_size) {
        // prepend the bytes left over from the previous chunk
        if (leftover != null) {
            int newSize = buf_size + leftover.length;
            byte[] tmp = new byte[newSize];
            System.arraycopy(leftover, 0, tmp, 0, leftover.length);
            System.arraycopy(buffer, 0, tmp, leftover.length, buf_size);
            buffer = tmp;
            buf_size = newSize;
            leftover = null;
        }

        int i;
        for (i = 0; i < buf_size - 4; i++) {
            if (buffer[i] == 'm' && buffer[i + 1] == 'o' && buffer[i + 2] == 'o' &&
                    buffer[i + 3] == 'v') {
                Log.w(TAG, "found moov");
                // scanOffset + i is the file position of the type; subtracting 4 gives the start
                // of the box size field.
                return scanOffset + i - 4;
            }
        }

        scanOffset += i;
        if (buf_size - i > 0) {
            leftover = new byte[buf_size - i];
            for (int j = 0; j < (buf_size - i); j++) {
                leftover[j] = buffer[i + j];
            }
        }
        return -1;
    }

    /**
     * Walks top-level box headers from the current file position in 1 MiB reads, with offset
     * tracking the file position of buffer[0]. mdat is always skipped by seeking past it, and any
     * other box running past the buffer is skipped the same way, so box bodies are not read.
     * Returns false on a short read, a size below 8 or an I/O error.
     */
    private boolean findMoov(MoovInfo moovInfo) {
        long offset = 0;

        try {
            byte[] buffer;
            while (true) {
                buffer = new byte[1024 * 1024];

                int len = randomFile.read(buffer);
                if (len < 8) {
                    return false;
                }

                long pos;
                // Needs a full 8-byte header plus at least one more byte in the buffer before
                // reading a box.
                for (pos = 0; len > pos + 8;) {
                    long size = Convertor.ByteArryToUInt(buffer, (int) pos);
                    long type = Convertor.ByteArrayToInt(buffer, (int) pos + 4);

                    if (size < 8) {
                        return false;
                    }

                    // "mdat"
                    if (type == 1835295092L) {
                        pos += size;
                        randomFile.seek(offset + pos);
                        break;
                    }

                    // "moov"
                    if (type == 1836019574L) {
                        // Same payload convention as MoovInfo: skip the 8-byte header and drop it
                        // from the size; the size is narrowed to int.
                        moovInfo.offset = offset + pos + 8;
                        moovInfo.size = (int) (size - 8);
                        return true;
                    }

                    if (pos + size > len) {
                        pos += size;
                        randomFile.seek(offset + pos);
                        break;
                    }

                    pos += size;
                }

                // After a break, offset + pos equals the seek target, so the next buffer starts on
                // a box boundary.
                offset += pos;
            }
        } catch (IOException e) {
        }

        return false;
    }

    /**
     * Reads exactly size bytes at offset with a single read call and returns null if fewer arrive.
     * A negative size, as from a moov size below 8, fails at allocation and an oversized one may
     * raise OutOfMemoryError; both are caught and reported as null.
     */
    private byte[] readFile(long offset, int size) {
        byte[] buffer;

        try {
            buffer = new byte[size];
            randomFile.seek(offset);
            int read = randomFile.read(buffer);
            if (read != size) {
                return null;
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "readFile() ", e);
            return null;
        } catch (NegativeArraySizeException e) {
            Log.e(TAG, "readFile() ", e);
            return null;
        } catch (IOException e) {
            Log.e(TAG, "readFile() ", e);
            return null;
        }

        return buffer;
    }

    /**
     * Swallows the IOException so close() still goes on to clear the track state.
     */
    private void close(Closeable closeable) {
        try {
            if (closeable != null)
                closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * Per-track result of makeSampleInfoList: parallel lists indexed by 0-based sample number,
     * plus the stsd copy returned as the decoder config and the 1-based sync sample numbers.
     */
    private class SampleTableInfo {
        private byte[] decodingInfo;

        private List<Long> sampleTimestampList;
        private List<Long> sampleOffsetList;
        private List<Long> sampleSizeList;
        private List<Long> syncSampleNumberList;

        /**
         * -1 means sizes come from sampleSizeList; a positive value is the constant stsz size, and
         * sampleSizeList then stays null.
         */
        private int sampleSize = -1;

        byte[] getConfig() {
            return decodingInfo;
        }

        void setConfig(byte[] data) {
            decodingInfo = data;
        }

        void setSampleTimestampList(List<Long> sampleTimestampList) {
            this.sampleTimestampList = sampleTimestampList;
        }

        void setSampleSizeList(List<Long> sampleSizeList) {
            this.sampleSizeList = sampleSizeList;
        }

        void setSampleSize(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        void setSampleOffsetList(List<Long> sampleOffsetList) {
            this.sampleOffsetList = sampleOffsetList;
        }

        void setSyncSampleNumberList(List<Long> syncSampleNumberList) {
            this.syncSampleNumberList = syncSampleNumberList;
        }

        /**
         * These bounded getters return -1 for an index at or past the list end or for a missing
         * list.
         */
        long getSampleTimestampByIndex(int index) {
            if (sampleTimestampList != null && sampleTimestampList.size() > index) {
                return sampleTimestampList.get(index);
            }

            return -1;
        }

        long getSmapleSizeByIndex(int index) {
            if (sampleSizeList != null && sampleSizeList.size() > index) {
                return sampleSizeList.get(index);
            }

            return -1;
        }

        long getSampleOffset(int index) {
            if (sampleOffsetList != null && sampleOffsetList.size() > index) {
                return sampleOffsetList.get(index);
            }

            return -1;
        }

        List<Long> getSampleTimestampList() {
            return sampleTimestampList;
        }

        List<Long> getSampleSizeList() {
            return sampleSizeList;
        }

        List<Long> getSampleOffsetList() {
            return sampleOffsetList;
        }

        List<Long> getSyncSampleNumberList() {
            return syncSampleNumberList;
        }

        int getSampleSize() {
            return sampleSize;
        }
    }

    /**
     * Gathers table boxes during parseMoovBox into up to two slots, one for the first video and
     * one for the first audio track, numbered in the order their hdlr boxes appear. Getters take
     * isVideo and read the matching slot.
     */
    private class MovieInfo {
        private int videoIndex = -1;
        private int audioIndex = -1;
        private int index = 0;
        private int current = -1; // slot of the track being parsed, -1 while a track is skipped
        /**
         * Each per-slot array holds two entries indexed by videoIndex or audioIndex.
         */
        private List<TimeToSampleBox.Entry>[] timeToSampleEntries;
        private List<SampleToChunkBox.Entry>[] chunkEntries;
        private List<Long>[] chunkOffsets;
        private List<Long>[] entrySizes;

        private List<Long> syncSampleNumbers;

        private int sampleSize;
        private int sampleCount;

        private byte[][] decodingInfo = new byte[2][];
        private int[] timescale = new int[2];

        @SuppressWarnings("unchecked")
        public MovieInfo() {
            timeToSampleEntries = (List<TimeToSampleBox.Entry>[]) new List[2];
            chunkEntries = (List<SampleToChunkBox.Entry>[]) new List[2];
            chunkOffsets = (List<Long>[]) new List[2];
            entrySizes = (List<Long>[]) new List[2];
        }

        // only the first video and the first audio track are read
        void setVideo() {
            // The first video hdlr claims the next slot and makes it current; any later one sets
            // current to -1 so its tables are ignored. Example: an audio track followed by a video
            // track gives audioIndex 0 and videoIndex 1.
            current = hasVideo() ? -1 : (videoIndex = index++);
        }

        void setAudio() {
            current = hasAudio() ? -1 : (audioIndex = index++);
        }

        void setOther() {
            current = -1;
        }

        boolean hasVideo() {
            return (videoIndex >= 0);
        }

        boolean hasAudio() {
            return (audioIndex >= 0);
        }

        /**
         * Each setter drops its data while current is -1, which covers boxes before the first
         * hdlr, non-media tracks and repeated track kinds.
         */
        void setTimeToSampleEntries(List<TimeToSampleBox.Entry> entries) {
            if (current >= 0) timeToSampleEntries[current] = entries;
        }

        void setChunkEntries(List<SampleToChunkBox.Entry> entries) {
            if (current >= 0) chunkEntries[current] = entries;
        }

        void setChunkOffsets(List<Long> offsets) {
            if (current >= 0) chunkOffsets[current] = offsets;
        }

        void setEntrySizes(List<Long> sizes) {
            if (current >= 0) entrySizes[current] = sizes;
        }

        void setEntrySize(int size, int count) {
            if (current < 0) return;
            this.sampleSize = size;
            this.sampleCount = count;
        }

        void setTimescale(int ts) {
            if (current >= 0) timescale[current] = ts;
        }

        void setDecodingInfo(byte[] data) {
            if (current >= 0) decodingInfo[current] = data;
        }

        void setSyncSampleNumbers(List<Long> numbers) {
            if (current >= 0) this.syncSampleNumbers = numbers;
        }

        List<Long> getSyncSampleNumbers() {
            return syncSampleNumbers;
        }

        /**
         * Equals the number of slots handed out, so at most 2.
         */
        int getTrackCount() {
            return index;
        }

        /**
         * With no track of the requested kind the index is -1 and the array access throws, so
         * check hasVideo or hasAudio first.
         */
        int getTimescale(boolean isVideo) {
            return (isVideo) ? timescale[videoIndex] : timescale[audioIndex];
        }

        List<TimeToSampleBox.Entry> getTimeToSampleEntries(boolean isVideo) {
            return isVideo ? timeToSampleEntries[videoIndex]
                    : timeToSampleEntries[audioIndex];
        }

        List<SampleToChunkBox.Entry> getChunkEntries(boolean isVideo) {
            return isVideo ? chunkEntries[videoIndex] : chunkEntries[audioIndex];
        }

        List<Long> getChunkOffsets(boolean isVideo) {
            return isVideo ? chunkOffsets[videoIndex] : chunkOffsets[audioIndex];
        }

        List<Long> getEntrySizes(boolean isVideo) {
            return isVideo ? entrySizes[videoIndex] : entrySizes[audioIndex];
        }

        byte[] getStsd(boolean isVideo) {
            return (isVideo) ? decodingInfo[videoIndex] : decodingInfo[audioIndex];
        }

        int getAudioSampleSize() {
            return sampleSize;
        }

        int getAudioSampleCount() {
            return sampleCount;
        }
    }
}
