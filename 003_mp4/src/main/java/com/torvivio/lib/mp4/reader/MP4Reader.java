/*
 * Reads an MP4 file's moov box into memory and turns its sample tables into per-sample lists for
 * the first video track and the first audio track, so callers can locate and read samples. The
 * constructor finds moov, either by walking top-level boxes or by scanning for its type bytes,
 * then parses its children in one flat pass. That pass stores each table in the MovieInfo slot
 * picked by the latest hdlr box. makeSampleInfoList then expands stts, stsc, stco/co64 and stsz
 * into timestamp, offset and size lists held in two SampleTableInfo objects. getSample later reads
 * the raw bytes at those offsets from the still-open file.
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
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * All parsing happens in the constructor. Later calls only read the built lists and the open file.
 * After close, movieInfo is null, so the getters that go through it throw NullPointerException.
 */
public class MP4Reader extends MP4Box {
	final String TAG = "MP4Reader";
	final boolean DEBUG = true;
	
	/**
	 * Stays open after construction because getSample reads sample bytes from it; only close
	 * releases it.
	 */
	private RandomAccessFile randomFile = null;
	
	private MovieInfo movieInfo;
	private SampleTableInfo videoSampleInfo;
	private SampleTableInfo audioSampleInfo;
	
	private int videoFrameWidth;
	private int videoFrameHeight;
	
	/**
	 * Whole seconds taken from mvhd, not milliseconds.
	 */
	private int duration;

	public MP4Reader(String filePath) throws IOException {
		File file = new File(filePath);
		if (!file.exists()) throw new FileNotFoundException(filePath);
		randomFile = new RandomAccessFile(file, "r");
		
		movieInfo = new MovieInfo();
		
		// Holds only the moov payload, without its 8-byte header, so parseMoovBox starts at the
		// first child box.
		byte[] buffer = readMoov();
		if (buffer == null) {
			// Releases the file handle before the constructor fails, since no instance is returned
			// that could close it later.
			close();
			throw new IOException();
		}
		
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		parseMoovBox(byteBuffer);
	}
	
