/*
 * Checks ImageExtractor against Robolectric's metadata retriever shadow. Video width, height,
 * duration and one red frame are registered for an empty temporary file. The test then checks the
 * static thumbnail, sized results from processBitmap, and null for a file with nothing registered
 * and for null data.
 */
package com.torvivio.lib.common.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class ImageExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsVideoThumbnailAndSizedBitmap() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String path = tmp.newFile("clip.mp4").getAbsolutePath();
		// Metadata is registered as strings, the form MediaMetadataRetriever returns: 320x240 and
		// 2000 ms.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.RED);
		// Frame at 1,000,000 µs, which is 1 s, the middle of the 2000 ms clip. The red pixel check
		// shows the thumbnail comes from this frame.
		ShadowMediaMetadataRetriever.addFrame(path, 1000000, frame);

		Bitmap thumb = ImageExtractor.extractBitmap(context, path);
		assertEquals(320, thumb.getWidth());
		assertEquals(Color.RED, thumb.getPixel(10, 10));

		// The 320x240 (4:3) source is expected at exactly 96x64. With one size, it is expected at
		// 50x50.
		Bitmap sized = new ImageExtractor(context, 96, 64).processBitmap(path);
		assertEquals(96, sized.getWidth());
		assertEquals(64, sized.getHeight());
		Bitmap square = new ImageExtractor(context, 50).processBitmap(path);
		assertEquals(50, square.getWidth());
		assertEquals(50, square.getHeight());

		// none.mp4 is never created and has no metadata, so the thumbnail is null.
		assertNull(ImageExtractor.extractBitmap(context, new File(tmp.getRoot(), "none.mp4").getPath()));
		assertNull(new ImageExtractor(context, 50).processBitmap(null));
	}
}
