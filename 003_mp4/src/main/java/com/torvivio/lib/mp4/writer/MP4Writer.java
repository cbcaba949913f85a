package com.torvivio.lib.mp4.writer;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.boxes.FileTypeBox;
import com.torvivio.lib.mp4.boxes.MediaDataBox;
import com.torvivio.lib.mp4.boxes.MovieBox;
import com.torvivio.lib.mp4.boxes.SampleTableBox;
import com.torvivio.lib.mp4.boxes.TrackBox;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * File layout: ftyp, then an mdat header whose size is patched at close, then the samples, then
 * moov. Call the setters, then prepare(), then the write methods, then close().
 */
public class MP4Writer extends MP4Box {
	
	public static final String TAG = "MP4Writer";
	
	// Constant TIMESCALE
	private static final int VIDEO_TIMESCALE = 90000;
	private static final int AUDIO_TIMESCALE = 8000;
	
	// Video enabled 
	private int video = -1;
			
	// Video info
	private int videoWidth;
	private int videoHeight;
	private byte[] videoDecodingInfo;
	private byte[] avc1;
	
	// Audio enabled
	private int audio = -1;
	private int audioSampleSize = -1; // -1: variable, other: fixed

	// Audio info
	private byte[] audioDecodingInfo;
	private byte[] soundStsd;

	// Number of total track
	private int trackID = 0;

	private FileTypeBox ftyp;
	private MediaDataBox mdat;
	private MovieBox moov;
	private SampleTableBox videoStbl = null;
	private SampleTableBox audioStbl = null;
	
	/**
	 * File offset of the next sample: 24 bytes of ftyp plus the 8-byte mdat header. This matches
	 * the seek to 24 in writeMdatSize.
	 */
	private int mOffset = 24 + 8;
	/**
	 * Last stream written: -1 none, 1 video, 2 audio. A switch closes the other track's current
	 * chunk.
	 */
	private int preStream = -1;
	
	// Orientation
	private int orientation;
	
	// File, stream
	private File mFile = null;
	private OutputStream mOutputStream = null;
	
	public MP4Writer(String filePath) throws IOException {
		mFile = new File(filePath);
		init();
	}
		
	public MP4Writer(File file) throws IOException {
		mFile = file;
		init();
	}
	
	private void init() throws IOException {
		if (mFile == null) {
			throw new IllegalArgumentException();
		}
		// FileOutputStream truncates an existing file.
		mOutputStream = new BufferedOutputStream(new FileOutputStream(mFile));
	}
	
	private void writeMoovBoxes() throws IOException {
		moov.finish();
		mOutputStream.write(moov.getBytes());
		// Flushed here, so a failed write reaches close's caller instead of the quiet stream close.
		mOutputStream.flush();
	}
	
	private void writeMdatSize() throws IOException {
		
		RandomAccessFile raf = null;
		try {
			// mdat size
			raf = new RandomAccessFile(mFile, "rw");
			// Position 24 is the mdat size field, directly after ftyp.
			raf.seek(24);
			raf.writeInt(mdat.getSize());
			
		} finally {
			close(raf);
		}
	}
	
	private void updateMdat(int size) {
		mdat.addSize(size);
		mOffset += size;
	}
	
	private void writeFrame(byte[] frame) throws IOException {
		writeFrame(frame, 0, frame.length);
	}
	
	private void writeFrame(byte[] frame, int offset, int length) throws IOException {
		mOutputStream.write(frame, offset, length);
	}

	/**
	 * Append video frame to file.
	 * The time unit is ms
	 * @param timestamp
	 * @param frame
	 * @param isKeyFrame
	 * @throws IOException
	 */
	public synchronized void writeVideoFrame(long timestamp, byte[] frame, int offset, int length, boolean isKeyFrame) throws IOException {
		if (video > 0) {
			// Closing the audio chunk on a switch keeps each chunk's samples contiguous in mdat.
			if (SampleType.VISUAL != preStream) {
				if (audioStbl != null) {
					audioStbl.updateChunk();
				}
				preStream = SampleType.VISUAL; // video
			}
			writeFrame(frame, offset, length);
			// Milliseconds become 90 kHz ticks at 90 per ms, so 33 ms becomes 2970. mOffset is
			// recorded before updateMdat advances it.
			videoStbl.updateSampleTable(isKeyFrame, timestamp * (VIDEO_TIMESCALE / 1000), length, mOffset);
			updateMdat(length);
		}
	}
	
	public void writeVideoFrame(long timestamp, byte[] frame, boolean isKeyFrame) throws IOException {
		writeVideoFrame(timestamp, frame, 0, frame.length, isKeyFrame);
	}
		
