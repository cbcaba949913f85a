/*
 * Lists the numbers of sync samples in a track ("stss"), 1-based as the sample table passes them
 * in for key frames. Entries are added while writing or read back by parse. finish adds the box
 * size to the parent sample table.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class SyncSampleBox extends FullBox {
	public static final String TYPE = "stss";

	private ArrayList<Long> sampleNumbers;
	private SampleTableBox stbl;

	public SyncSampleBox() {
		super(TYPE, 0, 0);
	}

	public SyncSampleBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		sampleNumbers = new ArrayList<Long>();

		// Counts the entry_count word; each addEntry adds 4 bytes for one number.
		addSize(4);
	}

	public ArrayList<Long> getSampleNumbers() {
		return sampleNumbers;
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(sampleNumbers.size());
		for (Long number : sampleNumbers) {
			bytes.writeUInt32(number);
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

	public void addEntry(long number) {
		// Numbers are kept in call order and are not checked for duplicates or ordering.
		sampleNumbers.add(number);
		this.addSize(4);
	}

	public void parse(ByteBuffer content) {
		parseVersionAndFlags(content);
		int entryCount = (int) (IsoTypeReader.readUInt32(content));
		sampleNumbers = new ArrayList<Long>();
		for (int i = 0; i < entryCount; i++) {
			sampleNumbers.add(IsoTypeReader.readUInt32(content));
		}
	}

}
