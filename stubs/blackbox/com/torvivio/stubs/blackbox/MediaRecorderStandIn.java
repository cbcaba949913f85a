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

import java.io.ByteArrayOutputStream;
import java.io.IOException;

@Implements(MediaRecorder.class)
public class MediaRecorderStandIn extends ShadowMediaRecorder {

	private static final byte[] START_CODE = { 0, 0, 0, 1 };
	// baseline PPS: ids 0, CAVLC, one slice group, no weighting, QP 26, deblocking control present
	private static final byte[] PPS = { 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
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
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		config.write(START_CODE);
		config.write(sps(width, height));
		config.write(START_CODE);
		config.write(PPS);
		writer.setVidoeDecodingInfo(config.toByteArray());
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

	/** A baseline-profile SPS for width x height (4:2:0, frame macroblocks, cropped to size). */
	private static byte[] sps(int width, int height) {
		int mbWidth = (width + 15) / 16;
		int mbHeight = (height + 15) / 16;
		StringBuilder bits = new StringBuilder();
		ue(bits, 0); // seq_parameter_set_id
		ue(bits, 0); // log2_max_frame_num_minus4
		ue(bits, 2); // pic_order_cnt_type
		ue(bits, 1); // max_num_ref_frames
		bits.append('0'); // gaps_in_frame_num_value_allowed_flag
		ue(bits, mbWidth - 1);
		ue(bits, mbHeight - 1);
		bits.append("11"); // frame_mbs_only_flag, direct_8x8_inference_flag
		boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
		bits.append(crop ? '1' : '0');
		if (crop) { // in 2-pixel units for 4:2:0
			ue(bits, 0);
			ue(bits, (mbWidth * 16 - width) / 2);
			ue(bits, 0);
			ue(bits, (mbHeight * 16 - height) / 2);
		}
		bits.append("01"); // no VUI, then the RBSP stop bit
		while (bits.length() % 8 != 0) {
			bits.append('0');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x67); // nal_ref_idc 3, type 7
		out.write(66); // profile_idc baseline
		out.write(0xC0); // constraint_set0 and 1
		out.write(40); // level 4.0
		int zeros = 0;
		for (int i = 0; i < bits.length(); i += 8) {
			int b = Integer.parseInt(bits.substring(i, i + 8), 2);
			if (zeros >= 2 && b <= 3) { // emulation prevention
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/** Unsigned Exp-Golomb code. */
	private static void ue(StringBuilder bits, int value) {
		String code = Integer.toBinaryString(value + 1);
		for (int i = 1; i < code.length(); i++) {
			bits.append('0');
		}
		bits.append(code);
	}
}
