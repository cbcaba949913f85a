/*
 * Builds or parses a chunk offset table whose entries are 32-bit. The constructor that takes a
 * sample table counts 4 bytes for the entry count, and each addEntry counts 4 more. finish then
 * adds the total to that sample table. getBytes writes the header, the count and each offset as a
 * 32-bit word. parse reads the entries back into a list of longs.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ChunkOffsetBox extends FullBox {
	public static final String TYPE = "stco";
	private SampleTableBox stbl;
	private List<Long> chunkOffsets;
	
	public ChunkOffsetBox() {
		super(TYPE, 0, 0);
	}
	
	public ChunkOffsetBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		
		chunkOffsets = new ArrayList<Long>();
		addSize(4);
	}

	public List<Long> getChunkOffsets() {
		return chunkOffsets;
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(chunkOffsets.size());
		for (Long offset : chunkOffsets) {
			bytes.writeUInt32(offset);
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
		this.chunkOffsets.add(offset);
		// Example: 16 bytes after construction plus three entries of 4 bytes gives 28.
		this.addSize(4);
	}
	
	public void parse(ByteBuffer content) {
		this.parseVersionAndFlags(content);
		int entryCount = (int)IsoTypeReader.readUInt32(content);
		this.chunkOffsets = new ArrayList<Long>();
		for (int i=0; i<entryCount; i++) {
			// Each unsigned 32-bit offset is kept as a long, so offsets above 2^31 stay positive.
			this.chunkOffsets.add(IsoTypeReader.readUInt32(content));
		}
	}
}
