package com.torvivio.lib.mp4.writer;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.boxes.FileTypeBox;
import com.torvivio.lib.mp4.boxes.MediaDataBox;
import com.torvivio.lib.mp4.boxes.MovieBox;
import com.torvivio.lib.mp4.boxes.SampleTableBox;
import com.torvivio.lib.mp4.boxes.TrackBox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

/**
 * Same file layout as MP4Writer, but every write goes through native methods of the native_file
 * library, addressed by an int handle.
 */
public class MP4WriterNdk extends MP4Box {

	public static final String TAG = MP4WriterNdk.class.getSimpleName();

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
	private SampleTableBox mVisualStbl = null;
	private SampleTableBox mAudioStbl = null;

	/**
	 * File offset of the next sample: 24 bytes of ftyp and 8 bytes of mdat header.
	 */
	private int mOffset = 24 + 8;
	/**
	 * -1 before any write, 1 after video, 2 after audio.
	 */
	private int preStream = -1;

	// Orientation
	private int orientation;

	// fileStreamPointer
	private int mStreamPointer;

	static {
		// Runs once when the class is initialized, so the native methods resolve before any
		// constructor calls them.
		System.loadLibrary("native_file");
	}

	public MP4WriterNdk(String filePath) throws IOException {
		init(filePath);
	}

	public MP4WriterNdk(File file) throws IOException {
		init(file.getAbsolutePath());
	}

	private void init(String filePath) throws IOException {
		if (filePath == null) {
			throw new IllegalArgumentException("illegal argument");
		}
		// The handle is passed to every native write and is released only by fileClose.
		mStreamPointer = fileWriteOpen(filePath);
	}

	private void writeMoovBoxes() throws IOException {
		moov.finish();
		writeArray(moov.getBytes());
	}

	private void writeMdatSize() throws IOException {
		// Writes mdat.getSize() at position 24, the mdat size field. A false return becomes an
		// IOException.
		if (!fileWriteMdatSize(mStreamPointer, 24, mdat.getSize())) {
			throw new IOException("mdat size write fail");
		}
	}

	private void updateMdat(int size) {
		mdat.addSize(size);
		mOffset += size;
	}

	private native int fileWriteOpen(String path);

	private native boolean fileClose(int streamPointer) throws IOException;

	private native boolean fileWritePointer(int bufferPointer, int length, int filePointer) throws IOException;

	private native boolean fileWriteArray(byte[] sample, int filePointer) throws IOException;

	private native boolean fileWriteMdatSize(int filePointer, long position, int mdatSize) throws IOException;

	/**
	 * bufferPointer is a native buffer address, and length bytes are written from it without
	 * passing through a Java array.
	 */
	private void writePointer(int bufferPointer, int length) throws IOException {
		if (!fileWritePointer(bufferPointer, length, mStreamPointer)) {
			throw new IOException("writeFrame fail");
		}
	}

	private void writeArray(byte[] sample) throws IOException {
		if (!fileWriteArray(sample, mStreamPointer)) {
			throw new IOException("writeFrame fail");
		}
	}

	/**
	 * Append video frame to file.
	 * The time unit is ms
	 * @param timestamp
	 * @param bufferPointer
	 * @param length
	 * @param isKeyFrame
	 * @throws IOException
	 */
	public synchronized void writeVideoFrame(long timestamp, int bufferPointer, int length, boolean isKeyFrame) throws IOException {
		if (video > 0) {
			if (SampleType.VISUAL != preStream) {
				if (mAudioStbl != null) {
					mAudioStbl.updateChunk();
				}
				preStream = SampleType.VISUAL; // video
			}
			writePointer(bufferPointer, length);
			// mOffset is recorded before updateMdat advances it. At 90 ticks per ms, 100 ms
			// becomes 9000.
			mVisualStbl.updateSampleTable(isKeyFrame, timestamp * (VIDEO_TIMESCALE / 1000), length, mOffset);
			updateMdat(length);
		}
	}

