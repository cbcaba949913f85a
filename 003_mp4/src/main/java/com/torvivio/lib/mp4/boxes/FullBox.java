/*
 * Extends the plain box with a one-byte version and three-byte flags and adds 4 to the size, so
 * each full box starts at 12 bytes. getBytes appends version and flags after the header.
 * parseVersionAndFlags reads them back for subclasses that parse.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class FullBox extends AbstractBox {
	private int version;
	private int flags;

	public FullBox(String type, int version, int flag) {
		super(type);
		this.version = version;
		this.flags = flag;
		this.addSize(4);
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		
		bytes.writeUInt8(version);
		bytes.writeUInt24(flags);
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	protected int getVersion() {
		return version;
	}

	protected int getFlag() {
		return flags;
	}

	protected final void writeVersionAndFlags(final ByteBuffer byteBuffer) {
	}

	protected void parseVersionAndFlags(ByteBuffer byteBuffer) {
		// Consumes 4 bytes in total, matching the 4 counted in the constructor.
		version = IsoTypeReader.readUInt8(byteBuffer);
		flags = IsoTypeReader.readUInt24(byteBuffer);
	}
	
}
