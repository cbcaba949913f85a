/*
 * Writes an MP4 file in one pass: the file type box and an mdat header go first, sample bytes are
 * appended as they arrive, and the movie box holding the sample tables is written last. Callers
 * set the track parameters, call prepare, write video and audio samples, then call close. Each
 * sample is logged in its track's sample table with its file offset from mOffset, and switching
 * between video and audio ends the other track's open chunk. close appends moov, then reopens the
 * file to patch the mdat size.
 */
package com.torvivio.lib.mp4.writer;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.boxes.FileTypeBox;
import com.torvivio.lib.mp4.boxes.MediaDataBox;
import com.torvivio.lib.mp4.boxes.MovieBox;
import com.torvivio.lib.mp4.boxes.SampleTableBox;
import com.torvivio.lib.mp4.boxes.TrackBox;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

/**
 * MP4 writer
 * 
 */

public class MP4WriterNew extends MP4Box {

	public final static String TAG = "MP4Writer";
	/**
	 * Handed to each TrackBox in prepare as that track's timescale, in ticks per second.
	 */
	private final static int VIDEO_TIMESCALE = 90000;
	private final static int AUDIO_TIMESCALE = 8000;

	/**
	 * The value -1 means there is no video track: prepare builds a video track only when this is
	 * positive, and the video frame methods drop frames otherwise.
	 */
	private int video = -1;
	private int videoWidth;
	private int videoHeight;
	private byte[] videoDecodingInfo;
	private byte[] avc1;

	private int audio = -1;
	/**
	 * Only a positive value is applied to the audio sample size box in prepare, so -1 leaves it
	 * unset.
	 */
	private int audioSampleSize = -1;
	private byte[] audioDecodingInfo;
	private byte[] soundStsd;

	/**
	 * Incremented before each track is made, so with both streams video gets ID 1 and audio ID 2,
	 * and a lone track gets ID 1.
	 */
	private int trackID = 0;

	private FileTypeBox ftyp;
	private MediaDataBox mdat;

	private MovieBox moov;

	private SampleTableBox videoStbl = null;
	private SampleTableBox audioStbl = null;

	/**
	 * File offset where the next sample byte lands: the mdat box starts at 24, and 32 leaves room
	 * for its 8-byte header. Each sample is logged with this value before updateMdat moves it past
	 * that sample.
	 */
	private int mOffset = 32;
	// last written stream: 1 = video, 2 = audio
	private int preStream = -1;
	private int orientation;

	private File mFile = null;
	private FileOutputStream mFileOutputStream = null;
	private FileChannel mOutChannel;

	public MP4WriterNew(String path) throws IOException {
		mFile = new File(path);
		init();
	}

	public MP4WriterNew(File file) throws IOException {
		mFile = file;
		init();
	}

	/**
	 * The output is opened at once, so an existing file at the path is truncated as soon as the
	 * writer is built.
	 */
	private void init() throws IOException {
		if (null == mFile)
			throw new IllegalArgumentException();

		mFileOutputStream = new FileOutputStream(mFile);
		mOutChannel = mFileOutputStream.getChannel();

	}

	private void writeMoovBoxes() throws IOException {
		moov.finish();
		mFileOutputStream.write(moov.getBytes());
	}

