/*
 * Writes a descriptor box whose body is made only of constant byte tables, written in field order
 * after the full-box header; nothing in the body depends on the input.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class ESDescriptorBox extends FullBox {
	public static final String TYPE = "esds";

	private final byte[] b03 = { 0x03, 0x35, 0x01, 0x00, 0x00 };
	private final byte[] b04 = { 0x04, 0x2D, 0x20, 0x11, 0x00, 0x10, (byte) 0xC1, 0x00, 0x00, 0x5F, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private final byte[] b05 = { 0x05, 0x1E };
	private final byte[] dsi = { 0x00, 0x00, 0x01, (byte) 0xB0, 0x1E, 0x00, 0x00, 0x01, (byte) 0xB5, (byte) 0x89, 0x13, 0x00, 0x00, 0x01, 0x00, 0x00,
			0x00, 0x01, 0x20, 0x00, (byte) 0xC8, (byte) 0x88, (byte) 0x80, 0x0A, 0x50, (byte) 0xA0, 0x41, (byte) 0xE1, 0x41, (byte) 0x83 };
	private final byte[] b06 = { 0x06, 0x01, 0x02 };

	public ESDescriptorBox(int version, int flags) {
		super(TYPE, version, flags);
		// 67 is 12 (header plus version/flags) plus 5+15+2+30+3 = 55 table bytes; if any table
		// changes length, this constant must change with it.
		this.setSize(67);
	}

	public byte[] getBytes() throws IOException {
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(b03);
		bytes.write(b04);
		bytes.write(b05);
		bytes.write(dsi);
		bytes.write(b06);

		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
}
