/*
 * Writes integer and fixed-point box fields at the buffer's current position, narrowing each value
 * to 32 or 16 bits. Fixed-point values are scaled by 65536 or 256 first, so 1.5 becomes 0x18000.
 */
package com.torvivio.lib.mp4.iso;

import java.nio.ByteBuffer;

/**
 * Writes ISO box fields into a big-endian ByteBuffer.
 */
public final class IsoTypeWriter {

	public static void writeUInt32(ByteBuffer bb, long value) {
		bb.putInt((int) value);
	}

	public static void writeUInt16(ByteBuffer bb, int value) {
		bb.putShort((short) value);
	}

	public static void writeFixedPont1616(ByteBuffer bb, double value) {
		bb.putInt((int) (value * 65536));
	}

	public static void writeFixedPont88(ByteBuffer bb, float value) {
		bb.putShort((short) (value * 256));
	}
}
