/*
 * The top-level movie container, holding a movie header and a list of tracks. finish finishes each
 * track, takes the largest track-header duration as the movie duration, and then finishes the
 * header. getBytes writes the header and then each track in the order it was added.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.util.ArrayList;

public class MovieBox extends AbstractBox {
	public final static String TYPE = "moov";
	private final MovieHeaderBox mvhd;
	private final ArrayList<TrackBox> trak;

	protected int track_id;
	boolean isVideo = true;

	public MovieBox() {
		super(TYPE);
		mvhd = new MovieHeaderBox(this);
		trak = new ArrayList<TrackBox>();
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(mvhd.getBytes());
		for (final TrackBox t : trak) {
			bytes.write(t.getBytes());
		}

		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	public void finish() {
		int duration = 0;
		for (final TrackBox t : trak) {

			t.finish();
			// Example: tracks with durations 900 and 1200 give 1200; with no tracks the duration
			// stays 0.
			if (t.getTrackHeaderBox().getDuration() > duration)
				duration = (int) t.getTrackHeaderBox().getDuration();

		}
		mvhd.setDuration(duration);
		mvhd.finish();
	}

	public TrackBox getTrackBox(final MP4Box.SampleType type) {
		for (final TrackBox t : trak) {
			// Matches by equals against each track's sample type and returns the first match, or
			// null if none matches.
			if (type.equals(t.getSampleType()))
				return t;
		}

		return null;
	}

	public void addTrack(final TrackBox trak) {
		// Counts added tracks, starting from 0, so the first track makes it 1; the TrackBox itself
		// is stored unchanged.
		track_id++;
		this.trak.add(trak);
	}
}
