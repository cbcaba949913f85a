/*
 * Writes a data reference table with a fixed count of one and one fixed entry. finish reports its
 * fixed size to the dinf parent.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class DataReferenceBox extends FullBox {
	public static final String TYPE = "dref";
	private final int entryCount = 0x1;
	private final byte url[] = { 0x00, 0x00, 0x00, 0x0C, 0x75, 0x72, 0x6C, 0x20, 0x00, 0x00, 0x00, 0x01 };
	private DataInformationBox dinf;

	public DataReferenceBox(final DataInformationBox dinf) {
		super(TYPE, 0, 0);
		this.dinf = dinf;
		// 16 covers the 8-byte header, the version/flags word and the count word; adding one
		// 12-byte entry gives a size of 28.
		this.setSize(16+entryCount*url.length);
	}
	
	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(entryCount);
		bytes.write(url);
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	public void finish() {
		dinf.addSize(this.getSize());
	}
}
