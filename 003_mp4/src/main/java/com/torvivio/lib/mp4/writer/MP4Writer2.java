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
 * Same layout as MP4Writer: ftyp, the mdat header, the samples, then moov. The mdat size is
 * rewritten at position 24 after the stream is closed.
 */
public class MP4Writer2 extends MP4Box {
	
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
	 * File offset of the next sample: 24 bytes of ftyp plus the 8-byte mdat header.
	 */
	private int offset = 24 + 8;
	/**
	 * Holds 1 after video, 2 after audio, and -1 before any write.
	 */
	private int preStream = -1;
	
	// Orientation
	private int orientation;
	
	// File, stream
	private File mFile = null;
	private OutputStream mOutputStream = null;
	
	public MP4Writer2(String filePath) throws IOException {
		mFile = new File(filePath);
		init();
	}
		
	public MP4Writer2(File file) throws IOException {
		mFile = file;
		init();
	}
	
	private void init() throws IOException {
		if (mFile == null) {
			throw new IllegalArgumentException();
		}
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
			raf.seek(24);
			raf.writeInt(mdat.getSize());
			
		} finally {
			close(raf);
		}
	}
	
	private void updateMdat(int size) {
		mdat.addSize(size);
		offset += size;
	}
	
	private void writeFrame(byte[] frame) throws IOException {
		mOutputStream.write(frame);
	}

	/**
	 * Append raw video data to file without updating the sample table.
	 * @param au
	 * @throws IOException
	 */
	public synchronized void writeVideoAu(byte[] au) throws IOException {
		// offset and the mdat size still advance past these bytes, and they end the open chunks,
		// since a chunk's samples must be contiguous.
		writeFrame(au);
		updateMdat(au.length);
		if (videoStbl != null) {
			videoStbl.updateChunk();
		}
		if (audioStbl != null) {
			audioStbl.updateChunk();
		}
	}
	
	/**
	 * Append video frame to file.
	 * The time unit is ms
	 * @param timestamp
	 * @param frame
	 * @param isKeyFrame
	 * @throws IOException
	 */
	public synchronized void writeVideoFrame(long timestamp, byte[] frame, boolean isKeyFrame) throws IOException {
		if (video > 0) {
			// Starting video closes the open audio chunk, so each chunk holds samples of one track
			// only.
			if (SampleType.VISUAL != preStream) {
				if (audioStbl != null) {
					audioStbl.updateChunk();
				}
				preStream = SampleType.VISUAL; // video
			}
			writeFrame(frame);
			// offset is passed before updateMdat moves it past this frame. At 90 ticks per ms, 40
			// ms gives 3600.
			videoStbl.updateSampleTable(isKeyFrame, timestamp * (VIDEO_TIMESCALE / 1000), frame.length, offset);
			updateMdat(frame.length);
		}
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
			// At 8 ticks per ms, 160 ms gives 1280.
			audioStbl.updateSampleTable(timestamp * (AUDIO_TIMESCALE / 1000), frame.length, offset);
			updateMdat(frame.length);
		}
	}
	
    /**
     * Append audio data which has fixed size
     * @param data
     * @throws IOException
     */
    public synchronized void writetAuidoFrame(byte[] data, int sampleSize, int sampleCount) throws IOException {
    	// There is no audio check here, so audioStbl must already exist from prepare.
    	if (SampleType.SOUND != preStream) {
    		if (videoStbl != null) {
    			videoStbl.updateChunk();
    		}
    		preStream = SampleType.SOUND; // audio
    	}
    	writeFrame(data);
    	audioStbl.updateSampleTable(sampleSize, sampleCount, offset);
    	// Assumes data holds exactly sampleSize * sampleCount bytes.
    	updateMdat(sampleSize * sampleCount);
	}
    
    /**
     * Call once, after the setters and before any write.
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
			// The writer is unusable after this, and the exception is rethrown.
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
			
			// Non-positive sizes leave per-sample sizes in place.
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
			writeMoovBoxes();
		} finally {
			// Flushes the buffered sample and moov bytes before writeMdatSize opens the file
			// again.
			close(mOutputStream);
		}
		
		writeMdatSize();
		
		ftyp = null;
		mdat = null;
		moov = null;
	}
	
	public void setVideoOrientationi(int degree) {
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
