package com.torvivio.lib.mp4.utils;

import java.io.ByteArrayOutputStream;

/**
 * Byte array output stream that writes ISO box fields big-endian, each in exactly its width.
 */
public class PokeByteArrayOutputStream extends ByteArrayOutputStream {

	public void writeUInt8(int value) {
		write(value & 0xFF);
	}

	public void writeUInt16(int value) {
		write((value >> 8) & 0xFF);
		write(value & 0xFF);
	}

	public void writeUInt24(int value) {
		writeUInt16(value >> 8);
		writeUInt8(value);
	}

	public void writeUInt32(long value) {
		write(Convertor.LongTo4ByteArray(value), 0, 4);
	}

	public void writeUInt64(long value) {
		writeUInt32(value >>> 32);
		writeUInt32(value);
	}
}
