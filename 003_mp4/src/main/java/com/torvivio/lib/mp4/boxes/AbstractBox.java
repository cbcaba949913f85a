/*
 * Base for every box here. Each box keeps its four-character type packed into an int and a running
 * size. The size starts at the 8-byte header. Subclasses grow the size with setSize and addSize,
 * and their getBytes writes this size word and type word first. finish is the hook in which a
 * child adds its final size to its parent.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.Convertor;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.BufferedInputStream;
import java.io.IOException;

public abstract class AbstractBox {

	private final int type;
	private int size;
	private final int BOX_SIZE = 8;

	public AbstractBox(final String type) {
		this.type = Convertor.StringToInt(type);
		this.size = BOX_SIZE;
	}

	protected void setSize(final int size) {
		this.size = size;
	}

	protected void addSize(final int size) {
		this.size += size;
	}

	public int getSize() {
		return this.size;
	}

	public int getType() {
		return this.type;
	}
	
	/**
	 * Reads the next four bytes of the stream and converts them with Convertor; the box's own size
	 * field is not touched.
	 */
	public int getSize(final BufferedInputStream bis) throws IOException{
		byte[] buffer = new byte[4];
		bis.read(buffer, 0, 4);
		return Convertor.ByteArrayToInt(buffer);
	}
	
	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.writeUInt32(size);
		bytes.writeUInt32(type);
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
	
	/**
	 * Does nothing here; subclasses override it to pass their size up to the parent once their own
	 * children are counted.
	 */
	public void finish() {
	}

}
