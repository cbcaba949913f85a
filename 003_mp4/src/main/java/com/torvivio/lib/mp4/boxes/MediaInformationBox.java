/*
 * Builds a media information box. It holds either a video or a sound media header, chosen by the
 * track's kind, plus a data information box and a sample table. finish lets each child add its
 * size here, sample table first, and then adds the total to the media box. getBytes writes the
 * chosen header, dinf and stbl in that order.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class MediaInformationBox extends AbstractBox {
	public static final String TYPE = "minf";
	private VideoMediaHeaderBox vmhd = null;
	private SoundMediaHeaderBox smhd = null;
	private final DataInformationBox dinf;
	private final SampleTableBox stbl;
	private final MediaBox mdia;

	public MediaInformationBox(final MediaBox mdia) {
		super(TYPE);
		this.mdia = mdia;
		// Runs while MediaBox is still being constructed; it relies on MediaBox having set its
		// track already.
		if (mdia.getTrackBox().isVideo()) {
			this.vmhd = new VideoMediaHeaderBox(this);
		} else {
			this.smhd = new SoundMediaHeaderBox(this);
		}
		this.dinf = new DataInformationBox(this);
		this.stbl = new SampleTableBox(this);
	}

	public byte[] getBytes() throws IOException {
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		// The constructor sets exactly one of vmhd and smhd, so this branch picks whichever
		// exists.
		if (vmhd != null)
			bytes.write(vmhd.getBytes());
		else
			bytes.write(smhd.getBytes());
		bytes.write(dinf.getBytes());
		bytes.write(stbl.getBytes());

		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	public void finish() {
		// Each child must add its size before the total is passed up below.
		stbl.finish();
		dinf.finish();
		if (vmhd != null)
			vmhd.finish();
		if (smhd != null)
			smhd.finish();

		if (mdia != null)
			mdia.addSize(this.getSize());
	}

	public SampleTableBox getSampleTableBox() {
		return stbl;
	}

	/**
	 * Returns null only when this box was built without a media box.
	 */
	public TrackBox getTrackBox() {
		if (mdia != null) {
			return mdia.getTrackBox();
		} else {
			return null;
		}
	}
}
