/*
 * A media data box whose getBytes writes only the 8-byte header. The payload is written by other
 * code, and its length is counted through addSize, which this class makes public.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class MediaDataBox extends AbstractBox {
	public static final String TYPE = "mdat";
	
	public MediaDataBox() {
		super(TYPE);
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());

		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	@Override
	public void addSize(int plusSize) {
		super.addSize(plusSize);
	}
	
	@Override
	public int getSize() {
		return super.getSize();
	}
}