	/**
	 * Append audio frame to file 
	 * @param timestamp
	 * @param sample
	 * @throws IOException
	 */
	public synchronized void writeAudioFrame(long timestamp, byte[] sample) throws IOException {
		if (audio > 0) {
			if (SampleType.SOUND != preStream) {
				if (mVisualStbl != null) {
					mVisualStbl.updateChunk();
				}
				preStream = SampleType.SOUND; // audio
			}
			writeArray(sample);
			// The 8 kHz audio timescale gives 8 ticks per ms, so 20 ms becomes 160.
			mAudioStbl.updateSampleTable(timestamp * (AUDIO_TIMESCALE / 1000), sample.length, mOffset);
			updateMdat(sample.length);
		}
	}

	/**
	 * Append audio data which has fixed size
	 * @param sample
	 * @param sampleSize byte size per sample 
	 * @throws IOException
	 */
	public synchronized void writetAuidoFrame(byte[] sample, int sampleSize, int sampleCount) throws IOException {
		// This does not check audio, so prepare must already have created mAudioStbl.
		if (SampleType.SOUND != preStream) {
			if (mVisualStbl != null) {
				mVisualStbl.updateChunk();
			}
			preStream = SampleType.SOUND; // audio
		}
		writeArray(sample);
		mAudioStbl.updateSampleTable(sampleSize, sampleCount, mOffset);
		// Offsets stay aligned only if sample.length equals sampleSize * sampleCount.
		updateMdat(sampleSize * sampleCount);
	}

	/**
	 * Call this after the setters and before any write.
	 */
	public void prepare() throws IOException {
		if (video < 0 && audio < 0) {
			throw new IllegalStateException();
		}

		ftyp = new FileTypeBox();
		mdat = new MediaDataBox();
		moov = new MovieBox();

		// File type
		writeArray(ftyp.getBytes());
		// Media data
		writeArray(mdat.getBytes());

		// Video track in movie
		TrackBox trak;
		if (video > 0) {
			trak = new TrackBox(moov, SampleType.VISUAL, ++trackID, VIDEO_TIMESCALE);
			// Set video size
			trak.setVideoSize(videoWidth, videoHeight);
			mVisualStbl = trak.getSampleTableBox();
			if (videoDecodingInfo != null) {
				mVisualStbl.getSampleDescriptonBox().setConfig(videoDecodingInfo);
			}
			if (avc1 != null) {
				mVisualStbl.getSampleDescriptonBox().setSTSD(avc1);
			}
			moov.addTrack(trak);

			mVisualStbl.getTrackBox().getTrackHeaderBox().setRotation(orientation);
		}

		// Audio track in movie
		if (audio > 0) {
			trak = new TrackBox(moov, SampleType.SOUND, ++trackID, AUDIO_TIMESCALE);
			mAudioStbl = trak.getSampleTableBox();
			if (audioDecodingInfo != null) {
				mAudioStbl.getSampleDescriptonBox().setConfig(audioDecodingInfo);
			}

			if (soundStsd != null) {
				mAudioStbl.getSampleDescriptonBox().setSTSD(soundStsd);
			}

			if (audioSampleSize > 0) {
				mAudioStbl.getSampleSizeBoxes().setSampleSize(audioSampleSize);
			}
			moov.addTrack(trak);
		}
	}

	/**
	 * Close: get track info and write all of atoms
	 * And finally, close file
	 */
	public synchronized void close() throws IOException {

		// Here the mdat size is written while the file is still open, right after moov.
		try {
			writeMoovBoxes();
			writeMdatSize();
		} finally {
			// Runs even when a write above threw: the boxes are cleared and the handle closed.
			ftyp = null;
			mdat = null;
			moov = null;
			// A close failure throws here.
			if (!fileClose(mStreamPointer)) {
				throw new IOException("close fail");
			}
		}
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
