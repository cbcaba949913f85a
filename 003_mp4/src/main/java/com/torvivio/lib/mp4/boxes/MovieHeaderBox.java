/*
 * Builds and parses the movie header box ("mvhd"): four 32-bit time fields, playback settings, a
 * transformation matrix and the next track id. A writer creates it with its MovieBox, whose
 * track_id supplies the next-track field. The writer calls finish once the size is final, so that
 * size is added to the parent. getBytes serializes the box for the writer using a fixed 19-word
 * block. parse and getContent read and write the same span field by field through the ISO reader
 * and writer helpers.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.iso.IsoTypeWriter;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MovieHeaderBox extends FullBox {
	public static final String TYPE = "mvhd";

	private long creationTime = 0;
	private long modificationTime = 0;
	/**
	 * Units per second for the time fields; duration is counted in these units, so 1000 means
	 * milliseconds.
	 */
	private long timescale = 1000;
	private long duration;
	private double rate = 0x00010000;
	private float volume = 0x0100;
	/**
	 * Unity matrix in the format's fixed-point encoding; parse replaces it with the nine values
	 * read from the file.
	 */
	private long[] matrix = new long[] {
		0x00010000, 0, 0,
		0, 0x00010000, 0,
		0, 0, 0x40000000
	};

	private long nextTrackId;
	/**
	 * Written verbatim by getBytes in the 76-byte span that getContent fills field by field: rate
	 * 4, volume 2, reserved 2 + 8, matrix 36 and pre_defined 24 bytes.
	 */
	private final int[] reserved = new int[] {
		0x00010000, 0x01000000, 0, 0, 0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000, 0, 0, 0, 0, 0, 0
	}; // 19 in total


	private MovieBox moov;

	public MovieHeaderBox() {
		super(TYPE, 0, 0);
	}

	public MovieHeaderBox(MovieBox movie) {
		super(TYPE, 0, 0);
		moov = movie;

		// 25 words of 4 bytes (version/flags, the four time fields, the 19 reserved words and the
		// next track id) on top of the 8-byte box header, 108 bytes in total.
		setSize(8 + 4*25);
	}

	@Override
	public byte[] getBytes() throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(creationTime);
		bytes.writeUInt32(modificationTime);
		bytes.writeUInt32(timescale);
		bytes.writeUInt32(duration);
		for (int ui32 : reserved) {
			bytes.writeUInt32(ui32);
		}
		// Needs moov, which only the MovieBox constructor sets; the id written is one past the
		// movie box's track_id.
		bytes.writeUInt32(moov.track_id + 1);
		byte[] b = bytes.toByteArray();
		bytes.close();
		return b;
	}

	@Override
	public void finish() {
		if (moov != null) {
			// Adds this box's size to the parent so the movie box's size covers it; call only
			// after this size stops changing.
			moov.addSize(getSize());
		}
	}

	public void setCreationTime() {
	}

	public void setModificationTime() {
	}

	public long getDuration() {
		return this.duration;
	}

	public long getTimeScale() {
		return this.timescale;
	}

	public void parse(ByteBuffer content) {
		parseVersionAndFlags(content);
		if (getVersion() == 1) {
			//TODO uint_64 reading
		} else {
			creationTime = IsoTypeReader.readUInt32(content);
			modificationTime = IsoTypeReader.readUInt32(content);
			timescale = IsoTypeReader.readUInt32(content);
			duration = IsoTypeReader.readUInt32(content);
		}
		rate = IsoTypeReader.readFixedPoint1616(content);
		volume = IsoTypeReader.readFixedPoint88(content);
		// Skips the 16-bit reserved field and the two 32-bit reserved words that follow volume.
		IsoTypeReader.readUInt16(content);
		IsoTypeReader.readUInt32(content);
		IsoTypeReader.readUInt32(content);
		matrix = new long[9];
		for (int i = 0; i < 9; i++) {
			matrix[i] = IsoTypeReader.readUInt32(content);
		}
		// Skips the six pre_defined words that sit before the next track id.
		for (int i = 0; i < 6; i++) {
			IsoTypeReader.readUInt32(content);
		}
		nextTrackId = IsoTypeReader.readUInt32(content);
	}
	
	protected void getContent(ByteBuffer bb) throws IOException {
		writeVersionAndFlags(bb);
		if (getVersion() == 1) {
		} else {
			IsoTypeWriter.writeUInt32(bb, creationTime);
			IsoTypeWriter.writeUInt32(bb, modificationTime);
			IsoTypeWriter.writeUInt32(bb, timescale);
			IsoTypeWriter.writeUInt32(bb, duration);
		}
		IsoTypeWriter.writeFixedPont1616(bb, rate);
		IsoTypeWriter.writeFixedPont88(bb, volume);
		IsoTypeWriter.writeUInt16(bb, 0); // reserved = 0
		IsoTypeWriter.writeUInt32(bb, 0); // reserved = 0
		IsoTypeWriter.writeUInt32(bb, 0); // reserved = 0
		for (int i = 0; i < 9; i++) {
			IsoTypeWriter.writeUInt32(bb, matrix[i]);
		}
		
		for (int i = 0; i < 6; i++) {
		IsoTypeWriter.writeUInt32(bb, 0); // pre_defined = 0
		}
		IsoTypeWriter.writeUInt32(bb, nextTrackId);
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

}
