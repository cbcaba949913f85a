/*
 * Turns encoder callbacks into video and audio access units, queues them for normal recording and
 * keeps a rolling pre-event backup that a background thread trims to the pre-buffer duration. A
 * video unit starts at each IDR frame, and audio frames are packed ten at a time into one unit.
 * When the thread finds an event flag in the backup, it copies the backup into event queues and
 * writes the video into the event file writer. New units are then appended until a target duration
 * is reached, followed by an end-of-stream marker. The video backup and event queue share one
 * lock, and the audio ones share another.
 */
package com.torvivio.lib.blackbox.mediacodec.buffer;

import android.os.Environment;
import android.os.SystemClock;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.BlackboxContentsHelper;
import com.torvivio.lib.blackbox.log.Log;
import com.torvivio.lib.blackbox.mediacodec.writer.EventFileWriterNew;
import com.torvivio.lib.blackbox.writer.FileWriter;
import com.torvivio.lib.media.codec.MediaEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

public class AccessUnitManager implements Runnable {
	final String TAG = "au-mgr";
	private final int MONITORING_PERIOD = 500;
	public static final int AUDIO_FRAME_COUNT = 10;
	public static final int AUDIO_FRAME_SIZE = 32;
	private final int AUDIO_FRAME_DURATION = 20;
	/**
	 * Each audio unit spans 10 × 20 = 200, the step used to trim audio in line with video.
	 */
	private final int AUDIO_FRAME_INTERVAL = AUDIO_FRAME_COUNT * AUDIO_FRAME_DURATION;

	private final AccessUnitQueue mAudioUnits;
	private final AccessUnitQueue mAudioEventUnits;
	private final AccessUnitQueue mAudioUnitsBackup;
	private AccessUnit mVideoUnit;
	private final Queue<AccessUnit> mVideoUnits;
	private final FileBuffer mVideoBackup;
	private final FileBuffer mEventVideoUnits;
	protected boolean mIsRun;
	
	private final int mPreBufferDuration;
	private final int mEventFileDuration;
	private final int mPostBufferDuration;

	private long mLastVideoTimestamp;
	private long mAudioDropDuration;
	private long mVideoDropDuration;
	
	private byte[] mVideoCodecConfig;
	
	private boolean mIsEventVideoBufferReady;
	private boolean mHasAudio;
	private boolean mIsAudioEventBufferReady;

	private  AcessUnitManagerListener listener;
	boolean isEventOccurred = false;
	private long mEventVideoDuration;
	private long mAudioEventDuration;
	private long mEventTargetDuration;
	private final Object mVideoBufferLock;
	private final Object mAudioBufferLock;
	
	protected final NativeBuffer mNativeBuffer;

    private final Logger log = Logger.getLogger(TAG);

	
	public interface AcessUnitManagerListener {
		
		public void onEndOfStream();

		public void onError();

		void onEmptyBuffer();
		
	}

	public AccessUnitManager(BlackboxConfig config) {
		mHasAudio = config.hasAudio;
		mEventFileDuration = config.eventDuration;
		mPreBufferDuration = config.preBufferDuration;
		// The post-buffer is what the event file still needs after the pre-buffer: an event of
		// 30000 with a pre-buffer of 10000 gives 20000. A pre-buffer longer than the event gives
		// 0, not a negative value.
		if (mEventFileDuration - mPreBufferDuration < 0) {
			mPostBufferDuration = 0;
		} else {
			mPostBufferDuration = mEventFileDuration - mPreBufferDuration;
		}
		
		mVideoUnits = new ConcurrentLinkedQueue<AccessUnit>();
		mAudioUnits = new AccessUnitQueue();
		mAudioUnitsBackup = new AccessUnitQueue();
		mAudioEventUnits = new AccessUnitQueue();
		mVideoBufferLock = new Object();
		mAudioBufferLock = new Object();
		
		// create native buffer
		mNativeBuffer = NativeBuffer.getInstance();
		
		// The backup writes units to files in a "tmp" directory that is emptied at construction;
		// the event queue has no directory and only takes entries through add.
		mVideoBackup = new FileBuffer(createBufferDir(Environment.getExternalStorageDirectory().getAbsolutePath()));
		mEventVideoUnits = new FileBuffer();
		Log.d(TAG, "Instantiated new " + this.getClass().getSimpleName());
	}

