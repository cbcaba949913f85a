/*
 * Drives MediaCodecEngine end to end under Robolectric. device() sets up the fake hardware: a back
 * camera, a VGA camcorder profile, one AVC encoder that takes NV12, shadow encoders sized for one
 * NV12 VGA frame, and a paced microphone. The main test pushes numbered preview frames through the
 * camera's callback buffers and raises one user event midway. It then stops, exits and reads back
 * every MP4 written. Because each video sample carries its frame index at byte 5, the test can
 * check order, key-frame spacing and the event clip's span. The second test feeds one whole VGA
 * frame to each of three H.264 encoder classes and waits for its timestamp. device() is public and
 * static so other engine tests reuse the same setup.
 */
package com.torvivio.lib.blackbox.mediacodec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.HandlerThread;

import com.torvivio.lib.blackbox.BlackboxConfig;
import com.torvivio.lib.blackbox.BlackboxConst.BlackboxEventType;
import com.torvivio.lib.blackbox.BlackboxEngine;
import com.torvivio.lib.blackbox.BlackboxEngine.Info;
import com.torvivio.lib.blackbox.mediacodec.encoder.H264Encoder;
import com.torvivio.lib.blackbox.mediacodec.encoder.H264EncoderNew;
import com.torvivio.lib.media.camera.CameraUtils;
import com.torvivio.lib.media.codec.MediaEncoder;
import com.torvivio.lib.mp4.reader.MP4Reader;
import com.torvivio.stubs.blackbox.StandInEncoderShadow;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

