/*
 * Holds default AMR decoder settings in package-private fields. The constructor passes only the
 * type to AbstractBox and sets no size.
 */
package com.torvivio.lib.mp4.boxes.sampleentry;

import com.torvivio.lib.mp4.boxes.AbstractBox;

public class AmrSpecificBox extends AbstractBox {
	public static final String TYPE = "damr";
	String vendor = "   ";
	int decoderVersion = 0;
	int modeSet = 0x83FF;
	int modeChangePeriod = 0;
	int framesPerSample = 1;
	public AmrSpecificBox() {
		super(TYPE);
		
	}
}