	public void start()
	{
		mIsRun = true;
		// The flag is set before the thread starts, so run does not exit at once.
		new Thread(this, TAG).start();
	}
	
	public void stop() {
		// Only the flag is cleared here; run leaves its loop after the current sleep, then queues
		// end markers and drains the buffers.
		mIsRun = false;
		if (mEventFileWriter != null) {
			mEventFileWriter.stop();
		}
	}
	
	public void setListner(AcessUnitManagerListener listener)
	{
		this.listener =listener;
	}
	
	//======================================
	// Codec callbacks
	//======================================
	public void setVideoCodecConfig(ByteBuffer buffer, int offset, int size) {
		mVideoCodecConfig = new byte[size];
		buffer.position(offset);
		buffer.get(mVideoCodecConfig);
	}
	
	public byte[] getVideoConfig() {
		return mVideoCodecConfig;
	}
	
	/**
	 * The backup is filled only here, so units reach the pre-event buffer and the event file only
	 * after a consumer takes them from the normal queue.
	 */
	public AccessUnit getNormalVideoAu() {
		AccessUnit au = mVideoUnits.poll();
		if (au != null) {
			backupVideoUnit(au);
		}
		return au;
	}
	
	public final MediaEncoder.MediaEncoderCallback videoCallback = new MediaEncoder.MediaEncoderCallback() {
		
		@Override
		public void onError(MediaEncoder encorder, int error) {
		}
		
		@Override
		public void onFrame(MediaEncoder encoder, ByteBuffer buffer, int offset, int size,
				long pts, boolean isKeyFrame) {
			
			// Frames that arrive after stop are dropped, and pts is divided by 1000 before it
			// becomes the frame timestamp.
			if (mIsRun) {
				addVideoFrame(mNativeBuffer.newH264FrameBuffer(buffer, offset, size, pts / 1000, isKeyFrame));
			}
		}
		
		@Override
		public void onConfig(MediaEncoder encoder, ByteBuffer buffer, int offset, int size) {
			setVideoCodecConfig(buffer, offset, size);
		}
		
	};
	
	public final MediaEncoder.MediaEncoderCallback audioCallback = new MediaEncoder.MediaEncoderCallback() {
		
		@Override
		public void onError(MediaEncoder encorder, int error) {
		}
		
		@Override
		public void onFrame(MediaEncoder encoder, ByteBuffer buffer, int offset, int size,
				long pts, boolean isKeyFrame) {
			byte[] frame = new byte[size];
			buffer.position(offset);
			buffer.get(frame);
			
			addAudioFrameBuffer(frame);
		}
		
	};
	
	//======================================
	// For Video
	//======================================
	private void backupVideoUnit(AccessUnit au) {
		synchronized (mVideoBufferLock) {
			// After stop, or for an end marker, the unit is kept in memory without a file path;
			// otherwise it is written to a temp file.
			FileBuffer.BufferInfo info = mVideoBackup.put(au, !mIsRun || au.isEOF);
			if (mIsEventVideoBufferReady) {
				addEventVideo(info);
			}
		}
	}
	
	private void addEventVideo(FileBuffer.BufferInfo info) {
		// The unit that crosses the target is kept, and later ones are ignored. With a target of
		// 30000 and 29500 collected, a unit of 1000 brings the total to 30500, then the marker
		// follows and collection stops.
		if (mEventVideoDuration < mEventTargetDuration) {
			mEventVideoDuration += info.au.duration;
			mEventVideoUnits.add(info);
			if (mEventVideoDuration >= mEventTargetDuration) {
				mIsEventVideoBufferReady = false;
				mEventVideoUnits.add(FileBuffer.BufferInfo.getEof());
				Log.i(TAG, "addEventVideo@eof: " + mEventVideoDuration);
			}
		}
		log.debug("addEventVideo#" + mEventVideoDuration);
	}
	
	public void removeFrame(FrameBuffer fb)
	{
		mNativeBuffer.remove(fb.ptr);
	}
	
	/**
	 * Returns null when the queue is empty; the end marker comes out as a unit with isEOF set.
	 */
	public AccessUnit getEventVideoAu() {
		FileBuffer.BufferInfo info = mEventVideoUnits.poll();
		if (info != null) {
			return info.au;
		}
		return null;
	}
	
