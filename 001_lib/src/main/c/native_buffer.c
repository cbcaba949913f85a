/*
 * native_buffer: JNI side of com.torvivio.lib.blackbox.mediacodec.buffer.NativeBuffer.
 * Frames live in native memory and streams are stdio files; Java sees both only as int handles
 * (index + 1 into a table here, 0 meaning failure), never as pointers.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	void *p;   /* frame bytes or FILE*; NULL marks a free slot */
	int size;
} slot_t;

typedef struct {
	slot_t *slots;
	int count;
} table_t;

static table_t frames, streams;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Stores p and returns its handle, or 0 when the table cannot grow. */
static int table_put(table_t *t, void *p, int size) {
	int i, handle = 0;
	pthread_mutex_lock(&lock);
	for (i = 0; i < t->count && t->slots[i].p != NULL; i++)
		;
	if (i == t->count) {
		int n = t->count ? t->count * 2 : 64;
		slot_t *s = realloc(t->slots, n * sizeof(slot_t));
		if (s != NULL) {
			memset(s + t->count, 0, (n - t->count) * sizeof(slot_t));
			t->slots = s;
			t->count = n;
		}
	}
	if (i < t->count) {
		t->slots[i].p = p;
		t->slots[i].size = size;
		handle = i + 1;
	}
	pthread_mutex_unlock(&lock);
	return handle;
}

/* Looks the handle up; with take set the slot is freed and the caller owns p. */
static void *table_get(table_t *t, int handle, int *size, int take) {
	void *p = NULL;
	pthread_mutex_lock(&lock);
	if (handle > 0 && handle <= t->count) {
		p = t->slots[handle - 1].p;
		if (size != NULL)
			*size = t->slots[handle - 1].size;
		if (take)
			t->slots[handle - 1].p = NULL;
	}
	pthread_mutex_unlock(&lock);
	return p;
}

/* Copies length bytes from src at offset, whether src is direct, array-backed or neither. */
static int copy_from_buffer(JNIEnv *env, jobject src, jint offset, jint length, unsigned char *dst) {
	jclass cls;
	unsigned char *addr = (*env)->GetDirectBufferAddress(env, src);
	if (addr != NULL) {
		memcpy(dst, addr + offset, length);
		return 1;
	}
	cls = (*env)->GetObjectClass(env, src);
	if ((*env)->CallBooleanMethod(env, src, (*env)->GetMethodID(env, cls, "hasArray", "()Z"))) {
		jbyteArray array = (*env)->CallObjectMethod(env, src,
				(*env)->GetMethodID(env, cls, "array", "()[B"));
		jint base = (*env)->CallIntMethod(env, src, (*env)->GetMethodID(env, cls, "arrayOffset", "()I"));
		(*env)->GetByteArrayRegion(env, array, base + offset, length, (jbyte *) dst);
	} else {
		jbyteArray array = (*env)->NewByteArray(env, length);
		jobject dup = (*env)->CallObjectMethod(env, src,
				(*env)->GetMethodID(env, cls, "duplicate", "()Ljava/nio/ByteBuffer;"));
		jclass bufferCls = (*env)->FindClass(env, "java/nio/Buffer");
		(*env)->CallObjectMethod(env, dup,
				(*env)->GetMethodID(env, bufferCls, "position", "(I)Ljava/nio/Buffer;"), offset);
		(*env)->CallObjectMethod(env, dup,
				(*env)->GetMethodID(env, cls, "get", "([B)Ljava/nio/ByteBuffer;"), array);
		(*env)->GetByteArrayRegion(env, array, 0, length, (jbyte *) dst);
	}
	return !(*env)->ExceptionCheck(env);
}

/*
 * The encoder gives Annex-B NAL units behind 00 00 00 01 start codes; the MP4 writer wants each
 * behind its 4-byte big-endian length. Both take 4 bytes, so the frame keeps its size.
 */
