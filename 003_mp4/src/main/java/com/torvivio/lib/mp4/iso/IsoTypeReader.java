package com.torvivio.lib.mp4.iso;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Reads ISO box fields from a big-endian ByteBuffer; each read consumes exactly its bytes.
 */
public final class IsoTypeReader {

	public static int readUInt8(ByteBuffer bb) {
		return bb.get() & 0xFF;
	}

	public static int readUInt16(ByteBuffer bb) {
		return bb.getShort() & 0xFFFF;
	}

	public static int readUInt24(ByteBuffer bb) {
		return (readUInt16(bb) << 8) | readUInt8(bb);
	}

	public static long readUInt32(ByteBuffer bb) {
		return bb.getInt() & 0xFFFFFFFFL;
	}

	public static long readUInt64(ByteBuffer bb) {
		return bb.getLong();
	}

	public static double readFixedPoint1616(ByteBuffer bb) {
		return bb.getInt() / 65536.0;
	}

	public static float readFixedPoint88(ByteBuffer bb) {
		return bb.getShort() / 256.0f;
	}

	public static String read4CC(ByteBuffer bb) {
		return readString(bb, 4);
	}

	/**
	 * Reads length bytes as a string that ends at the first NUL byte, if any.
	 */
	public static String readString(ByteBuffer bb, int length) {
		byte[] bytes = new byte[length];
		bb.get(bytes);
		int end = 0;
		while (end < length && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
	}

	public static void skipBytes(ByteBuffer bb, int count) {
		bb.position(bb.position() + count);
	}
}