	public AccessUnit getNormalAudioAccessUnit() {
		return mAudioUnits.poll();
	}

	public AccessUnit getEventAudioAccessUnit() {
		return mAudioEventUnits.poll();
	}
	
	public void setEvent()
	{
		// The pending flag is taken up by the next video frame in addVideoFrame.
		isEventOccurred = true;

	}

	private EventFileWriterNew mEventFileWriter;
	
	public void setEvent(BlackboxContentsHelper bbxHelper, 		
			FileWriter.OnInfoListener listener)
	{
		isEventOccurred = true;
		// initEventFile needs this writer once the monitoring loop sees the flagged unit.
		mEventFileWriter  = new EventFileWriterNew(this, bbxHelper);
		mEventFileWriter.setOnInfoListener(listener);
		
	}
	
	//======================================
	// For General
	//======================================
	@Override
	public void run()
	{		
		Log.i(TAG, "started");

		PreBufferInfo preBufferInfo = new PreBufferInfo();
		while (mIsRun) {
			SystemClock.sleep(MONITORING_PERIOD);
			
			dropPastAccessUnits(preBufferInfo);
			
			// The target is the buffered duration plus the post-buffer, capped at the event
			// length: 9000 + 20000 stays 29000, while 12000 + 20000 becomes 30000.
			if (preBufferInfo.hasEventFlag){
				mEventTargetDuration = preBufferInfo.duration + mPostBufferDuration;
				if (mEventTargetDuration > mEventFileDuration) {
					mEventTargetDuration = mEventFileDuration;
				}
				log.debug("EventTargetDuration#"+ mEventTargetDuration+" :"+preBufferInfo.duration);
				setEventVideoUnits();
				if (mHasAudio) {
					setEventAudioUnits();
				}
			}
		}
		
		// After stop, the unfinished video unit and end markers are queued so consumers can see
		// the stream end.
		setEof();

		dropAllAccessUnits();
		
		Log.w(TAG, "terminated");

	}
	
	private void dropAllAccessUnits() {
		// Blocks until a consumer has drained the event video queue, and only then deletes the
		// backup files.
		while (mEventVideoUnits.size() > 0) {
			try {
				Thread.sleep(100);
				android.util.Log.w(TAG, "dropAllAccessUnits@event: " + mEventVideoUnits.size());
			} catch (InterruptedException e) {
			}
		}
		
		while (mVideoBackup.size() > 0) {
			mNativeBuffer.delete(mVideoBackup.poll().path);
			android.util.Log.w(TAG, "dropAllAccessUnits@" + mVideoBackup.size());
		}
		
		while (mAudioUnitsBackup.poll() != null) {
		}
	}
	
	private void addVideoFrame(FrameBuffer fb)
	{
		// An IDR frame closes the current unit into the normal queue and opens a new one stamped
		// with the frame's wall-clock time. Frames before the first IDR join no unit.
		if (fb.isIdr) {
			if (mVideoUnit != null) {
				mVideoUnits.add(mVideoUnit);
			}
			mVideoUnit = new AccessUnit(fb.currentTimeMillis);
		}
		
		if (mVideoUnit != null) {
			// The interval is the gap from the previous frame's timestamp; the very first frame
			// keeps interval 0.
			if (mLastVideoTimestamp > 0) {
				fb.interval = (int) (fb.ts - mLastVideoTimestamp);
			}
			mLastVideoTimestamp = fb.ts;
			// The flag is cleared once it is used, so one setEvent marks only one unit.
			if (isEventOccurred) {
				mVideoUnit.hasEvent = true;
				isEventOccurred = false;
			}
			mVideoUnit.add(fb);
		}
		
	}

	private int audioFrameCount = 0;