static void annexb_to_length_prefixed(unsigned char *d, int n) {
	int start = -1, i;
	for (i = 0; i + 4 <= n; i++) {
		if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 0 && d[i + 3] == 1) {
			if (start >= 0) {
				int len = i - start - 4;
				d[start] = len >> 24; d[start + 1] = len >> 16; d[start + 2] = len >> 8; d[start + 3] = len;
			}
			start = i;
			i += 3;
		}
	}
	if (start >= 0) {
		int len = n - start - 4;
		d[start] = len >> 24; d[start + 1] = len >> 16; d[start + 2] = len >> 8; d[start + 3] = len;
	}
}

JNIEXPORT jint JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_putH264Frame(
		JNIEnv *env, jobject thiz, jobject src, jint offset, jint length) {
	unsigned char *d;
	int handle;
	if (src == NULL || length <= 0 || (d = malloc(length)) == NULL)
		return 0;
	if (!copy_from_buffer(env, src, offset, length, d)) {
		free(d);
		return 0;
	}
	annexb_to_length_prefixed(d, length);
	handle = table_put(&frames, d, length);
	if (handle == 0)
		free(d);
	return handle;
}

JNIEXPORT void JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_remove(
		JNIEnv *env, jobject thiz, jint ptr) {
	free(table_get(&frames, ptr, NULL, 1));
}

/* Copies the frame behind ptr into dst (called as nativeCopy(dst, ptr, size)). */
JNIEXPORT jboolean JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_nativeCopy(
		JNIEnv *env, jobject thiz, jbyteArray dst, jint ptr, jint size) {
	int stored;
	unsigned char *d = table_get(&frames, ptr, &stored, 0);
	if (d == NULL || dst == NULL || size > stored || size > (*env)->GetArrayLength(env, dst))
		return JNI_FALSE;
	(*env)->SetByteArrayRegion(env, dst, 0, size, (const jbyte *) d);
	return JNI_TRUE;
}

static jint open_stream(JNIEnv *env, jstring path, const char *mode) {
	const char *p;
	FILE *f;
	int handle;
	if (path == NULL || (p = (*env)->GetStringUTFChars(env, path, NULL)) == NULL)
		return 0;
	f = fopen(p, mode);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (f == NULL)
		return 0;
	handle = table_put(&streams, f, 0);
	if (handle == 0)
		fclose(f);
	return handle;
}

JNIEXPORT jint JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_openWrite(
		JNIEnv *env, jobject thiz, jstring path) {
	return open_stream(env, path, "wb");
}

JNIEXPORT jint JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_openRead(
		JNIEnv *env, jobject thiz, jstring path) {
	return open_stream(env, path, "rb");
}

JNIEXPORT jboolean JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_close(
		JNIEnv *env, jobject thiz, jint stream) {
	FILE *f = table_get(&streams, stream, NULL, 1);
	return f != NULL && fclose(f) == 0 ? JNI_TRUE : JNI_FALSE;
}

/* Appends size bytes of the frame to the stream; returns the bytes written. */
JNIEXPORT jint JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_write(
		JNIEnv *env, jobject thiz, jint ptr, jint size, jint dst) {
	int stored;
	unsigned char *d = table_get(&frames, ptr, &stored, 0);
	FILE *f = table_get(&streams, dst, NULL, 0);
	if (d == NULL || f == NULL || size > stored)
		return 0;
	return (jint) fwrite(d, 1, size, f);
}

/* Reads the next size bytes of the stream into a new frame; 0 when the stream ends short. */
JNIEXPORT jint JNICALL Java_com_torvivio_lib_blackbox_mediacodec_buffer_NativeBuffer_read(
		JNIEnv *env, jobject thiz, jint size, jint src) {
	FILE *f = table_get(&streams, src, NULL, 0);
	unsigned char *d;
	int handle;
	if (f == NULL || size <= 0 || (d = malloc(size)) == NULL)
		return 0;
	if (fread(d, 1, size, f) != (size_t) size || (handle = table_put(&frames, d, size)) == 0) {
		free(d);
		return 0;
	}
	return handle;
}
