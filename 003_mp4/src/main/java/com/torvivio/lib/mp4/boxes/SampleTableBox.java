/*
 * Assembles a track's sample table ("stbl") from its description, timing, size, chunk and
 * chunk-offset boxes, plus a sync-sample box for video. Callers report each written sample, or a
 * run of equal-sized samples, with its file offset through updateSampleTable, and close each chunk
 * with updateChunk. The counters sampleNumber, firstChunk and samplesInChunk tie these calls to
 * the chunk and sync tables. finish closes the last chunk, finishes the children so their sizes
 * add into this box, then adds the total to the media information box.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class SampleTableBox extends AbstractBox {
	public static final String TYPE = "stbl";

	private final SampleDescriptionBox stsd;
	private final TimeToSampleBox stts;
	private final SampleSizeBox stsz;
	private final SampleToChunkBox stsc;
	private final ChunkOffsetBox stco;
	private SyncSampleBox stss = null;

	private final MediaInformationBox minf;

	private int sampleNumber;
	private int firstChunk = 0;
	private int samplesInChunk = 0;
	
	public SampleTableBox(MediaInformationBox minf) {
		super(TYPE);

		this.minf = minf;

		stsd = new SampleDescriptionBox(this);
		stts = new TimeToSampleBox(this);
		stsz = new SampleSizeBox(this);
		stsc = new SampleToChunkBox(this);
		stco = new ChunkOffsetBox(this);

		if (minf != null && this.minf.getTrackBox().isVideo()) {
			stss = new SyncSampleBox(this);
		} else {
			// Non-video tracks start with a delta of 160 timescale units per sample, which the
			// run-based update path uses as is.
			stts.setSampleDelta(160);
		}
		sampleNumber = 0;
		firstChunk = 0;
		samplesInChunk = 0;
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(stsd.getBytes());
		bytes.write(stts.getBytes());
		bytes.write(stsz.getBytes());
		bytes.write(stsc.getBytes());
		bytes.write(stco.getBytes());
		if (this.stss != null) {
			bytes.write(stss.getBytes());
		}
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}

	@Override
	public void finish() {
		stsd.finish();
		stts.finish();
		stsz.finish();
		if (samplesInChunk > 0) {
			// The last chunk is always recorded, even when its count repeats the previous run;
			// chunks of 3, 3 and 2 samples give entries (1,3) and (3,2).
			stsc.updateLastEntry(++firstChunk, samplesInChunk);
		}
		stsc.finish();
		stco.finish();
		if (stss != null) {
			stss.finish();
		}

		// Must come after the children's finish calls, since they add their sizes into this box
		// first.
		if (minf != null) {
			minf.addSize(getSize());
		}
	}

	public TrackBox getTrackBox() {
		return this.minf.getTrackBox();
	}

	public TimeToSampleBox getTimeToSampleBox() {
		return this.stts;
	}

	public SampleDescriptionBox getSampleDescriptonBox() {
		return this.stsd;
	}

	public SampleSizeBox getSampleSizeBoxes() {
		return this.stsz;
	}
	public void updateChunk() {
		// Chunks are numbered from 1, and stsc only gains an entry when this count differs from
		// the previous chunk's.
		if (samplesInChunk > 0) {
			firstChunk++;
			stsc.updateEntry(firstChunk, samplesInChunk);
			samplesInChunk = 0;
		}
	}

	public void updateSampleTable(boolean isKeyFrame, long timestamp, int length, int offset) {
		updateSampleTable(timestamp, length, offset);
		
		if (isKeyFrame && stss != null) {
			// sampleNumber was already incremented, so sync entries are 1-based.
			stss.addEntry(sampleNumber);
		}
	}

	public void updateSampleTable(long timestamp, int length, int offset) {
		sampleNumber++;
		samplesInChunk++;
		// Only the first sample of a chunk records an offset in stco.
		if (samplesInChunk == 1) {
			stco.addEntry(offset);
		}
		stts.updateEntry(timestamp);
		stsz.addEntry(length);
	}

	public void updateSampleTable(int length,int count,int offset) {
		if (samplesInChunk == 0) {
			stco.addEntry(offset);
		}
		samplesInChunk += count;
		// This path leaves sampleNumber alone and extends the open timing run at its preset delta;
		// 50 samples at delta 160 give the entry (50,160) on finish.
		stts.updateSampleCount(count);
		stsz.updateSampleCount(count);
		// The first call fixes the shared size for every sample of the track.
		if (stsz.getSampleSize() == 0) {
			stsz.setSampleSize(length);
		}
	}
}
