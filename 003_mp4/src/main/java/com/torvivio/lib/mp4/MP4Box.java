/*
 * Groups integer constants for sample kinds, video codecs and audio codecs; within each group the
 * values are distinct small ints.
 */
package com.torvivio.lib.mp4;

public class MP4Box {
	
	public final class SampleType {
		public final static int VISUAL = 0x1;
		public final static int SOUND = 0x2;
	}
	
	public final class VideoCodec {
		public final static int MPEG4 = 0x01;
		public final static int H264 = 0x2;		
	}
	
	public final class AudioCodec {
		public final static int AMR = 0x01;
	}
}