	/**
	 * Append audio frame to file 
	 * @param timestamp
	 * @param frame
	 * @throws IOException
	 */
	public synchronized void writeAudioFrame(long timestamp, byte[] frame) throws IOException {
		if (audio > 0) {
			if (SampleType.SOUND != preStream) {
				if (videoStbl != null) {
					videoStbl.updateChunk();
				}
				preStream = SampleType.SOUND; // audio
			}
			writeFrame(frame);
			// 8 kHz gives 8 ticks per ms, so 20 ms becomes 160.
			audioStbl.updateSampleTable(timestamp * (AUDIO_TIMESCALE / 1000), frame.length, mOffset);
			updateMdat(frame.length);
		}
	}
	
    /**
     * Append audio data which has fixed size
     * @param data
     * @throws IOException
     */
    public synchronized void writetAuidoFrame(byte[] data, int sampleSize, int sampleCount) throws IOException {
    	// This does not check audio, so prepare must already have created the audio track.
    	if (SampleType.SOUND != preStream) {
    		if (videoStbl != null) {
    			videoStbl.updateChunk();
    		}
    		preStream = SampleType.SOUND; // audio
    	}
    	writeFrame(data);
    	audioStbl.updateSampleTable(sampleSize, sampleCount, mOffset);
    	// Offsets stay correct only when data.length equals sampleSize * sampleCount.
    	updateMdat(sampleSize * sampleCount);
	}
    
    /**
     * Call this after the setters and before any write, because later setter calls do not change
     * the tracks. It throws IllegalStateException when neither track type is set.
     */
    public void prepare() throws IOException {
		if (video < 0 && audio < 0) {
			throw new IllegalStateException();
		}
		
		ftyp = new FileTypeBox();
		mdat = new MediaDataBox();
		moov = new MovieBox();
		     	
		// File type & Media data
		try {
			// File type
			mOutputStream.write(ftyp.getBytes());
			// Media data
			mOutputStream.write(mdat.getBytes());
		} catch (IOException e) {
			// After a failed header write the stream is closed and the writer cannot be used
			// again.
			close(mOutputStream);
			ftyp = null;
			mdat = null;
			moov = null;
			throw e;
		}
		
		// Video track in movie
		TrackBox trak;
		if (video > 0) {
			trak = new TrackBox(moov, SampleType.VISUAL, ++trackID, VIDEO_TIMESCALE);
			// Set video size
			trak.setVideoSize(videoWidth, videoHeight);
			videoStbl = trak.getSampleTableBox();
			if (videoDecodingInfo != null) {
				videoStbl.getSampleDescriptonBox().setConfig(videoDecodingInfo);
			}
			if (avc1 != null) {
				videoStbl.getSampleDescriptonBox().setSTSD(avc1);
			}
			moov.addTrack(trak);
			
			videoStbl.getTrackBox().getTrackHeaderBox().setRotation(orientation);
		}
		
		// Audio track in movie
		if (audio > 0) {
			trak = new TrackBox(moov, SampleType.SOUND, ++trackID, AUDIO_TIMESCALE);
			audioStbl = trak.getSampleTableBox();
			if (audioDecodingInfo != null) {
				audioStbl.getSampleDescriptonBox().setConfig(audioDecodingInfo);
			}
			
			if (soundStsd != null) {
				audioStbl.getSampleDescriptonBox().setSTSD(soundStsd);
			}
			
			if (audioSampleSize > 0) {
				audioStbl.getSampleSizeBoxes().setSampleSize(audioSampleSize);
			}
			moov.addTrack(trak);
		}
	}
	
	/**
	 * Close: get track info and write all of atoms
	 * And finally, close file (raf). Synchronized with the frame writes; I/O errors are thrown.
	 */
	public synchronized void close() throws IOException {
		
		try {
			// moov is written after all sample data, so it ends the file.
			writeMoovBoxes();
		} finally {
			// Closing flushes the buffered stream before writeMdatSize reopens the file.
			close(mOutputStream);
		}
		
		writeMdatSize();
		
		ftyp = null;
		mdat = null;
		moov = null;
	}
	
	public void setVideoOrientation(int degree) {
		orientation = degree;
	}
	
	public void setVideoSampleType(int videoSample) {
		video = videoSample;
	}
	
	public void setAVC1(byte[] avc1) {
		this.avc1 = avc1;
	}
	
	public void setVidoeDecodingInfo(byte[] videoDecodingInfo) {
		this.videoDecodingInfo = videoDecodingInfo;
	}
	
	/**
	 * Set video frame size
	 * @param width
	 * @param height
	 */
	public void setVideoFrameSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}
	
	/**
	 * Set audio sample type
	 * @param audioSample
	 */
	public void setAudioSampleType(int audioSample) {
		audio = audioSample;
	}
	
	/**
	 * Set audio sample size
	 * @param size
	 */
	public void setAudioampleSize(int size) {	
		audioSampleSize = size;
	}
	
	public void setAudioStsd(byte[] soundStsd) {
		this.soundStsd = soundStsd;
	}
	
	/**
	 * Close quietly, ignoring errors
	 * @param closeable
	 */
	private void close(Closeable closeable) {
		if (closeable != null)
		try {
			closeable.close();							
		} catch (IOException e) {
			// Ignore
		}
	}
	
}
