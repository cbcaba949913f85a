/*
 * Stand-in for the device's hardware encoders behind android.media.MediaCodec: H.264 ("video/avc")
 * and AMR-NB ("audio/3gpp"). Robolectric's MediaCodec only copies input to output and never flags
 * codec config or key frames, so this shadow encodes as an encoder does: the H.264 encoder first
 * gives a codec-config buffer (SPS and PPS, each behind a 00 00 00 01 start code, for the configured
 * size), then one Annex-B frame per input, an IDR key frame every frame-rate x i-frame-interval
 * frames; the AMR encoder gives one 32-byte 12.2 kbit/s frame per 20 ms (320 bytes) of 16-bit PCM.
 * An H.264 encoder fed through createInputSurface gets a surface and, while started, encodes a frame
 * at the configured rate (each filled with its number), as the camera rendering into it would; in
 * async mode each output goes to the codec's callback.
 * Register it with @Config(shadows = StandInEncoderShadow.class) and call addEncoders() first.
 */
package com.torvivio.stubs.blackbox;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class StandInEncoderShadow extends ShadowMediaCodec {
	private static final int AMR_PCM_FRAME = 320; // 160 samples of 16-bit PCM = 20 ms at 8 kHz
	private static final int AMR_FRAME = 32; // 12.2 kbit/s frame with its header byte

	/** One encoder output; STOPPED wakes a blocked dequeue once the codec stops. */
	private static final class Output {
		final byte[] data;
		final long ptsUs;
		final int flags;

		Output(byte[] data, long ptsUs, int flags) {
			this.data = data;
			this.ptsUs = ptsUs;
			this.flags = flags;
		}
	}

	private static final Output STOPPED = new Output(new byte[0], 0, 0);

	private final BlockingQueue<Output> mOutputs = new LinkedBlockingQueue<Output>();
	private final BlockingQueue<Integer> mFreeOutputs = new LinkedBlockingQueue<Integer>();
	private volatile boolean mRunning;
	private boolean mIsVideo;
	private int mWidth, mHeight, mKeyInterval, mFrameCount;
	private final ByteArrayOutputStream mPcm = new ByteArrayOutputStream();
	@RealObject private MediaCodec mCodec;
	private boolean mAsync, mSurfaceInput;

	/** Registers both encoders with buffers that hold one raw video frame of maxVideoFrameBytes. */
	public static void addEncoders(int maxVideoFrameBytes) {
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
				new CodecConfig(maxVideoFrameBytes, maxVideoFrameBytes, (in, out) -> { }));
		ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AMR_NB,
				new CodecConfig(16 * 1024, 1024, (in, out) -> { }));
	}

	@Override
	@Implementation
	protected void native_start() {
		super.native_start();
		MediaFormat format = getInputFormat();
		mIsVideo = MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME));
		mOutputs.clear();
		mFreeOutputs.clear();
		for (int i = 0; i < getBuffers(false).length; i++) {
			mFreeOutputs.add(i);
		}
		mPcm.reset();
		mFrameCount = 0;
		if (mIsVideo) {
			mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
			mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
			mKeyInterval = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE)
					* format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
			mOutputs.add(new Output(codecConfig(mWidth, mHeight), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG));
		}
		mRunning = true;
		if (mSurfaceInput) {
			surfaceFrames(format.getInteger(MediaFormat.KEY_FRAME_RATE));
		}
	}

	@Override
	@Implementation
	protected void native_setCallback(MediaCodec.Callback callback) {
		super.native_setCallback(callback);
		mAsync = callback != null;
	}

	@Implementation
	protected Surface createInputSurface() {
		mSurfaceInput = true;
		return new Surface(new SurfaceTexture(0));
	}

	/** Frame n at n / rate seconds while started; async outputs wait in mOutputs for a free buffer. */
	private void surfaceFrames(final int rate) {
		new Thread(() -> {
			for (int n = 0;; n++) {
				synchronized (this) {
					if (!mRunning) {
						return;
					}
					encodeVideo(new byte[] {(byte) n}, n * 1000000L / rate);
					while (mAsync && !mOutputs.isEmpty() && !mFreeOutputs.isEmpty()) {
						Output out = mOutputs.remove();
						int index = mFreeOutputs.remove();
						getBuffer(false, index).clear();
						getBuffer(false, index).put(out.data);
						MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
						info.set(0, out.data.length, out.ptsUs, out.flags);
						// EVENT_CALLBACK, CB_OUTPUT_AVAILABLE: how the codec's native side posts it
						ReflectionHelpers.callInstanceMethod(MediaCodec.class, mCodec, "postEventFromNative",
								ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 2),
								ClassParameter.from(int.class, index), ClassParameter.from(Object.class, info));
					}
				}
				try {
					Thread.sleep(1000 / rate);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "surface-frames").start();
	}

	@Implementation
	protected synchronized void native_stop() {
		mRunning = false;
		mOutputs.add(STOPPED);
	}

	/** Takes the input, hands its buffer straight back to the caller, and encodes it. */
	@Override
	@Implementation
	protected void native_queueInputBuffer(int index, int offset, int size, long ptsUs, int flags) {
		ByteBuffer in = getBuffer(true, index);
		byte[] data = new byte[size];
		in.clear();
		in.position(offset);
		in.get(data);
		// Robolectric frees an input queued as decode-only without producing an output of its own.
		super.native_queueInputBuffer(index, 0, 0, ptsUs, MediaCodec.BUFFER_FLAG_DECODE_ONLY);
		if (!mRunning) {
			throw new IllegalStateException("encoder is not running");
		}
		if (mIsVideo) {
			encodeVideo(data, ptsUs);
		} else {
			encodeAudio(data, ptsUs);
		}
	}

	@Override
	@Implementation
	protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
		try {
			Output out = timeoutUs < 0 ? mOutputs.take() : mOutputs.poll(timeoutUs, TimeUnit.MICROSECONDS);
			if (out == null) {
				return MediaCodec.INFO_TRY_AGAIN_LATER;
			}
			if (out == STOPPED || !mRunning) {
				mOutputs.add(STOPPED);
				throw new IllegalStateException("encoder is not running");
			}
			int index = mFreeOutputs.take();
			ByteBuffer buffer = getBuffer(false, index);
			buffer.clear();
			buffer.put(out.data);
			info.set(0, out.data.length, out.ptsUs, out.flags);
			return index;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return MediaCodec.INFO_TRY_AGAIN_LATER;
		}
	}

	@Override
	@Implementation
	protected void releaseOutputBuffer(int index, boolean render) {
		mFreeOutputs.add(index);
	}

	/** One Annex-B slice per frame: IDR or not, carrying the frame's 16x16 luma block means. */
	private void encodeVideo(byte[] frame, long ptsUs) {
		boolean key = mFrameCount++ % mKeyInterval == 0;
		int mbWidth = (mWidth + 15) / 16, mbHeight = (mHeight + 15) / 16;
		byte[] rbsp = new byte[mbWidth * mbHeight + 1];
		for (int mb = 0; mb < mbWidth * mbHeight && frame.length > 0; mb++) {
			int sum = 0;
			for (int y = 0; y < 16; y++) {
				for (int x = 0; x < 16; x++) {
					int row = Math.min(mb / mbWidth * 16 + y, mHeight - 1);
					int col = Math.min(mb % mbWidth * 16 + x, mWidth - 1);
					sum += frame[Math.min(row * mWidth + col, frame.length - 1)] & 0xFF;
				}
			}
			rbsp[mb] = (byte) (sum / 256);
		}
		rbsp[rbsp.length - 1] = (byte) 0x80; // rbsp stop bit
		mOutputs.add(new Output(nal(key ? 0x65 : 0x41, rbsp), ptsUs, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
	}

	/** Every 320 PCM bytes give one frame: the 12.2 kbit/s header, then 31 bytes of mean levels. */
	private void encodeAudio(byte[] pcm, long ptsUs) {
		mPcm.write(pcm, 0, pcm.length);
		byte[] all = mPcm.toByteArray();
		int done = 0;
		for (; all.length - done >= AMR_PCM_FRAME; done += AMR_PCM_FRAME) {
			byte[] frame = new byte[AMR_FRAME];
			frame[0] = 0x3C;
			for (int i = 1; i < AMR_FRAME; i++) {
				int from = (i - 1) * 160 / (AMR_FRAME - 1), to = i * 160 / (AMR_FRAME - 1), sum = 0;
				for (int s = from; s < to; s++) {
					sum += Math.abs((short) ((all[done + 2 * s] & 0xFF) | (all[done + 2 * s + 1] << 8)));
				}
				frame[i] = (byte) Math.min(255, sum / Math.max(1, to - from) >> 7);
			}
			mOutputs.add(new Output(frame, ptsUs + done / AMR_PCM_FRAME * 20000L, 0));
		}
		mPcm.reset();
		mPcm.write(all, done, all.length - done);
	}

	/** SPS (baseline, level 3.0, width x height, cropped to it) and PPS, each behind a start code. */
	static byte[] codecConfig(int width, int height) {
		int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
		Bits sps = new Bits();
		sps.bits(66, 8).bits(0xC0, 8).bits(30, 8); // profile_idc, constraint flags, level_idc
		sps.ue(0).ue(0).ue(2).ue(1).bits(0, 1); // sps id, log2_max_frame_num-4, poc type, refs, gaps
		sps.ue(mbWidth - 1).ue(mbHeight - 1).bits(1, 1).bits(1, 1); // size, frame_mbs_only, direct_8x8
		boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
		sps.bits(crop ? 1 : 0, 1);
		if (crop) {
			sps.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
		}
		sps.bits(0, 1); // no VUI
		Bits pps = new Bits();
		pps.ue(0).ue(0).bits(0, 1).bits(0, 1).ue(0).ue(0).ue(0).bits(0, 1).bits(0, 2);
		pps.se(0).se(0).se(0).bits(1, 1).bits(0, 1).bits(0, 1);
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		config.writeBytes(nal(0x67, sps.rbsp()));
		config.writeBytes(nal(0x68, pps.rbsp()));
		return config.toByteArray();
	}

	/** Start code, NAL header, then the payload with emulation-prevention bytes inserted. */
	private static byte[] nal(int header, byte[] rbsp) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
		int zeros = 0;
		for (byte b : rbsp) {
			if (zeros == 2 && (b & 0xFF) <= 3) {
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = b == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/** MSB-first bit writer with Exp-Golomb codes. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int current, count;

		Bits bits(int value, int n) {
			for (int i = n - 1; i >= 0; i--) {
				current = current << 1 | (value >> i & 1);
				if (++count == 8) {
					out.write(current);
					current = count = 0;
				}
			}
			return this;
		}

		Bits ue(int value) {
			int n = 32 - Integer.numberOfLeadingZeros(value + 1);
			return bits(0, n - 1).bits(value + 1, n);
		}

		Bits se(int value) {
			return ue(value > 0 ? 2 * value - 1 : -2 * value);
		}

		/** Adds the stop bit and pads to a whole byte. */
		byte[] rbsp() {
			bits(1, 1);
			while (count != 0) {
				bits(0, 1);
			}
			return out.toByteArray();
		}
	}
}
