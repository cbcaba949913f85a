/*
 * Wraps a single data reference box. finish first has the reference add its size to this box, then
 * adds the resulting total to the media information parent.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class DataInformationBox extends AbstractBox {
	public static final String TYPE = "dinf";
	private final DataReferenceBox dref;
	private final MediaInformationBox minf;

	public DataInformationBox(final MediaInformationBox minf) {
		super(TYPE);
		this.minf = minf ;
		this.dref = new DataReferenceBox(this);
	}

	public byte[] getBytes() throws IOException{
		final PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(super.getBytes());
		bytes.write(dref.getBytes());
		
		final byte[] data = bytes.toByteArray();
		bytes.close();
		return data;
	}
	
	public void finish() {
		// Must run before the line below, or the size passed to minf would leave out the
		// reference's 28 bytes.
		dref.finish();
		minf.addSize(this.getSize());
	}
}