	private void addAudioFrameBuffer(byte[] frame)
	{
		FrameBuffer fb;
		// audioFrameCount is never reset, so it yields running audio time. With ten frames per
		// chunk, the third chunk gets 30 × 20 = 600.
		audioFrameCount++;
		if (mChunkUnit == null) {
			mChunkUnit = new ChunkUnit(AUDIO_FRAME_SIZE, AUDIO_FRAME_COUNT);
		}
		
		// A frame that does not fit makes put throw before anything is written, so count does not
		// grow and the frame is lost.
		try { 
			mChunkUnit.putFrame(frame);
		} catch (Exception e) {
		}
		
		// After ten frames, the chunk's whole backing array (10 × 32 = 320 bytes) becomes one unit
		// of interval 200, and the next frame starts a new chunk.
		if (mChunkUnit.count >= AUDIO_FRAME_COUNT) {
			fb = new FrameBuffer(mChunkUnit.getFrameBuffer(), audioFrameCount * AUDIO_FRAME_DURATION);
			fb.interval = AUDIO_FRAME_INTERVAL;
			AccessUnit au = new AccessUnit(fb.ts);
			au.add(fb);
			addAudioUnit(au);
			mChunkUnit = null;
		}
	}
	
	private void addAudioUnit(AccessUnit unit) {
		mAudioUnits.add(unit);
		// The backup and event queue are changed under the audio lock, so setEventAudioUnits
		// copies a stable backup.
		synchronized (mAudioBufferLock) {
			mAudioUnitsBackup.add(unit);
			if (mIsAudioEventBufferReady) {
				addAudioEventQueue(unit);
			}
		}
	}
	
	private void addAudioEventQueue(AccessUnit au) {
		// Works like addEventVideo: the crossing unit is kept, then the end marker is added. The
		// ready flag is not cleared here, so later units are only skipped by the duration check.
		if (mAudioEventDuration < mEventTargetDuration) {
			mAudioEventDuration += au.duration;
			mAudioEventUnits.add(au);
			if (mAudioEventDuration >= mEventTargetDuration) {
				mAudioEventUnits.add(getEofUnit());
				Log.w(TAG, "addAudioEventQueue() : eof");
			}
		}
	}

	private AccessUnit getEofUnit() {
		AccessUnit unit = new AccessUnit(0);
		unit.isEOF = true;
		return unit;
	}
	
