/*
 * color_correction: JNI side of com.torvivio.lib.blackbox.mediacodec.VideoReader.
 * configure() takes the camera preview size and ImageFormat (NV21 or YV12) and the encoder's
 * ColorFormat.PixelFormat code; colorCorrection() rewrites one preview frame in place into that
 * layout (tightly packed planes, as the encoder's input buffer holds them).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define IMAGE_FORMAT_NV21 0x11
#define IMAGE_FORMAT_YV12 0x32315659

/* ColorFormat.PixelFormat values */
enum { PF_NV12 = 0, PF_I420 = 1, PF_NV21 = 2, PF_YV12 = 3 };

static int width, height, srcFormat, dstFormat = -1, srcSize;
static unsigned char *scratch;

#define ALIGN16(x) (((x) + 15) & ~15)

JNIEXPORT void JNICALL Java_com_torvivio_lib_blackbox_mediacodec_VideoReader_configure(
		JNIEnv *env, jobject thiz, jint srcWidth, jint srcHeight, jint srcPixelFormat, jint dstPixelFormat) {
	width = srcWidth;
	height = srcHeight;
	srcFormat = srcPixelFormat;
	dstFormat = dstPixelFormat;
	if (srcFormat == IMAGE_FORMAT_YV12) {
		int ys = ALIGN16(width);
		srcSize = ys * height + ALIGN16(ys / 2) * (height / 2) * 2;
	} else {
		srcSize = width * height * 3 / 2;
	}
	free(scratch);
	scratch = malloc(srcSize);
}

JNIEXPORT void JNICALL Java_com_torvivio_lib_blackbox_mediacodec_VideoReader_colorCorrection(
		JNIEnv *env, jobject thiz, jbyteArray data) {
	const unsigned char *y, *u, *v;
	unsigned char *out, *o;
	int yStride, cStride, cStep, cw = width / 2, ch = height / 2, row, col;

	if (data == NULL || scratch == NULL || (*env)->GetArrayLength(env, data) < srcSize)
		return;
	if (srcFormat == IMAGE_FORMAT_NV21) {
		yStride = width;
		cStride = width;
		cStep = 2;
		v = scratch + width * height;
		u = v + 1;
	} else if (srcFormat == IMAGE_FORMAT_YV12) {
		yStride = ALIGN16(width);
		cStride = ALIGN16(yStride / 2);
		cStep = 1;
		v = scratch + yStride * height;
		u = v + cStride * ch;
	} else {
		return;
	}
	if (dstFormat < PF_NV12 || dstFormat > PF_YV12
			|| (srcFormat == IMAGE_FORMAT_NV21 && dstFormat == PF_NV21))
		return;

	(*env)->GetByteArrayRegion(env, data, 0, srcSize, (jbyte *) scratch);
	out = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
	if (out == NULL)
		return;
	y = scratch;
	o = out;
	for (row = 0; row < height; row++, o += width)
		memcpy(o, y + row * yStride, width);

	if (dstFormat == PF_NV12 || dstFormat == PF_NV21) {
		const unsigned char *first = dstFormat == PF_NV12 ? u : v;
		const unsigned char *second = dstFormat == PF_NV12 ? v : u;
		for (row = 0; row < ch; row++)
			for (col = 0; col < cw; col++) {
				*o++ = first[row * cStride + col * cStep];
				*o++ = second[row * cStride + col * cStep];
			}
	} else {
		const unsigned char *planes[2];
		int p;
		planes[0] = dstFormat == PF_I420 ? u : v;
		planes[1] = dstFormat == PF_I420 ? v : u;
		for (p = 0; p < 2; p++)
			for (row = 0; row < ch; row++)
				for (col = 0; col < cw; col++)
					*o++ = planes[p][row * cStride + col * cStep];
	}
	(*env)->ReleasePrimitiveArrayCritical(env, data, out, 0);
}
