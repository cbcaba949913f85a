/*
 * Writes the fixed sound media header ("smhd"), with balance and reserved fields both 0. On finish
 * it adds its size to the media information box, which must be non-null.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class SoundMediaHeaderBox extends FullBox {
	public static final String TYPE = "smhd";

	private final int balance = 0;
	private final int reserved = 0;
	private final MediaInformationBox minf;

	public SoundMediaHeaderBox(MediaInformationBox minf) {
		super(TYPE, 0, 0);
		this.minf = minf;

		// 8-byte header, 4 bytes of version/flags, 2 of balance and 2 reserved.
		setSize(8 + 8);
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt16(balance);
		bytes.writeUInt16(reserved);
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}

	@Override
	public void finish() {
		minf.addSize(getSize());
	}
}
