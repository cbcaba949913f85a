/*
 * Maps chunks to their sample counts ("stsc") as runs. Each entry holds the first chunk number of
 * a run, its samples per chunk and the sample description index, which is 1 for entries built
 * here. The sample table calls updateEntry on each closed chunk and updateLastEntry at finish.
 * parse fills the same list from a file, and getBytes writes the count and then three words per
 * entry.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SampleToChunkBox extends FullBox {
	public static final String TYPE = "stsc";

	private SampleTableBox stbl;
	private ArrayList<Entry> entries;
	/**
	 * samplePerChunk holds the count of the run being extended; because it starts at 0, the first
	 * updateEntry always opens a run.
	 */
	int firstChunk, samplePerChunk;
	int sampleDescriptionIndex;

	public SampleToChunkBox() {
		super(TYPE, 0, 0);
	}

	public SampleToChunkBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		entries = new ArrayList<Entry>();

		// Counts the entry_count word; each entry adds 12 bytes.
		addSize(4);
	}

	public ArrayList<Entry> getEntries() {
		return entries;
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(entries.size());
		for (Entry e : entries) {
		bytes.writeUInt32(e.getFirstChunk());
		bytes.writeUInt32(e.getSamplePerChunk());
		bytes.writeUInt32(e.getSampleDescriptionIndex());
		}
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}

	@Override
	public void finish() {
		if (stbl != null) {
			stbl.addSize(getSize());
		}
	}

	public void parse(ByteBuffer content) {
		parseVersionAndFlags(content);
		int entryCount = (int)(IsoTypeReader.readUInt32(content));
		// Capacity is capped by how many 12-byte entries the buffer can still hold, and floored at
		// 0 for counts that turn negative in the int cast.
		entries = new ArrayList<Entry>(Math.max(0, Math.min(entryCount, content.remaining() / 12)));
		for (int i = 0; i < entryCount; i++) {
			entries.add(new Entry(IsoTypeReader.readUInt32(content), IsoTypeReader.readUInt32(content), IsoTypeReader.readUInt32(content)));
		}
	}

	private void addEntry(int first_chunk, int sample_per_chunk) {
		entries.add(new Entry (first_chunk, sample_per_chunk, 1));
		addSize(12);
	}
	
	protected void updateEntry(int first_chunk, int sample_per_chunk) {
		// A chunk with the same count as the current run adds nothing, since the run's first chunk
		// already covers it.
		if (samplePerChunk != sample_per_chunk) {
			samplePerChunk = sample_per_chunk;
			addEntry(first_chunk, sample_per_chunk);
		}
	}

	protected void updateLastEntry(int first_chunk, int sample_per_chunk) {
		// Appends unconditionally and leaves samplePerChunk as it was.
		addEntry(first_chunk, sample_per_chunk);
	}
	public static class Entry {
		private final long firstChunk;
		private final long samplePerChunk;
		private final long sampleDescriptionIndex;

		public Entry(long firstChunk, long samplePerChunk, long sampleDescriptionIndex) {
			this.firstChunk = firstChunk;
			this.samplePerChunk = samplePerChunk;
			this.sampleDescriptionIndex = sampleDescriptionIndex;
		}
		public long getFirstChunk() {
			return firstChunk;
		}
		public long getSamplePerChunk() {
			return samplePerChunk;
		}
		
		public long getSampleDescriptionIndex() {
			return sampleDescriptionIndex;
		}
	}
}
