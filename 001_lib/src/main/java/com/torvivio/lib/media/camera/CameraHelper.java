package com.torvivio.lib.media.camera;

import android.graphics.ImageFormat;

/**
 * Camera preview helpers.
 */
public class CameraHelper {

	/**
	 * Bytes of one preview frame: width*height*bitsPerPixel/8, or for YV12 the Y plane and both
	 * chroma planes with 16-aligned strides.
	 */
	public static int getPreviewBufferSize(int width, int height, int format) {
		if (format == ImageFormat.YV12) {
			int yStride = align(width, 16);
			int cStride = align(yStride / 2, 16);
			return yStride * height + cStride * height / 2 * 2;
		}
		return width * height * ImageFormat.getBitsPerPixel(format) / 8;
	}

	private static int align(int x, int align) {
		return (x + (align - 1)) & ~(align - 1);
	}
}
