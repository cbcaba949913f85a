/*
 * Checks that VideoReader turns camera preview frames into the pixel layout it was asked for. It
 * uses 4x2 frames, small enough to spell out byte by byte. correct() opens a shadow camera and
 * prepares the reader for the preview format. It copies the frame into the last callback buffer
 * and returns the first 12 bytes the reader's callback receives. A 4x2 4:2:0 frame packs to
 * exactly 12 bytes: 8 of luma and 4 of chroma. One test expects NV21's V/U pairs swapped into NV12
 * order. The other expects YV12's row padding stripped and its V and U planes reordered into
 * packed I420.
 */
package com.torvivio.lib.blackbox.mediacodec;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;

import com.torvivio.lib.media.ColorFormat.PixelFormat;
import com.torvivio.lib.media.reader.MediaReader;
import com.torvivio.lib.media.reader.MediaReaderCallback;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class VideoReaderTest {

	/** Feeds one 4x2 preview frame through the camera's callback buffer; returns what the encoder gets. */
	private static byte[] correct(int previewFormat, PixelFormat target, byte[] frame) throws Exception {
		// ArrayBlockingQueue.add throws if all 8 slots are full, which caps how many frames can
		// pile up.
		final BlockingQueue<byte[]> out = new ArrayBlockingQueue<byte[]>(8);
		VideoReader reader = new VideoReader(new MediaReaderCallback() {
			@Override
			public void onData(MediaReader mediaReader, byte[] data, int dataLen, long timestamp) {
				// Copies the first 12 bytes, the packed size of a 4x2 4:2:0 frame, so later writes
				// into data cannot change the captured result.
				out.add(Arrays.copyOf(data, 12));
			}

			@Override
			public void onError(MediaReader mediaReader, int errorState) {
			}
		}, target);
		Camera camera = Camera.open();
		reader.setCamera(camera);
		// Width 4 and height 2, in the preview format under test.
		reader.prepare(4, 2, previewFormat);
		ShadowCamera shadow = shadowOf(camera);
		byte[] result = null;
		// the reader thread may not wait yet on the first frame: feed until one comes out
		for (int i = 0; i < 20 && result == null; i++) {
			List<byte[]> buffers = shadow.getAddedCallbackBuffers();
			byte[] buffer = buffers.get(buffers.size() - 1);
			// Only the first frame.length bytes are overwritten: 12 for NV21, 64 for padded YV12.
			System.arraycopy(frame, 0, buffer, 0, frame.length);
			shadow.invokePreviewCallback(buffer);
			// Each try waits up to 200 ms, so 20 tries give the reader about 4 s to produce a
			// frame.
			result = out.poll(200, TimeUnit.MILLISECONDS);
		}
		reader.stop();
		camera.release();
		return result;
	}

	@Test
	public void turnsNv21PreviewIntoNv12() throws Exception {
		// NV21 stores chroma as V then U, NV12 as U then V, so each pair comes out swapped: 20,10
		// becomes 10,20.
		byte[] nv21 = { 1, 2, 3, 4, 5, 6, 7, 8, /* V U V U */ 20, 10, 21, 11 };
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 10, 20, 11, 21 },
				correct(ImageFormat.NV21, PixelFormat.NV12, nv21));
	}

	@Test
	public void turnsPaddedYv12PreviewIntoPackedI420() throws Exception {
		// YV12 rows are 16-byte aligned: Y stride 16, V then U planes with stride 16
		byte[] yv12 = new byte[64];
		System.arraycopy(new byte[] { 1, 2, 3, 4 }, 0, yv12, 0, 4);
		System.arraycopy(new byte[] { 5, 6, 7, 8 }, 0, yv12, 16, 4);
		// The V plane starts at byte 32, after two Y rows of stride 16, and its one row holds 20
		// and 21.
		yv12[32] = 20;
		yv12[33] = 21;
		// The U plane starts at byte 48; packed I420 puts U (10, 11) before V (20, 21) right after
		// the 8 luma bytes.
		yv12[48] = 10;
		yv12[49] = 11;
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 20, 21 },
				correct(ImageFormat.YV12, PixelFormat.I420, yv12));
	}
}
