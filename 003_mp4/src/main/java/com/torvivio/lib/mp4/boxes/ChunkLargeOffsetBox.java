/*
 * Builds or parses a chunk offset table whose entries are 64-bit. When it is built with a sample
 * table, the constructor counts 4 bytes for the entry count and each addEntry counts 8 more.
 * finish then adds the total to the sample table, so the sizes of the enclosing boxes include it.
 * getBytes writes the full-box header, the count and the offsets. parse reads version, flags, the
 * count and that many 64-bit offsets.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChunkLargeOffsetBox extends FullBox {
	public static final String TYPE = "co64";
	private SampleTableBox stbl;
	private List<Long> chunkLargeOffsets;
	
	/**
	 * Leaves the list null and adds no count bytes, so parse must run before getChunkOffsets,
	 * addEntry or getBytes.
	 */
	public ChunkLargeOffsetBox() {
		super(TYPE, 0, 0);
	}
	
	public ChunkLargeOffsetBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		
		chunkLargeOffsets = new ArrayList<Long>();
		addSize(4);
	}

	public List<Long> getChunkOffsets() {
		return chunkLargeOffsets;
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(chunkLargeOffsets.size());
		for (Long offset : chunkLargeOffsets) {
			bytes.writeUInt64(offset);
		}
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
	
	@Override
	public void finish() {
		if(this.stbl == null)
			return;
		stbl.addSize(this.getSize());
	}

	public void addEntry(final long offset) {
		this.chunkLargeOffsets.add(offset);
		// Example: the size starts at 12 (8 header plus 4 version/flags), becomes 16 after the
		// constructor and 32 after two entries.
		this.addSize(8);
	}
	
	public void parse(ByteBuffer content) {
		this.parseVersionAndFlags(content);
		// The unsigned count is narrowed to int before it drives the loop.
		int entryCount = (int)IsoTypeReader.readUInt32(content);
		this.chunkLargeOffsets = new ArrayList<Long>();
		for (int i=0; i<entryCount; i++) {
			this.chunkLargeOffsets.add(IsoTypeReader.readUInt64(content));
		}
	}
}
