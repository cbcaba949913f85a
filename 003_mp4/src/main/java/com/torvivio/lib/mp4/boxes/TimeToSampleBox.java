/*
 * Builds the decoding-time table ("stts") as runs of samples that share a duration, or delta, in
 * timescale units. Samples arrive as timestamps through updateEntry, which turns each gap into the
 * previous sample's delta and starts a new run when the gap changes. The run-based path instead
 * adds counts directly at a delta set up front. finish flushes the open run and adds the total
 * size to the sample table, and duration sums count times delta over all entries.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class TimeToSampleBox extends FullBox {
	public static final String TYPE = "stts";
	
	private List<Entry> entries;

	private SampleTableBox stbl;
	
	/**
	 * count and delta describe the run still open; it is written only when the gap changes or on
	 * finish.
	 */
	private int count = 0;
	private int delta = 0;

	private long prevTimestamp = 0;
	private boolean hasPrevTimestamp = false;

	private int duration;

	public TimeToSampleBox() {
		super(TYPE, 0, 0);
	}

	public TimeToSampleBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		this.entries = new ArrayList<Entry>();

		// Counts the entry_count word; each entry adds 8 bytes.
		addSize(4);
	}
	
	public List<Entry> getEntries() {
		return this.entries;
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(entries.size());
		for (Entry s : entries) {
			bytes.writeUInt32(s.getSampleCount());
			bytes.writeUInt32(s.getSampleDelta());
		}
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}

	@Override
	public void finish() {
		// the last sample written through updateEntry keeps the gap before it as its duration
		if (hasPrevTimestamp) {
			this.count++;
		}
		if (count > 0) {
			addEntry(count, delta);
		}
		if (stbl != null) {
			stbl.addSize(getSize());
		}

		delta = 0;
		count = 0;
	}

	private void addEntry(int count, int delta) {
		entries.add(new Entry(count, delta));
		addSize(8);

		// Total media time over all entries; runs (3,40) and (2,80) give 120 + 160 = 280.
		duration += count * delta;

	}

	public int getDuration() {
		return this.duration;
	}

	public void setSampleDelta(int delta) {
		this.delta = delta;
	}

	/**
	 * A sample's delta is the gap to the next sample, so each timestamp completes the previous
	 * sample's entry, and finish counts the last one.
	 */
	public void updateEntry(long timestamp) {
		if (!hasPrevTimestamp) {
			this.prevTimestamp = timestamp;
			this.hasPrevTimestamp = true;
			return;
		}
		
		// Timestamps 0, 40, 80, 120 and 200 give the run (3,40), then (2,80) at finish: five
		// samples in all, with the last reusing the 80 gap.
		int gap = (int)(timestamp - this.prevTimestamp);
		this.prevTimestamp = timestamp;
		
		// An empty run adopts any gap, replacing a preset delta such as 160.
		if (count == 0 || gap == delta) {
			this.delta = gap;
			this.count++;
		} else {
			addEntry(count, delta);
			this.count = 1;
			this.delta = gap;
		}
	}

	public void parse(ByteBuffer byteBuffer) {
		parseVersionAndFlags(byteBuffer);
		int entry_count = (int) IsoTypeReader.readUInt32(byteBuffer);
		// Capacity is capped by how many 8-byte entries remain in the buffer.
		entries = new ArrayList<Entry>(Math.max(0, Math.min(entry_count, byteBuffer.remaining() / 8)));
		for (int i = 0; i < entry_count; i++) {
			entries.add(new Entry((int) IsoTypeReader.readUInt32(byteBuffer), (int)IsoTypeReader.readUInt32(byteBuffer)));
		}	
	}

	public void updateSampleCount(int amount) {
		this.count += amount;
	}

	public class Entry {
		private final int sampleCount;
		private final int sampleDelta;
		public Entry(int sample_count, int sample_delta) {
			this.sampleCount = sample_count;
			this.sampleDelta = sample_delta;
		}
		public int getSampleCount() {
			return sampleCount;
		}

		public int getSampleDelta() {
			return sampleDelta;
		}
	}
}
