/*
 * Builds a media box for one track. The constructor creates the header, handler and information
 * children. finish lets each child add its size here, copies the sample table's total duration
 * into the header, and then passes this box's total to the track. getBytes writes the children in
 * header, handler, information order.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class MediaBox extends AbstractBox {
	public final static String TYPE = "mdia";
	private final MediaHeaderBox mdhd;
	private final HandlerBox hdlr;
	private final MediaInformationBox minf;
	private final TrackBox trak;

	public MediaBox(final TrackBox trak) {
		super(TYPE);
		// Assigned first because the handler and information constructors call getTrackBox to
		// learn the track's kind.
		this.trak = trak;
		this.mdhd = new MediaHeaderBox(this, trak.getTimeScale());
		this.hdlr = new HandlerBox(this);
		this.minf = new MediaInformationBox(this);
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(mdhd.getBytes());
		bytes.write(hdlr.getBytes());
		bytes.write(minf.getBytes());

		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
	
	public void finish() {
		// minf must finish before the duration is read, since its sample table is finished inside
		// minf.finish.
		minf.finish();
		hdlr.finish();
		// The cast keeps only the low 32 bits of the duration, which is written as a 32-bit word.
		mdhd.setDuration((int) minf.getSampleTableBox().getTimeToSampleBox().getDuration());
		mdhd.finish();
		this.trak.addSize(this.getSize());
	}

	public MediaHeaderBox getMediaHeaderBox() {
		return mdhd;
	}

	public MediaInformationBox getMediaInformationBox() {
		return minf;
	}

	public TrackBox getTrackBox() {
		return trak;
	}
}
