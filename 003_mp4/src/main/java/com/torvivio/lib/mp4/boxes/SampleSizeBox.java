/*
 * Records the size of each sample in a track ("stsz"), either as one shared size or as a list of
 * 32-bit per-sample sizes. The sample table feeds it through addEntry, or through
 * updateSampleCount and setSampleSize for runs of equal-sized samples. finish adds its size to the
 * parent.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SampleSizeBox extends FullBox {
	public static final String TYPE = "stsz";

	private int sampleSize = 0;
	private int sampleCount = 0;
	private List<Long> entrySizes;
	private SampleTableBox stbl;

	public SampleSizeBox() {
		super(TYPE, 0, 0);
	}

	public SampleSizeBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		entrySizes = new ArrayList<Long>();

		// Counts the sample_size and sample_count words; each stored per-sample size later adds 4.
		addSize(8);
	}

	public int getSampleSize() {
		return sampleSize;
	}

	public int getSampleCount() {
		return sampleCount;
	}
	
	public List<Long> getEntrySizes() {
		return this.entrySizes;
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(sampleSize);
		bytes.writeUInt32(sampleCount);
		if (sampleSize == 0) {
			for (Long entrySize : entrySizes) {
				bytes.writeUInt32(entrySize);
			}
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

	protected void addEntry(long entrySize) {
		// Once a shared size is set, samples are only counted, not stored.
		if (sampleSize == 0) {
			entrySizes.add(entrySize);
			addSize(4);
		}
		sampleCount += 1;
	}

	public void setSampleSize(int size) {
		sampleSize = size;
		// Fixed form is 20 bytes: 8 of header, 4 of version/flags, 4 of sample size and 4 of
		// sample count. Any per-entry bytes counted earlier drop out, matching getBytes, which
		// skips the list.
		setSize(8 + 12);
	}

	public void parse(ByteBuffer content) {
		parseVersionAndFlags(content);
		sampleSize = (int)(IsoTypeReader.readUInt32(content));
		sampleCount = (int)(IsoTypeReader.readUInt32(content));
		// The list is rebuilt only in the zero-size form; otherwise it keeps whatever it held.
		if (sampleSize == 0) {
			entrySizes = new ArrayList<Long>();
			for (int i = 0; i < sampleCount; i++) {
				entrySizes.add(IsoTypeReader.readUInt32(content));
			}
		}
	}
	
	public void updateSampleCount(int amount) {
		sampleCount += amount;
	}

}
