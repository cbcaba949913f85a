/*
 * Builds or parses a handler box. The constructor that takes a MediaBox asks the track whether it
 * is video and picks the matching code and name. getBytes writes version/flags, a zero word, the
 * code, three reserved zero words and a length-prefixed name. parse reads the type back as a
 * four-character string and takes any bytes past the first 32 as the name.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.Convertor;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class HandlerBox extends FullBox {
	public static final String TYPE = "hdlr";
	private final int preDefined = 0x0000;
	private int handlerTypeCode;
	private String handlerType;
	private final int[] reserved = { 0, 0, 0 };
	private String name;
	private MediaBox mdia;

	/**
	 * Takes the size from the caller because parse uses it to decide how many name bytes follow.
	 */
	public HandlerBox(int size) {
		super(TYPE, 0, 0);
		this.setSize(size);
	}
	public HandlerBox(final MediaBox mdia) {
		super(TYPE, 0, 0);
		this.mdia = mdia;
		// Calls back into the MediaBox while it is still being constructed; this works only
		// because MediaBox sets its track before building this box.
		if (mdia.getTrackBox().isVideo()) {
			handlerTypeCode = Convertor.StringToInt("vide");
			name = "VideoHandler";
		} else {
			handlerTypeCode = Convertor.StringToInt("soun");
			name = "SoundHandler";
		}


		// 45 is 12 + 4 pre-defined + 4 code + 12 reserved + 1 length byte + 12 name bytes; both
		// names have 12 characters, so one size fits either.
		this.setSize(45);
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.writeUInt32(preDefined);
		bytes.writeUInt32(handlerTypeCode);
		for (final Integer entry : this.reserved) {
			bytes.writeUInt32(entry);
		}
		
		// Writes the name's character count as one byte, then its bytes in the platform's default
		// charset.
		bytes.writeUInt8(name.length());
		bytes.write(name.getBytes());
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
	
	/**
	 * Needs mdia, which only the MediaBox constructor sets.
	 */
	public void finish() {
		mdia.addSize(this.getSize());
	}
	
	public String getHandlerType(){
		return this.handlerType;
	}
	
	public String getName(){
		return this.name;
	}
	
	@Override
	public String toString() {
		final StringBuilder result = new StringBuilder();
		return result.toString();
	} 

	public void parse(ByteBuffer byteBuffer) {
		this.parseVersionAndFlags(byteBuffer);
		IsoTypeReader.readUInt32(byteBuffer);		
		this.handlerType = IsoTypeReader.read4CC(byteBuffer);
		
		// skip the three reserved words
		for(int i = 0; i < 3; i++) {
			IsoTypeReader.readUInt32(byteBuffer);
		}
		
		if(this.getSize() > 32) {
			// The name length is the size minus the 32 fixed bytes (12 + 4 + 4 + 12); for example,
			// a size of 45 reads 13 bytes.
			name = IsoTypeReader.readString(byteBuffer, this.getSize() - 0x20);
		}
	}
}