	private void setEventVideoUnits() {
		synchronized (mVideoBufferLock) {
			Iterator<FileBuffer.BufferInfo> itr = mVideoBackup.iterator();
			// The event queue is rebuilt from the whole backup, so the event file begins with the
			// pre-buffer and its duration starts at the backup's sum.
			mEventVideoUnits.clear();
			mEventVideoDuration = 0;
			while (itr.hasNext()) {
				FileBuffer.BufferInfo info = itr.next();
				mEventVideoUnits.add(info);
				mEventVideoDuration += info.au.duration;
			}
			
			try {
				// Runs under the video lock, so no unit can be backed up while the queue is copied
				// into the writer. A failure is logged and collection is still turned on.
				initEventFile();
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage(), e);
			}
			
			mIsEventVideoBufferReady = true;
		}
		log.debug("setEventVideoUnits@" + mEventTargetDuration+": "+mEventVideoDuration+": "+mEventVideoUnits.size());
	}
	
	private void initEventFile() throws Exception {
		// The first unit's timestamp initialises the writer from setEvent(helper, listener), then
		// every queued unit is written. The writer starts only if still running and is closed
		// otherwise; an empty queue leaves it untouched.
		FileBuffer.BufferInfo info = mEventVideoUnits.poll();
		if (info != null) {
			mEventFileWriter.init(info.au.getTimestamp());
			mEventFileWriter.writeVideoFrame(info.au);
			
			while (mIsRun && (info = mEventVideoUnits.poll()) != null) {
				mEventFileWriter.writeVideoFrame(info.au);
			}
			
			if (mIsRun) {
				mEventFileWriter.start();
				log.debug("EventFileWriter#start@initEventFile");
			} else {
				mEventFileWriter.closeMP4Writer();
			}
		}
	}
	
	private void setEventAudioUnits() {
		synchronized (mAudioBufferLock) {
			// Audio has no writer here; consumers pull these units through
			// getEventAudioAccessUnit.
			Iterator<AccessUnit> itr = mAudioUnitsBackup.iterator();
			mAudioEventUnits.clear();
			mAudioEventDuration = 0;
			while (itr.hasNext()) {
				AccessUnit unit = itr.next();
				mAudioEventDuration += unit.duration;
				mAudioEventUnits.add(unit);
			}
			mIsAudioEventBufferReady = true;
		}
		Log.i(TAG, "setAudioEventQueue() : " + mAudioEventDuration);
	}

	private void setEof() {
		if (mVideoUnit != null) {
			// An empty current unit is skipped but its end marker is still queued; with no video
			// unit yet, no video marker is added.
			if (mVideoUnit.size() > 0) {
				mVideoUnits.add(mVideoUnit);
			}
			mVideoUnits.add(getEofUnit());
		}
		if (mHasAudio) {
			addAudioUnit(getEofUnit());
		}
	}
	
	private void dropPastAccessUnits(PreBufferInfo preBufferInfo) {
		// The first pass counts and clears event flags, so each flag starts collection only once.
		Iterator<FileBuffer.BufferInfo> itr = mVideoBackup.iterator();
		int eventFlagCount = 0;
		while (itr.hasNext()) {
			AccessUnit au = itr.next().au;
			if (au.hasEvent) {
				eventFlagCount++;
				au.hasEvent = false;
				Log.e(TAG, ">>>>> got event flag : "+eventFlagCount);
			}
		}
		
		itr = mVideoBackup.iterator();
		// Drops the oldest unit while the rest still exceed the pre-buffer. With a pre-buffer of
		// 10000 and units of 4000 totalling 16000, one unit is dropped (12000 > 10000) and 12000
		// is kept.
		while (itr.hasNext() && (mVideoBackup.getDuration() - itr.next().au.duration) > mPreBufferDuration) {
			FileBuffer.BufferInfo info = mVideoBackup.poll();
			if (info != null) {
				mVideoDropDuration += info.au.duration;
				mNativeBuffer.delete(info.path);
				FrameBuffer buf;
				// Units kept in memory instead of a file release each frame's native buffer.
				while (info.au.isReused && (buf = info.au.poll()) != null) {
					mNativeBuffer.remove(buf.ptr);
					android.util.Log.w(TAG, "dropPastAccessUnits@" + info.path);
				}
			}
		}
		
		if (mHasAudio) {
			// Audio follows video: the gap between the two dropped totals is divided by 200 and
			// rounded down. A gap of 4100 drops 20 units, and the remaining 100 carries into the
			// next pass through the totals.
			long audioDropDuration = mVideoDropDuration - mAudioDropDuration;
			int audioDropCount = (int) (audioDropDuration / AUDIO_FRAME_INTERVAL);
			while (audioDropCount-- > 0) {
				AccessUnit au = mAudioUnitsBackup.poll();
				if (au != null) {
					mAudioDropDuration += au.duration;
				}
			}
		}
		
		preBufferInfo.hasEventFlag = eventFlagCount > 0;
		// The duration reported is what remains in the backup after trimming.
		preBufferInfo.duration = mVideoBackup.getDuration();
	}
	
	class PreBufferInfo {
		public boolean hasEventFlag;
		public boolean hasEndFlag;
		public int duration;
	}
	
	private String createBufferDir(String path) {
		File dir = new File(path, "tmp");
		if (dir.exists()) {
			// Files left in the directory are deleted so they are not mixed with new buffer files.
			for (File f : dir.listFiles()) {
				f.delete();
			}
		} else {
			dir.mkdirs();
		}
		
		return dir.getAbsolutePath();
	}
	
	//======================================
	// For ChunkUnit
	//======================================
	private ChunkUnit mChunkUnit;
	
	/**
	 * Collects fixed-size audio frames into one buffer of frameSize × frameCount bytes, counting
	 * the frames and adding 20 of duration per frame.
	 */
	public class ChunkUnit {
		long timestamp = System.currentTimeMillis();
		int count;
		int duration;
		
		private final ByteBuffer mByteBuffer;		
		private final int sampleSize;
		
		public ChunkUnit(int frameSize, int frameCount) {
			mByteBuffer = ByteBuffer.allocate(frameSize * frameCount);
			sampleSize = frameSize;
		}
		
		public synchronized void putFrame(byte[] frame) throws Exception {
			mByteBuffer.put(frame);
			duration += AUDIO_FRAME_DURATION;
			count++;
		}
		
		public synchronized byte[] getFrameBuffer() {
			return mByteBuffer.array();
		}
				
		public int getSampleSize() {
			return sampleSize;
		}
		
	}
}
