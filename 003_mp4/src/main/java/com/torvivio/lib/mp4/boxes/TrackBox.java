/*
 * Represents one track ("trak"): a track header and a media box built at construction, with the
 * track's sample type and timescale kept for its children to query. finish runs bottom-up. The
 * media box finishes first, its media header duration is copied into the track header, then the
 * header finishes and the track's size is added to the movie box.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class TrackBox extends AbstractBox {
	public static final String TYPE = "trak";

	private TrackHeaderBox tkhd;
	private MediaBox mdia;

	private int timescale;
	private final int sampleType;

	private final MovieBox moov;

	public TrackBox(MovieBox movie, int track_type, int id, int timescale) {
		super(TYPE);
		// Set before the child boxes are built, so any child that queries the track's sample type
		// during construction sees it.
		this.sampleType = track_type;
		this.timescale = timescale;
		this.moov = movie;

		tkhd = new TrackHeaderBox(this, id);
		mdia = new MediaBox(this);
	}
	
	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(tkhd.getBytes());
		bytes.write(mdia.getBytes());
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}
	
	@Override
	public void finish() {
		mdia.finish();
		// Depends on mdia.finish having run, so the media header's duration is final before it is
		// copied.
		tkhd.setDuration(mdia.getMediaHeaderBox().getDuration());
		tkhd.finish();
		if (moov != null) {
			moov.addSize(getSize());
		}
	}

	public TrackHeaderBox getTrackHeaderBox() {
		return this.tkhd;
	}

	public SampleTableBox getSampleTableBox() {
		return this.mdia.getMediaInformationBox().getSampleTableBox();
	}

	public void setVideoSize(int width, int height) {
		tkhd.setWidth(width);
		tkhd.setHeight(height);
	}

	public int getVideoWidth() {
		return (int)this.tkhd.getWidth();
	}

	public int getvideoHeight() {
		return (int)this.tkhd.getHeight();
	}

	public int getSampleType() {
		return this.sampleType;
	}

	protected boolean isVideo() {
		if (this.sampleType == MP4Box.SampleType.VISUAL) {
			return true;
		}
		return false;
	}

	protected int getTimeScale() {
		return this.timescale;
	}
}
