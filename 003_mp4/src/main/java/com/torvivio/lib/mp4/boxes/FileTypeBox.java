/*
 * Writes a fixed file-type box: the header, then a major brand, a minor version and two compatible
 * brands, each as a 32-bit word.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class FileTypeBox extends AbstractBox {
	public static final String TYPE = "ftyp";
	private final int majorBrand = 0x33677034;
	private final int minorVersion = 0x300;
	private final int[] compatibleBrands = { 0x33677034, 0x33677036 };

	public FileTypeBox() {
		super(TYPE);
		// 24 is 8 header bytes plus four 4-byte words; getBytes writes exactly two brands by
		// index, so adding a brand means updating both the writes and this size.
		this.setSize(24);
	}
	

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		
		bytes.writeUInt32(majorBrand);
		bytes.writeUInt32(minorVersion);
		bytes.writeUInt32(compatibleBrands[0]);
		bytes.writeUInt32(compatibleBrands[1]);
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
}