	private void writeMdatSize() {
		// Runs only after the main stream is closed, and uses a second handle on the same file.
		RandomAccessFile randFile = null;
		try {
			randFile = new RandomAccessFile(mFile, "rw");
			// Byte 24 is where the mdat box starts, so its size field is overwritten here once all
			// samples are counted. I/O failures are thrown unchecked, since close declares none.
			randFile.seek(24);
			randFile.writeInt(mdat.getSize());
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {

		} finally {
			close(randFile);
		}
	}

	/**
	 * Keeps the mdat size and mOffset in step: a first sample of 1000 bytes is logged at offset
	 * 32, and the next one at 1032.
	 */
	private void updateMdat(int size) {
		mdat.addSize(size);
		mOffset = mOffset + size;
	}

	private void writeFrame(byte[] buffer) throws IOException {
		writeFrame(buffer, 0, buffer.length);
	}

	private void writeFrame(byte[] buffer, int offset, int size)
			throws IOException {
		mFileOutputStream.write(buffer, offset, size);
	}

	public synchronized void writeVideoFrame(long timestamp, byte[] buffer,
			int offset, int size, boolean isSync) throws IOException {

		if (video > 0) {
			// If the previous sample was audio, the open audio chunk is ended so that this video
			// sample starts a new chunk. Consecutive video samples share one chunk.
			if (SampleType.VISUAL != preStream) {
				if (audioStbl != null)
					audioStbl.updateChunk();

				preStream = SampleType.VISUAL;
			}

			writeFrame(buffer, offset, size);
			// The factor 90 is VIDEO_TIMESCALE / 1000, so a timestamp of 40 becomes 3600 ticks.
			videoStbl.updateSampleTable(isSync, timestamp * 90, size, mOffset);
			updateMdat(size);
		}
	}

	public void writeVideoFrame(long timestamp, byte[] buffer, boolean isSync)
			throws IOException {
		writeVideoFrame(timestamp, buffer, 0, buffer.length, isSync);
	}

	/**
	 * Logs a sample and advances mdat and mOffset without writing any bytes, so the matching bytes
	 * must reach the output by another path, in the same order, or the logged offsets will not
	 * match the file.
	 */
	public synchronized void writeVideoFrame(long timestamp, int size,
			boolean isSync) throws IOException {

		if (video > 0) {
			if (SampleType.VISUAL != preStream) {
				if (audioStbl != null)
					audioStbl.updateChunk();

				preStream = SampleType.VISUAL;
			}

			videoStbl.updateSampleTable(isSync, timestamp * 90, size, mOffset);
			updateMdat(size);
		}
	}

	/**
	 * Copies the whole file into the output without touching the sample tables or mOffset. Errors
	 * are thrown unchecked, since this method declares none.
	 */
	public void writeVideoFile(String path) {
		FileInputStream fIs = null;
		try {
			fIs = new FileInputStream(path);
			FileChannel inputChannel = fIs.getChannel();
			// transferTo copies the input from its start to its end and appends it at the output
			// stream's current position.
			inputChannel.transferTo(0, inputChannel.size(), mOutChannel);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (fIs != null) {
				try {
					fIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Does nothing if no audio type is set. Otherwise it follows writeVideoFrame, with the chunk
	 * roles of the two tables swapped.
	 */
	public synchronized void writeAudioFrame(long timestamp, byte[] buffer)
			throws IOException {

		if (audio > 0) {

			if (SampleType.SOUND != preStream) {
				if (videoStbl != null)
					videoStbl.updateChunk();

				preStream = SampleType.SOUND;
			}

			writeFrame(buffer);
			// The factor 8 is AUDIO_TIMESCALE / 1000, so a timestamp of 40 becomes 320 ticks.
			audioStbl.updateSampleTable(timestamp * 8, buffer.length, mOffset);
			updateMdat(buffer.length);
		}
	}

	/**
	 * There is no audio > 0 check here, so prepare must already have created audioStbl. The buffer
	 * must hold exactly sampleSize * sampleCount bytes, since mdat and mOffset advance by that amount.
	 */
	public synchronized void writetAuidoFrame(byte[] buffer, int sampleSize,
			int sampleCount) throws IOException {

		if (SampleType.SOUND != preStream) {
			if (videoStbl != null)
				videoStbl.updateChunk();

			preStream = SampleType.SOUND;
		}

		writeFrame(buffer);
		audioStbl.updateSampleTable(sampleSize, sampleCount, mOffset);
		updateMdat(sampleSize * sampleCount);
	}

	/**
	 * Throws when neither sample type is set. If writing the headers fails, the stream is closed,
	 * the boxes are dropped and the error is rethrown.
	 */
	public void prepare() throws IOException {

		if (video < 0 && audio < 0)
			throw new IllegalStateException();

		ftyp = new FileTypeBox();
		mdat = new MediaDataBox();
		moov = new MovieBox();

		try {
			mFileOutputStream.write(ftyp.getBytes());
			mFileOutputStream.write(mdat.getBytes());
		} catch (IOException e) {
			close(mFileOutputStream);

			ftyp = null;
			mdat = null;
			moov = null;

			throw e;
		}

		// Video is built before audio, so it is the first track added to moov.
		if (video > 0) {

			TrackBox trak = new TrackBox(moov, SampleType.VISUAL, ++trackID,
					VIDEO_TIMESCALE);
			trak.setVideoSize(videoWidth, videoHeight);

			videoStbl = trak.getSampleTableBox();

			if (null != videoDecodingInfo) {
				videoStbl.getSampleDescriptonBox().setConfig(videoDecodingInfo);
			}

			if (null != avc1) {
				videoStbl.getSampleDescriptonBox().setSTSD(avc1);
			}

			moov.addTrack(trak);

			videoStbl.getTrackBox().getTrackHeaderBox()
					.setRotation(orientation);
		}

		if (audio > 0) {

			TrackBox trak = new TrackBox(moov, SampleType.SOUND, ++trackID,
					AUDIO_TIMESCALE);
			audioStbl = trak.getSampleTableBox();

			if (null != audioDecodingInfo) {
				audioStbl.getSampleDescriptonBox().setConfig(audioDecodingInfo);
			}

			if (null != soundStsd) {
				audioStbl.getSampleDescriptonBox().setSTSD(soundStsd);
			}

			if (audioSampleSize > 0) {
				audioStbl.getSampleSizeBoxes().setSampleSize(audioSampleSize);
			}

			moov.addTrack(trak);
		}

	}

	/**
	 * Call this once, after prepare, because it needs moov and mdat and clears both at the end.
	 */
	public synchronized void close() {
		try {
			// moov goes after all media data. The stream is closed even if this fails, and the
			// mdat size is patched only after the stream is closed. I/O failures are thrown
			// unchecked, since close declares none.
			writeMoovBoxes();
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (Exception e) {

		} finally {
			close(mFileOutputStream);
		}
		writeMdatSize();

		ftyp = null;
		mdat = null;
		moov = null;
	}

	/**
	 * Orientation, AVC1, decoding info, frame size, audio sample size and stsd are read only in
	 * prepare, so they take effect only if set before it.
	 */
	public void setVideoOrientation(int orientation) {
		this.orientation = orientation;
	}

	public void setVideoSampleType(int type) {
		video = type;
	}

	public void setAVC1(byte[] avc1) {
		this.avc1 = avc1;
	}

	public void setVidoeDecodingInfo(byte[] info) {
		videoDecodingInfo = info;
	}

	public void setVideoFrameSize(int width, int height) {
		videoWidth = width;
		videoHeight = height;
	}

	public void setAudioSampleType(int type) {
		audio = type;
	}

	public void setAudioampleSize(int size) {
		audioSampleSize = size;
	}

	public void setAudioStsd(byte[] stsd) {
		soundStsd = stsd;
	}

	/**
	 * Closes quietly: a null stream is skipped and an IOException is ignored.
	 */
	private void close(Closeable stream) {
		if (stream != null)
			try {
				stream.close();
			} catch (IOException e) {
			}
	}
}
