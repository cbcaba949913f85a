/*
 * Stand-in for the camera's video recorder (android.media.MediaRecorder), a device that Robolectric's
 * own shadow does not write for. It keeps Robolectric's bookkeeping (ShadowMediaRecorder) and, on
 * stop, leaves at the output path a real MP4 covering the time recorded on the Android clock: made-up
 * H.264 frames (an SPS for the set size, a key frame each second) at the set size, rate and bit rate,
 * and AMR-NB audio when an audio source was set, written through 003_mp4's MP4WriterNew.
 * Tests register it with @Config(shadows = MediaRecorderStandIn.class).
 */
package com.torvivio.stubs.blackbox;

import android.media.MediaRecorder;
import android.os.SystemClock;

import com.torvivio.lib.mp4.writer.MP4WriterNew;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.IOException;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {

	private static final int AMR_FRAME_MS = 20;
	private static final int AMR_FRAME_SIZE = 32; // AMR-NB 12.2 kbit/s

	private static volatile MediaRecorderStandIn sRecording;

	@RealObject
	private MediaRecorder mReal;
	private boolean mAudio;
	private long mStartTime = -1;

	/** The recorder that is recording now, or null. */
	public static MediaRecorderStandIn recording() {
		return sRecording;
	}

	/** Reports a recorder failure the way the device does, through the recorder's error listener. */
	public void fail(int what) {
		getErrorListener().onError(mReal, what, 0);
	}

	@Implementation
	protected void setAudioSource(int source) {
		super.setAudioSource(source);
		mAudio = true;
	}

	@Implementation
	protected void start() {
		super.start();
		mStartTime = SystemClock.elapsedRealtime();
		sRecording = this;
	}

	@Implementation
	protected void stop() {
		if (mStartTime < 0) {
			throw new IllegalStateException("stop called before start");
		}
		super.stop();
		if (sRecording == this) {
			sRecording = null;
		}
		try {
			write(SystemClock.elapsedRealtime() - mStartTime);
		} catch (IOException e) {
			throw new RuntimeException("stop failed", e);
		}
		mStartTime = -1;
	}

	private void write(long duration) throws IOException {
		int width = getVideoWidth();
		int height = getVideoHeight();
		int rate = getVideoFrameRate() > 0 ? getVideoFrameRate() : 30;
		int frameSize = Math.max(getVideoEncodingBitRate() / 8 / rate, 16);

		MP4WriterNew writer = new MP4WriterNew(getOutputPath());
		writer.setVideoSampleType(2);
		writer.setVideoFrameSize(width, height);
		writer.setVidoeDecodingInfo(StandInEncoderShadow.codecConfig(width, height));
		if (mAudio) {
			writer.setAudioSampleType(1);
			writer.setAudioampleSize(AMR_FRAME_SIZE);
		}
		writer.prepare();

		long audioFrames = 0;
		for (int i = 0; (long) i * 1000 / rate <= duration; i++) {
			boolean key = i % rate == 0;
			byte[] frame = frame(i, frameSize, key);
			writer.writeVideoFrame((long) i * 1000 / rate, frame, 0, frame.length, key);
			// audio up to the next video frame, in 20 ms AMR frames
			long until = Math.min((long) (i + 1) * 1000 / rate, duration) / AMR_FRAME_MS;
			if (mAudio && until > audioFrames) {
				int count = (int) (until - audioFrames);
				byte[] amr = new byte[AMR_FRAME_SIZE * count];
				for (int k = 0; k < count; k++) {
					amr[k * AMR_FRAME_SIZE] = 0x3C; // frame type 7 (12.2 kbit/s), quality bit
				}
				writer.writetAuidoFrame(amr, AMR_FRAME_SIZE, count);
				audioFrames = until;
			}
		}
		writer.close();
	}

	/** One NAL unit with its 4-byte length: an IDR slice (type 5) or a non-IDR slice (type 1). */
	private static byte[] frame(int index, int size, boolean key) {
		byte[] frame = new byte[4 + size];
		frame[0] = (byte) (size >>> 24);
		frame[1] = (byte) (size >>> 16);
		frame[2] = (byte) (size >>> 8);
		frame[3] = (byte) size;
		frame[4] = (byte) (key ? 0x65 : 0x41);
		for (int k = 5; k < frame.length; k++) {
			frame[k] = (byte) (index + k);
		}
		return frame;
	}
}