	public void close() {
		close(randomFile);
		movieInfo = null;
		videoSampleInfo = null;
		audioSampleInfo = null;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public int getTrackCount() {
		return movieInfo.getTrackCount();
	}

	public boolean hasVideo() {
		return movieInfo.hasVideo();
	}

	public boolean hasAudio() {
		return movieInfo.hasAudio();
	}

	public int getVideoFrameWidth() {
		return videoFrameWidth;
	}
	
	public int getVideoFrameHeight() {
		return videoFrameHeight;
	}

	public byte[] getVideoStsd() {
		return movieInfo.getStsd(true);
	}
	
	public byte[] getAudioStsd() {
		return movieInfo.getStsd(false);
	}

	public int getAudioSampleSize() {
		return movieInfo.getAudioSampleSize();
	}
	
	/**
	 * size is cast to int. The result is null when the range falls outside the file or fewer bytes
	 * are read.
	 */
	public byte[] getSample(long offset, long size) {
		return readFile(offset, (int)size);
	}
	
	/**
	 * index is 0-based while stss numbers are 1-based, hence index+1. The list is ascending, so
	 * the loop returns false as soon as it passes the number. With no video track the
	 * NullPointerException gives false.
	 */
	public boolean checkIDRByIndex(int index) {
		try {
			for (long i : videoSampleInfo.getSyncSampleNumberList()) {
				if (index+1 < i) return false;
				if (index+1 == i) return true;
			}
		}
		catch (NullPointerException e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * These count getters return -1 when there is no video track, because videoSampleInfo is then
	 * null.
	 */
	public int getVideoSampleTimestampCount() {
		try {
			return videoSampleInfo.getSampleTimestampList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	public int getVideoSampleOffsetCount() {
		try {
			return videoSampleInfo.getSampleOffsetList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	public int getVideoSampleSizeCount() {
		try {
			return videoSampleInfo.getSampleSizeList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	/**
	 * Converts media ticks to milliseconds with the video timescale. For example, 3000 ticks at
	 * timescale 90000 gives 3000*1000/90000 = 33 ms. A bad index or a missing track gives -1.
	 */
	public long getVideoSampleTimestampByIndex(int index) {
		try {
			return videoSampleInfo.getSampleTimestampList().get(index) * 1000 / movieInfo.getTimescale(true);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	} 
	
	public long getSampleOffsetByIndex(int index) {
		try {
			return videoSampleInfo.getSampleOffsetList().get(index);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	}
	
	public long getSampleSizeByIndex(int index) {
		try {
			return videoSampleInfo.getSampleSizeList().get(index);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	}
	
	/**
	 * Returns the 0-based index of the last key frame whose timestamp is at or before the time.
	 * Example: timescale 1000, sync samples 1, 31, 61 at ticks 0, 3000, 6000, and 4500 ms gives
	 * target 4500. ts moves to 3000 with index 30, then 6000 > 4500 breaks, so the result is 30. A
	 * target past the last key frame returns that last key frame.
	 */
	public int getSampleKeyFrameIndexByTimestamp(long milisecond) {
		long target = milisecond * movieInfo.getTimescale(true) / 1000;
		List<Long> timestampList = videoSampleInfo.getSampleTimestampList();
		Iterator<Long> iterator = movieInfo.getSyncSampleNumbers().iterator();
		
		long ts = 0;
		int index = 0;
		
		try {
			int num = (int)(iterator.next() - 1);
			ts = timestampList.get(num);
			index = num;
			
			if (target > ts) {
				while (iterator.hasNext()) {
					num = (int)(iterator.next() - 1);
					long next = timestampList.get(num);
					if (ts <= target && next > target) break;
					ts = next;
					index = num;
				}
			}
			
			if (DEBUG) Log.d(TAG, "target = " + target + " ts = " + ts + " index = " + index );
		}
		catch (IndexOutOfBoundsException e) {
			// keep the last key frame index found so far
		}
		
		return index;
	}

	public int getAudioSampleTimestampCount() {
		try {
			return audioSampleInfo.getSampleTimestampList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}

	public int getAudioSampleOffsetCount() {
		try {
			return audioSampleInfo.getSampleOffsetList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	public int getAudioSampleSizeCount() {
		try {
			return audioSampleInfo.getSampleSizeList().size();
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	/**
	 * Same tick-to-millisecond conversion as for video, using the audio track's timescale.
	 */
	public long getAudioSampleTimestampByIndex(int index) {
		try {
			return audioSampleInfo.getSampleTimestampList().get(index) * 1000 / movieInfo.getTimescale(false);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	} 
	
	public long getAudioSampleOffsetByIndex(int index) {
		try {
			return audioSampleInfo.getSampleOffsetList().get(index);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	}
	
	/**
	 * A constant size from stsz, kept only when it is above 0, applies to every index. Otherwise
	 * the per-sample list is used. The default of -1 selects the list.
	 */
	public long getAudioSampleSizeByIndex(int index) {
		try {
			if (audioSampleInfo.getSampleSize() > 0)
				return audioSampleInfo.getSampleSize();
			else
				return audioSampleInfo.getSampleSizeList().get(index);
		}
		catch (IndexOutOfBoundsException | NullPointerException e) {
			return -1;
		}
	}

	/**
	 * Returns the index of the first sample whose timestamp is at or after the target. Example:
	 * timescale 44100, samples at 0, 1024, 2048, 3072, and 50 ms gives target 2205. The loop stops
	 * at 3072, so the result is 3. A target beyond every sample returns the list size. A target
	 * below the first timestamp returns 0.
	 */
	public int getAudioSampleIndexByTimestamp(long milisecond) {
		try {
			long target = milisecond * movieInfo.getTimescale(false) / 1000;
			if (DEBUG) Log.d(TAG, "time = " + milisecond + " / " + target + " timescale = " + movieInfo.getTimescale(false));
			List<Long> timestampList = audioSampleInfo.getSampleTimestampList();
			
			long ts = 0;
			long index = 0;
			
			if (target >= timestampList.get(0)) {
				ts = 0;
				for (long next : timestampList) {
					if (ts <= target && next >= target) break;
					ts = next;
					index++;
				}
				
				if (DEBUG) Log.d(TAG, "ts = " + ts + " / index = " + index);
			}
			
			return (int)index;
		}
		catch (NullPointerException e) {
			return -1;
		}
	}
	
	/**
	 * Parse MoovBox
	 */
	private void parseMoovBox(ByteBuffer byteBuffer) {
		// tkhd and mdhd come before hdlr inside a track, so their values wait here until hdlr
		// tells which slot they belong to.
		int timescale = 0;
		int width = 0;
		int height = 0;
		
		// Each pass reads one 8-byte header. A known leaf box's parser consumes its body,
		// container boxes consume nothing so their children are read next, and anything else is
		// skipped by its size.
		while (byteBuffer.remaining() > 8) {
			int boxSize = (int) IsoTypeReader.readUInt32(byteBuffer);
			String boxType = IsoTypeReader.read4CC(byteBuffer);
			
			if (boxType.equals("mvhd")) {
				MovieHeaderBox b = new MovieHeaderBox();
				b.parse(byteBuffer);
				
				// Integer division truncates. For example, a duration of 90500 at timescale 600
				// gives 150 seconds.
				duration = (int)(b.getDuration() / b.getTimeScale());
			}
			else if (boxType.equals("trak")) {
				// container box: its children follow directly
			}
			else if (boxType.equals("tkhd")) {
				TrackHeaderBox b = new TrackHeaderBox();
				b.parse(byteBuffer);
				
				// Kept for every track, but copied to the frame size only if the following hdlr is
				// a video handler.
				width = (int)b.getWidth();
				height = (int)b.getHeight();
			} else if (boxType.equals("mdia")) {
				// container box: its children follow directly
			} else if (boxType.equals("mdhd")) {
				MediaHeaderBox b = new MediaHeaderBox();
				b.parse(byteBuffer);
				
				timescale = (int) b.getTimescale();
			}
			else if (boxType.equals("hdlr")) {
				HandlerBox b = new HandlerBox(boxSize);
				b.parse(byteBuffer);

				// The slot is chosen here. Later stsd, stts, stsz, stsc, stco/co64 and stss boxes
				// go to it until the next hdlr.
				if (b.getHandlerType().equals("vide")) {
					movieInfo.setVideo();
					movieInfo.setTimescale(timescale);
					videoFrameWidth = width;
					videoFrameHeight = height;
				}
				else if (b.getHandlerType().equals("soun")) {
					movieInfo.setAudio();
					movieInfo.setTimescale(timescale);
				}
				else {
					// Sets current to -1, so the setters drop the sample tables of this track.
					movieInfo.setOther();
				}
			}
			else if (boxType.equals("minf") || boxType.equals("stbl")) {
				// container boxes: their children follow directly
			}
			else if (boxType.equals("stsd")) {
				// keep the whole stsd box, header included
				if (boxSize < 8 || boxSize - 8 > byteBuffer.remaining()) break;
				// The buffer has the box's full size. The body goes after byte 8, then the size
				// and type are written back into the first 8 bytes, so callers get the complete
				// box.
				byte[] stsd = new byte[boxSize];
				byteBuffer.get(stsd, 8, boxSize-8);
				byte[] sizeArr = Convertor.IntToByteArray(boxSize);
				byte[] typeArr = Convertor.StringToByteArray(boxType);
				System.arraycopy(sizeArr, 0, stsd, 0, 4);
				System.arraycopy(typeArr, 0, stsd, 4, 4);
				
				movieInfo.setDecodingInfo(stsd);
			}
			else if (boxType.equals("stts")) {
				TimeToSampleBox b = new TimeToSampleBox();
				b.parse(byteBuffer);
				
				movieInfo.setTimeToSampleEntries(b.getEntries());
			}
			else if (boxType.equals("stsz")) {
				SampleSizeBox b = new SampleSizeBox();
				b.parse(byteBuffer);
				
				// A sample size of 0 means stsz lists one size per sample. Otherwise every sample
				// has that one size and no list is kept.
				if (b.getSampleSize() == 0) {
					movieInfo.setEntrySizes(b.getEntrySizes());
				}
				else {
					movieInfo.setEntrySize(b.getSampleSize(), b.getSampleCount());
				}
			}
			else if (boxType.equals("stsc")) {
				SampleToChunkBox b = new SampleToChunkBox();
				b.parse(byteBuffer);
				
				movieInfo.setChunkEntries(b.getEntries());
			}
			else if (boxType.equals("stco")) {
				ChunkOffsetBox b = new ChunkOffsetBox();
				b.parse(byteBuffer);
				
				// stco and co64 fill the same slot, so the offset expansion works the same for
				// 32-bit and 64-bit chunk offsets.
				movieInfo.setChunkOffsets(b.getChunkOffsets());
			}
			else if (boxType.equals("stss")) {
				SyncSampleBox b = new SyncSampleBox();
				b.parse(byteBuffer);
				
				movieInfo.setSyncSampleNumbers(b.getSampleNumbers());
			}
			else if (boxType.equals("co64")) {
				ChunkLargeOffsetBox b = new ChunkLargeOffsetBox();
				b.parse(byteBuffer);
				
				movieInfo.setChunkOffsets(b.getChunkOffsets());
			}
			else {
				// Boxes of 8 bytes or less have no body, so nothing is skipped.
				if (boxSize > 8) IsoTypeReader.skipBytes(byteBuffer, boxSize-8);
			}
		}
		
		// Runs only after every box is read, because each list needs several tables of the same
		// track.
		makeSampleInfoList();
	}
	
	private void makeSampleInfoList() {
		List<Long> timestamps;
		List<Long> offsets;
		
		if (movieInfo.hasVideo()) {
			timestamps = makeSampleTimestampList(
					movieInfo.getTimeToSampleEntries(true));
			
			offsets = makeSampleOffsetList(
					movieInfo.getChunkOffsets(true),
					movieInfo.getChunkEntries(true),
					movieInfo.getEntrySizes(true));
			
			// Without an stss box every video sample counts as a key frame, so the numbers 1..N
			// are synthesized. This makes checkIDRByIndex and the key frame search still work.
			if (movieInfo.getSyncSampleNumbers() == null) {
				// no stss box: every sample is a sync sample
				List<Long> numbers = new ArrayList<Long>();
				for (long n = 1; n <= timestamps.size(); n++) numbers.add(n);
				// Assigns the field directly, because setSyncSampleNumbers would ignore the value
				// when current is -1 after parsing.
				movieInfo.syncSampleNumbers = numbers;
			}
			
			videoSampleInfo = new SampleTableInfo();
			videoSampleInfo.setSampleTimestampList(timestamps);
			videoSampleInfo.setSampleOffsetList(offsets);
			videoSampleInfo.setSampleSizeList(movieInfo.getEntrySizes(true));
			videoSampleInfo.setSyncSampleNumberList(movieInfo.getSyncSampleNumbers());
		}
		
		if (movieInfo.hasAudio()) {
			timestamps = makeSampleTimestampList(
					movieInfo.getTimeToSampleEntries(false));
			
			// A nonzero constant stsz size selects the overload that advances each offset by a
			// fixed amount instead of reading per-sample sizes.
			if (movieInfo.getAudioSampleSize() > 0) {
				offsets = makeSampleOffsetList(
						movieInfo.getChunkOffsets(false),
						movieInfo.getChunkEntries(false),
						movieInfo.getAudioSampleSize());
				audioSampleInfo = new SampleTableInfo();
				audioSampleInfo.setSampleSize(movieInfo.getAudioSampleSize());
			}
			else {			
				offsets = makeSampleOffsetList(
						movieInfo.getChunkOffsets(false),
						movieInfo.getChunkEntries(false),
						movieInfo.getEntrySizes(false));
				
				audioSampleInfo = new SampleTableInfo();
				audioSampleInfo.setSampleSizeList(movieInfo.getEntrySizes(false));
			}
			
			audioSampleInfo.setSampleTimestampList(timestamps);
			audioSampleInfo.setSampleOffsetList(offsets);
		}
	}
	
	/**
	 * Expands stts runs into one start time per sample. Entries (3 samples, delta 1000) and (2
	 * samples, delta 500) give 0, 1000, 2000, 3000, 3500.
	 */
	private List<Long> makeSampleTimestampList(List<TimeToSampleBox.Entry> entries) {
		long timestamp = 0;
		List<Long> timestampList = new ArrayList<Long>();
		
		for (TimeToSampleBox.Entry e : entries) {
			int sampleCount = e.getSampleCount();
			while (sampleCount-- > 0) {
				timestampList.add(timestamp);
				timestamp += e.getSampleDelta();
			}
		}
		
		return timestampList;
	}
	
	/**
	 * Each stsc entry covers the chunks up to the next entry's first chunk. Within a chunk, sample
	 * offsets accumulate the sample sizes. Example: entries (1, 2) and (3, 1), chunk offsets 100,
	 * 500, 900 and sizes 10, 20, 30, 40, 50 give 100, 110, 500, 530, 900.
	 */
	private List<Long> makeSampleOffsetList(List<Long> chunkOffsets, List<SampleToChunkBox.Entry> chunkList, List<Long> sizes) {
		Iterator<Long> offset_i = chunkOffsets.iterator();
		Iterator<SampleToChunkBox.Entry> chunk_i = chunkList.iterator();
		Iterator<Long> size_i = sizes.iterator();
		
		List<Long> offsetList = new ArrayList<Long>();
		SampleToChunkBox.Entry curEntry = null;
		SampleToChunkBox.Entry nextEntry = null;
		
		try {
			if (chunk_i.hasNext()) curEntry = chunk_i.next();
			while (chunk_i.hasNext()) {
				nextEntry = chunk_i.next();
				// The number of chunks that use curEntry's samples-per-chunk count.
				int loop = (int) (nextEntry.getFirstChunk() - curEntry.getFirstChunk());
				while (loop-- > 0) {
					long offset = offset_i.next();
					int sampleCount = (int) curEntry.getSamplePerChunk();
					while (sampleCount-- > 0) {
						long size = size_i.next();
						offsetList.add(offset);
						offset += size;
					}
				}
				
				curEntry = nextEntry;
			}
			
			// Every chunk after the last entry's first chunk uses the last entry, until the chunk
			// offsets run out.
			while (offset_i.hasNext()) {
				long offset = offset_i.next();
				int sampleCount = (int) curEntry.getSamplePerChunk();
				while (sampleCount-- > 0) {
					long size = size_i.next();
					offsetList.add(offset);
					offset += size;
				}
			}
			
			return offsetList;
		}
		catch (NoSuchElementException e) {
			return null;
		}
	}
	
	/**
	 * Same chunk walk as above, but offsets inside a chunk step by the constant size. With size 4
	 * and a chunk at 100 holding 3 samples, this gives 100, 104, 108.
	 */
	private List<Long> makeSampleOffsetList(List<Long> offsets, List<SampleToChunkBox.Entry> chunk, int size) {
		Iterator<Long> iterOffset = offsets.iterator();
		Iterator<SampleToChunkBox.Entry> iterChunk = chunk.iterator();
		List<Long> offsetList = new ArrayList<Long>();

		SampleToChunkBox.Entry curEntry = null;
		SampleToChunkBox.Entry nextEntry = null;
		try {
			if (iterChunk.hasNext()) curEntry = iterChunk.next();
			while (iterChunk.hasNext()) {
				nextEntry = iterChunk.next();
				int loop = (int) (nextEntry.getFirstChunk() - curEntry.getFirstChunk());  
				while (loop-- > 0) {
					long offset = iterOffset.next();  
					int sampleCount = (int) curEntry.getSamplePerChunk();  
					while (sampleCount-- > 0) {
						offsetList.add(offset);
						offset += size;
					}
				}

				curEntry = nextEntry;
			}

			// the remaining chunks all use the last entry
			while (curEntry != null && iterOffset.hasNext()) { 
				long offset = iterOffset.next();
				int sampleCount = (int) curEntry.getSamplePerChunk(); 
				while (sampleCount-- > 0) { 
					offsetList.add(offset);
					offset += size; 
				} 
			}

			return offsetList;
		}
		catch (NoSuchElementException e) {
			return null;
		}
	}
	
	/**
	 * Marks each sample up to the last sync number as key frame or not. For example, the numbers 1
	 * and 4 give true, false, false, true. An empty list throws NoSuchElementException at the
	 * first next.
	 */
	private List<Boolean> makeSampleUnitTypeList(List<Long> sampleNumbers) {
		Iterator<Long> i = sampleNumbers.iterator();
		List<Boolean> result = new ArrayList<Boolean>();
		
		long key = i.next();
		for (int n = 0; n < key; n++) {
			if (n+1 == key) {
				result.add(true);
				if (i.hasNext()) {
					key = i.next();
				}
			}
			else {
				result.add(false);
			}
		}
		
		return result;
	}
	
	/**
	 * Read moov
	 */
	private byte[] readMoov() {
		// Both strategies fill moovInfo with the payload offset and size, past the 8-byte header.
		MoovInfo moovInfo = new MoovInfo();
				
		if (findMoov(moovInfo)) {
			// moov box was found by walking the top-level boxes
			return readFile(moovInfo.offset, moovInfo.size);
		}
		else {
			// moov box wasn't found by walking the boxes, so scan for the keyword
			Log.w(TAG, "not found moov box. try again");
			if (searchMoov(moovInfo)) {
				// moov box was found in 2nd try
				return readFile(moovInfo.offset, moovInfo.size);
			}
			else
				Log.e(TAG, "not found moov box");
		}
		
		return null;
	}
	
	/**
	 * Carry state between calls of the buffer scan. leftover holds the tail bytes that a match
	 * might start in, and scanOffset holds the file position of the scan buffer's first byte.
	 */
	byte[] leftover;
	long scanOffset;
	
	/**
	 * search 'moov' keyword for 2nd try
	 * @param moovInfo
	 * @return
	 */
	private boolean searchMoov(MoovInfo moovInfo) {
		
		// The file is read from the start in 1 MB pieces. read returns -1 at end of file, which
		// the len < 8 check turns into false.
		byte[] buffer = new byte[1048576]; // 1MB
		int len = 0;
		
		try {
			randomFile.seek(0);
			do {
				len = randomFile.read(buffer);
				if (len < 8) return false;
				
				long offPos = findMoov(buffer, len);
				if (offPos >= 0) {
					// moov keyword was found
					byte[] sizeBuf = readFile(offPos, 8); // read size and type byte 
					if (sizeBuf == null) return false;
					// The first 4 bytes hold the box size, which includes the 8-byte header.
					int size = Convertor.ByteArrayToInt(sizeBuf, 0);
					
					moovInfo.offset = offPos + 8;
					moovInfo.size = size - 8;
							
					return true;
				}
			} while (len > 0);
		} catch (IOException e) {
			return false;
		}
		
		return false;
	}
	
	/**
	 * finding moov keyword in buffer
	 * @param buffer input data
	 * @param len input data length
	 * @return file offset of the box start, or -1 if not found
	 */
	private long findMoov(byte[] buffer, int len) {
		int i = 0;
		byte[] rBuf = buffer;
		int rLen = len; 
		if (leftover != null) {
			rLen = len + leftover.length;
			rBuf = new byte[rLen];
			System.arraycopy(leftover, 0, rBuf, 0, leftover.length);
			System.arraycopy(buffer, 0, rBuf, leftover.length, len);
			leftover = null;
		}
		
		// Stops 4 bytes early so four bytes can always be compared. The unchecked tail is kept as
		// leftover and scanned at the front of the next buffer.
		for (i = 0; i < rLen-4 ; i++) {
			if (rBuf[i] == 'm' && rBuf[i+1] == 'o' && rBuf[i+2] == 'o' && rBuf[i+3] == 'v') {
				Log.w(TAG, "found moov");
				// The size field is 4 bytes before the type, so this is the file offset of the box
				// start.
				return scanOffset + i - 4;
			}
		}		
		
		// After a full 1 MB buffer, i ends at 1048572. scanOffset becomes 1048572 and the last 4
		// bytes become leftover, so the next combined buffer starts at that file position.
		scanOffset += i;

		if (rLen - i > 0) {
			leftover = new byte[rLen - i];
			for (int j = 0; j < rLen - i; j++) {
				leftover[j] = rBuf[i + j]; // backup 4 Byte
			}
		}

		return -1;
	}

	/**
	 * find moov box by walking the top-level boxes for 1st try
	 * @param moovInfo
	 * @return
	 */
	private boolean findMoov(MoovInfo moovInfo) {
		
		// offset is the file position of the current buffer's first byte. i is the position of the
		// current box header within that buffer.
		long offset = 0;
		int len = 0;
		
		try {
			do {
				byte[] buffer = new byte[1048576]; // 1MB
				len = randomFile.read(buffer); 
				
				if (len < 8) return false;
				
				long i = 0;
				while (len > i + 8) {
					// Each top-level box header is a 32-bit size followed by a 4-byte type, both
					// read from the buffer at i.
					long boxSize = Convertor.ByteArryToUInt(buffer, (int) i);
					
					long id = Convertor.ByteArrayToInt(buffer, (int) i + 4);
					
					// check box size
					if (boxSize < 8) return false; 
					
					// 'mdat'
					if (id == 1835295092L) {
						// mdat can be very large, so the walk seeks past it and reads a fresh
						// buffer there instead of scanning its bytes.
						i += boxSize; 
						randomFile.seek(offset + i);
						break;
					}
	
					// 'moov'
					if (id == 1836019574L) {
						moovInfo.offset = offset + i + 8;
						moovInfo.size = (int) (boxSize - 8);
						return true;
					}
					
					// The next header lies beyond this buffer, so the walk seeks to it and
					// refills. The offset += i below keeps offset equal to the new position.
					if (i + boxSize > len) {
						// box extends past the read buffer, continue at its end
						i += boxSize;
						randomFile.seek(offset + i);
						break;
					}
					
					i += boxSize;
				}
				
				offset += i;
						
			} while (len > 0);
		
		} catch (IOException e) {
			return false;
		}
		
		return false;		
	}
	
	/**
	 * read data for various request (index table, position, size) 
	 * @param offset offset to read
	 * @param size size to read
	 * @return result value
	 */
	private byte[] readFile(long offset, int size) {
		try {
			// Rejects negative values and any range whose end, offset + size, lies past the file
			// length, written as length minus size.
			if (size < 0 || offset < 0 || offset > randomFile.length() - size) return null;
			byte[] buffer = new byte[size];
			
			randomFile.seek(offset);
			int readBytes = randomFile.read(buffer);
			
			// A short read is treated as failure, so callers never get a partly filled buffer.
			if (readBytes != size) return null;
			return buffer;
			
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "readFile() ", e);
		} catch (NegativeArraySizeException e) {
			Log.e(TAG, "readFile() ", e);
		} catch (IOException e) {
			Log.e(TAG, "readFile() ", e);
		}
		
		return null;
	}
	
	/**
	 * A failure to close is ignored, so close() never throws.
	 */
	private void close(Closeable f) {
		try {
			if (f != null) {
				f.close();
			}
		} catch (IOException e) {
			// close fail
		}
	}

	/**
	 * Holds the expanded per-sample lists of one track. Index i in each list refers to the same
	 * sample.
	 */
	private class SampleTableInfo {
		
		private List<Long> sampleTimestampList;
		private List<Long> sampleSizeList;
		/**
		 * -1 means no constant size is set, and the size list is used instead.
		 */
		private int sampleSize = -1;
		private List<Long> sampleOffsetList;
		private List<Long> syncSampleNumberList;
		
		SampleTableInfo() { }
		
		void setSampleTimestampList(List<Long> sampleTimestampList) {
			this.sampleTimestampList = sampleTimestampList;
		}
		
		void setSampleSizeList(List<Long> sampleSizeList) {
			this.sampleSizeList = sampleSizeList;
		}
		
		void setSampleSize(int size) {
			this.sampleSize = size;
		}

		void setSampleOffsetList(List<Long> sampleOffsetList) {
			this.sampleOffsetList = sampleOffsetList;
		}
		
		void setSyncSampleNumberList(List<Long> syncSampleNumberList) {
			this.syncSampleNumberList = syncSampleNumberList;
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
	 * Collects the parsed tables in at most two slots, for the first video and the first audio
	 * track. A slot number is given out in the order the tracks' hdlr boxes appear.
	 */
	private class MovieInfo {
		
		private int videoIndex = -1;
		private int audioIndex = -1;
		private int index = 0;
		/**
		 * Every setter checks this value, so tables of skipped tracks are dropped.
		 */
		private int current = -1; // slot of the track being parsed, -1 while a track is skipped

		/**
		 * Each array is indexed by slot number, and each element holds the raw list from the
		 * matching box parser.
		 */
		private Object[] timeToSampleEntries = new Object[2];
		private Object[] chunkEntries = new Object[2];
		private Object[] chunkOffsets = new Object[2];
		private Object[] entrySizes = new Object[2];
		
		/**
		 * One list rather than one per slot. It keeps whatever stss arrived while a kept track was
		 * current.
		 */
		private List<Long> syncSampleNumbers;

		/**
		 * One value rather than one per slot. It is set by any kept track whose stsz has a
		 * constant size.
		 */
		private int sampleSize;
		private int sampleCount;
		
		private byte[][] decodingInfo = new byte[2][];
		private int[] timescale = new int[2];
		
		// only the first video and the first audio track are read
		void setVideo() {
			// A second video track gets current = -1, so only the first one's tables are kept. The
			// first one takes the next slot number.
			current = hasVideo() ? -1 : (videoIndex = index++);
		}
		
		void setAudio() {
			current = hasAudio() ? -1 : (audioIndex = index++);
		}
		
		void setOther() {
			current = -1;
		}
		
		boolean hasVideo() {
			return videoIndex >= 0;
		}
		
		boolean hasAudio() {
			return audioIndex >= 0;
		}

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
			sampleSize = size;
			sampleCount = count;
		}
		
		void setTimescale(int timescale) {
			if (current >= 0) this.timescale[current] = timescale;
		}
		
		void setDecodingInfo(byte[] decodingInfo) {
			if (current >= 0) this.decodingInfo[current] = decodingInfo;
		}
		
		void setSyncSampleNumbers(List<Long> syncSampleNumbers) {
			if (current >= 0) this.syncSampleNumbers = syncSampleNumbers;
		}
		
		List<Long> getSyncSampleNumbers() {
			return syncSampleNumbers;
		}
		
		/**
		 * Counts only the kept tracks, so this is at most 2, whatever number of tracks the file
		 * has.
		 */
		int getTrackCount() {
			return index;
		}
			
		/**
		 * Callers must check hasVideo or hasAudio first. A missing track leaves its index at -1,
		 * and the array access then throws.
		 */
		int getTimescale(boolean isVideo) {
			if (isVideo) return timescale[videoIndex];
			
			return timescale[audioIndex];
		}
		
		@SuppressWarnings("unchecked")
		List<TimeToSampleBox.Entry> getTimeToSampleEntries(boolean isVideo) {
			if (isVideo) return (List<TimeToSampleBox.Entry>) timeToSampleEntries[videoIndex];
			
			return (List<TimeToSampleBox.Entry>) timeToSampleEntries[audioIndex];
		}
		
		@SuppressWarnings("unchecked")
		List<SampleToChunkBox.Entry> getChunkEntries(boolean isVideo) {
			if (isVideo) return (List<SampleToChunkBox.Entry>) chunkEntries[videoIndex];

			return (List<SampleToChunkBox.Entry>) chunkEntries[audioIndex];
		}
		
		@SuppressWarnings("unchecked")
		List<Long> getChunkOffsets(boolean isVideo) {
			if (isVideo) return (List<Long>) chunkOffsets[videoIndex];
			
			return (List<Long>) chunkOffsets[audioIndex];
		}
		
		@SuppressWarnings("unchecked")
		List<Long> getEntrySizes(boolean isVideo) {
			if (isVideo) return (List<Long>) entrySizes[videoIndex];
			
			return (List<Long>) entrySizes[audioIndex];
		}
		
		byte[] getStsd(boolean isVideo) {
			if (isVideo) return decodingInfo[videoIndex];
			
			return decodingInfo[audioIndex];
		}
		
		int getAudioSampleSize() {
			return sampleSize;
		}
		
		int getAudioSampleCount() {
			return sampleCount;
		}
	}

	/**
	 * The position of the moov payload in the file, just past its 8-byte header, and the payload
	 * length.
	 */
	private class MoovInfo {
		long offset;
		int size;
	}
}