/** Camera preview and microphone through the stand-in encoders into rolling files and an event clip. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandInEncoderShadow.class)
public class MediaCodecEngineTest {

	/** A back camera with a VGA camcorder profile at 10 fps, an H.264 encoder taking NV12, a microphone. */
	public static void device() {
		// Registers camera id 0 as back-facing; the camcorder profile below is added for this same
		// id.
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		// The 640x480 size and 10 fps here agree with the codec format below and with the frame
		// size given to addEncoders.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_VGA, ShadowCamcorderProfile.createProfile(
				30, CamcorderProfile.QUALITY_VGA, 2, 2, 3000000, 10, 640, 480, 1, 12200, 8000, 1));
		// Advertises a single AVC encoder whose only color format is YUV420SemiPlanar (NV12), so a
		// search of the codec list for an NV12-capable H.264 encoder finds this one.
		ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.standin.avc.encoder")
				.setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 480))
						.setIsEncoder(true)
						.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
						.build()).build());
		// 640 * 480 * 3 / 2 = 460800 bytes is one 4:2:0 frame: a 307200-byte Y plane plus 153600
		// bytes of chroma at quarter resolution.
		StandInEncoderShadow.addEncoders(640 * 480 * 3 / 2);
		// the microphone delivers its PCM in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// Sleeping size / 16 ms paces the source at 16 bytes per millisecond, so a
					// 3200-byte read blocks for 200 ms.
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					// An interrupted read reports 0 bytes instead of propagating the interruption.
					return 0;
				}
				// Steps two bytes at a time and writes only data[i + 1], with values cycling
				// between -32 and 31 as i grows, so the buffer is never silent.
				for (int i = offset; i < offset + size; i += 2) {
					data[i + 1] = (byte) (i % 64 - 32);
				}
				// Always reports the whole request as read.
				return size;
			}
		});
	}

	/**
	 * Recurses into subdirectories so files in nested folders are found. A directory that
	 * listFiles cannot read, or that does not exist, yields null, which is treated as empty.
	 */
	static List<File> files(File dir, String prefix) {
		List<File> found = new ArrayList<File>();
		File[] list = dir.listFiles();
		for (File f : list == null ? new File[0] : list) {
			if (f.isDirectory()) {
				found.addAll(files(f, prefix));
			} else if (f.getName().startsWith(prefix) && f.getName().endsWith(".mp4")) {
				found.add(f);
			}
		}
		// Sorting by path gives a stable order, which the main test relies on to see frame indexes
		// rise from one file to the next.
		Collections.sort(found);
		return found;
	}

	/** The camera frame index each video sample carries (the stand-in encodes each block's mean luma). */
	static List<Integer> frameIndexes(MP4Reader r) {
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < r.getVideoSampleSizeCount(); i++) {
			// Reads each video sample by its offset and size in the file and takes byte 5; the
			// cast from byte is safe because only 60 frames (indexes 0 to 59) are sent.
			indexes.add((int) r.getSample(r.getSampleOffsetByIndex(i), r.getSampleSizeByIndex(i))[5]);
		}
		return indexes;
	}

	@Test
	public void recordsRollingFilesAndAnEventClipThenStops() throws Exception {
		device();
		File root = Environment.getExternalStorageDirectory();
		// The engine does its work on this looper; the test later requires exit() to end the
		// thread within 5 s.
		HandlerThread thread = new HandlerThread("engine");
		thread.start();
		MediaCodecEngine engine = new MediaCodecEngine(RuntimeEnvironment.getApplication(), thread.getLooper());
		BlackboxConfig config = new BlackboxConfig();
		config.hasAudio = true;
		// Durations are in milliseconds: 1 s normal files, a 1 s pre-buffer and a 2 s event clip.
		config.normalDuration = 1000;
		config.preBufferDuration = 1000;
		config.eventDuration = 2000;
		config.normalRootDir = new File(root, "normal");
		config.eventRootDir = new File(root, "event");
		engine.setConfig(config);
		CameraUtils.CameraInstance camera = CameraUtils.openCamera();
		engine.setCameraInstance(camera);
		// Listener callbacks arrive from engine threads, hence the synchronized list and the
		// latches.
		final List<Info> infos = Collections.synchronizedList(new ArrayList<Info>());
		final CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(1);
		engine.registerOnInfoListener((bb, info, obj) -> infos.add(info));
		engine.registerOnStateChangeListener(new BlackboxEngine.OnStateChangeListener() {
			public void onBlackboxStarted(BlackboxEngine bb) { started.countDown(); }
			public void onBlackboxStopped(BlackboxEngine bb) { stopped.countDown(); }
		});
		engine.start();
		// start() is asynchronous; the test waits up to 10 s for the started callback before
		// sending frames.
		assertTrue(started.await(10, TimeUnit.SECONDS));

		// 60 preview frames at 20 fps, each filled with its index; the stand-in makes every 10th encoded frame a key frame
		ShadowCamera shadowCamera = shadowOf(camera.camera);
		for (int i = 0; i < 60; i++) {
			List<byte[]> buffers = shadowCamera.getAddedCallbackBuffers();
			// Fills the most recently added callback buffer with i, so every block's mean luma,
			// and hence byte 5 of the encoded sample, equals i.
			byte[] frame = buffers.get(buffers.size() - 1);
			Arrays.fill(frame, (byte) i);
			shadowCamera.invokePreviewCallback(frame);
			if (i == 30) {
				engine.event(BlackboxEventType.USER);
			}
			// The 50 ms pause paces frames at about 20 fps, making the run roughly 3 s long,
			// enough for at least two 1000 ms normal files.
			Thread.sleep(50);
		}
		engine.stop();
		assertTrue(stopped.await(20, TimeUnit.SECONDS));
		engine.exit();
		thread.join(5000);
		assertTrue(!thread.isAlive());

		List<File> normal = files(config.normalRootDir, "N-");
		assertTrue(normal.size() >= 2);
		// Every normal file must produce exactly one write-start and one write-stop info, so both
		// counts equal the number of files.
		assertEquals(normal.size(), Collections.frequency(infos, Info.ON_NORMAL_FILE_WRITE_START));
		assertEquals(normal.size(), Collections.frequency(infos, Info.ON_NORMAL_FILE_WRITE_STOP));
		// last carries over between files, so ordering and no-duplicate checks span the whole
		// recording, not just one file.
		int last = -1;
		for (File f : normal) {
			MP4Reader r = new MP4Reader(f.getPath());
			List<Integer> indexes = frameIndexes(r);
			assertTrue(f.getName(), !indexes.isEmpty());
			for (int i = 0; i < indexes.size(); i++) {
				assertTrue(indexes.get(i) > last); // in order, none twice
				assertEquals(i % 10 == 0, r.checkIDRByIndex(i)); // each file starts a unit; units are 10 frames
				last = indexes.get(i);
			}
			// frames come at least 50 ms apart, so units of 10 last 450 ms or more: 1000 ms take 3 at most
			assertTrue(f.getName() + " " + indexes, indexes.size() <= 30);
			// Every normal file must also hold audio, and its first audio sample must be 32 bytes.
			assertTrue(r.hasAudio() && r.getAudioSampleTimestampCount() > 0 && r.getAudioSampleSizeByIndex(0) == 32);
			r.close();
		}
		// Frames up to index 50 or later must have reached a file, so stopping loses at most the
		// last few frames.
		assertTrue(last >= 50);

		List<File> events = files(config.eventRootDir, "E-");
		assertEquals(1, events.size());
		assertEquals(1, Collections.frequency(infos, Info.ON_EVENT_FILE_WRITE_START));
		assertEquals(1, Collections.frequency(infos, Info.ON_EVENT_FILE_WRITE_STOP));
		MP4Reader r = new MP4Reader(events.get(0).getPath());
		List<Integer> indexes = frameIndexes(r);
		// The clip must begin before frame 30 (pre-buffer), end after frame 31 (post-buffer), and
		// open on an IDR sample so it decodes from the start.
		assertTrue(indexes.toString(), indexes.get(0) < 30 && indexes.get(indexes.size() - 1) > 31 && r.checkIDRByIndex(0));
		assertTrue(r.getAudioSampleTimestampCount() > 0);
		r.close();
	}

	@Test
	public void h264EncodersTakeAWholeVgaFrame() throws Exception {
		// This test does not call device(), so it registers shadow encoders for a full NV12 VGA
		// frame itself.
		StandInEncoderShadow.addEncoders(640 * 480 * 3 / 2);
		final BlockingQueue<Long> encoded = new LinkedBlockingQueue<Long>();
		MediaEncoder.MediaEncoderCallback callback = new MediaEncoder.MediaEncoderCallback() {
			public void onFrame(MediaEncoder e, ByteBuffer frame, int offset, int size, long pts, boolean key) { encoded.add(pts); }
			public void onError(MediaEncoder e, int errorCode) { }
		};
		byte[] frame = new byte[640 * 480 * 3 / 2];
		int nv12 = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
		H264Encoder encoder = new H264Encoder(callback, nv12); // no setBufferSize: no cap
		encoder.setFrameSize(640, 480);
		encoder.open();
		// Feeds the whole 460800-byte frame at pts 1000; getting that pts back within 5 s shows
		// the frame was accepted in one piece.
		encoder.onData(null, frame, frame.length, 1000);
		assertEquals(Long.valueOf(1000), encoded.poll(5, TimeUnit.SECONDS));
		encoder.close();
		// the copies size their cap from the codec color format they are given
		H264EncoderNew copy = new H264EncoderNew(640, 480, 3000000, 10, nv12, callback);
		// The distinct pts values 1000, 2000 and 3000 tie each poll to the encoder that was just
		// fed.
		copy.onData(null, frame, frame.length, 2000);
		assertEquals(Long.valueOf(2000), encoded.poll(5, TimeUnit.SECONDS));
		copy.close();
		// A class with the same simple name in another package, so it is written fully qualified.
		com.torvivio.lib.media.codec.H264Encoder other = new com.torvivio.lib.media.codec.H264Encoder(640, 480, 3000000, 10, nv12, callback);
		other.onData(null, frame, frame.length, 3000);
		assertEquals(Long.valueOf(3000), encoded.poll(5, TimeUnit.SECONDS));
		other.close();
	}
}
