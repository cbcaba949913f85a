/*
 * Builds or parses a media header. The built form takes the parent and the timescale and fixes the
 * size at 32. MediaBox sets its duration before finish adds the size to the parent. getBytes
 * always writes the 32-bit layout: zero times, timescale, duration, language and a zero word.
 * parse reads version and flags first and then picks the field widths from the version.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MediaHeaderBox extends FullBox {
	public static final String TYPE = "mdhd";
	private long creationTime = 0;
	private long modificationTime = 0;
	private long timescale;
	private int duration;
	private int language = 0;
	private int preDefined = 0;
	private MediaBox mdia;

	/**
	 * The parent stays null in this form, so finish returns early and adds no size.
	 */
	public MediaHeaderBox() {
		super(TYPE, 0, 0);
	}
	
	public MediaHeaderBox(final MediaBox mdia, final int timescale) {
		super(TYPE, 0, 0);
		this.mdia = mdia;
		this.timescale = timescale;
		// 32 is 12 (header plus version/flags) plus four 4-byte fields plus two 2-byte fields.
		this.setSize(32);
	}

	public long getTimescale() {
		return timescale;
	}
	
	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		
		bytes.writeUInt32(creationTime);
		bytes.writeUInt32(modificationTime);
		bytes.writeUInt32(this.timescale);
		bytes.writeUInt32(this.duration);
		// Language is written as the stored 16-bit value, 0 unless parse has replaced it.
		bytes.writeUInt16(this.language);
		bytes.writeUInt16(this.preDefined);
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}

	public void finish() {
		if(this.mdia == null)
			return;
		mdia.addSize(this.getSize());
	}
	
	protected void setDuration(int duration) {
		this.duration = duration;
	}
	public int getDuration(){
		return this.duration;
	}
	public void parse(ByteBuffer byteBuffer) {
		parseVersionAndFlags(byteBuffer);
		// Version 1 has 64-bit times and duration; any other version 32-bit ones.
		if(this.getVersion() != 1) {
			creationTime = IsoTypeReader.readUInt32(byteBuffer);
			modificationTime = IsoTypeReader.readUInt32(byteBuffer);
			timescale = IsoTypeReader.readUInt32(byteBuffer);
			// Narrowed to int, so durations of 2^31 or more come out negative.
			duration = (int) IsoTypeReader.readUInt32(byteBuffer);
		} else {
			creationTime = IsoTypeReader.readUInt64(byteBuffer);
			modificationTime = IsoTypeReader.readUInt64(byteBuffer);
			// The timescale is 32-bit in both layouts; only the times and the duration widen.
			timescale = IsoTypeReader.readUInt32(byteBuffer);
			duration = (int) IsoTypeReader.readUInt64(byteBuffer);
		}
		
		language  = IsoTypeReader.readUInt16(byteBuffer);
		// Reads and discards the final pre-defined 16-bit word so the buffer ends past this box.
		IsoTypeReader.readUInt16(byteBuffer);
	}
	
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		return result.toString();
	}
}
