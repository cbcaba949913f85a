/*
 * Holds the sample description ("stsd") of one track: an entry count and a single sample entry.
 * The audio entry is built at construction, the video entry by setConfig from the codec
 * configuration. A complete pre-built box set through setSTSD takes precedence over both when
 * serialized. finish adds the size to the parent sample table.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.MP4Box;
import com.torvivio.lib.mp4.boxes.sampleentry.AudioSampleEntry;
import com.torvivio.lib.mp4.boxes.sampleentry.VisualSampleEntry;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class SampleDescriptionBox extends FullBox {
	public static final String TYPE = "stsd";

	private int entry_count = 1;

	private VisualSampleEntry visual = null;
	private AudioSampleEntry audio = null;
	private SampleTableBox stbl;

	private byte[] decodingInfo;

	public SampleDescriptionBox(SampleTableBox stbl) {
		super(TYPE, 0, 0);
		this.stbl = stbl;
		// Box header plus version/flags and entry count; a sound track replaces this with a fixed
		// 69 for its "samr" entry.
		setSize(8 + 8);
		
		if (MP4Box.SampleType.SOUND == stbl.getTrackBox().getSampleType()) {
			this.audio = new AudioSampleEntry("samr");
			setSize(69);
		}
	}

	@Override
	public void finish() {
		if (stbl != null) {
			stbl.addSize(getSize());
		}
	}

	@Override
	public byte[] getBytes() throws IOException {
		if (decodingInfo != null) {
			// Pre-built bytes are emitted as they are, so setSTSD must receive a whole box
			// including its header, and its length becomes this box's size.
			return getBytes(decodingInfo);
		} else {
			PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
			bytes.write(super.getBytes());
			bytes.writeUInt32(entry_count);
			if (visual != null) {
				bytes.write(visual.getBytes());
			} else {
				// Reached by a video track only after setConfig has built the visual entry.
				bytes.write(audio.getBytes());
			}
			byte[] b = bytes.toByteArray();
			bytes.close();
			return b;
		}
	}

	public void setSTSD(byte[] config) {
		this.decodingInfo = config;
		setSize(config.length);
	}

	public void setConfig(byte[] config) {
		if (config != null) {
			if (stbl.getTrackBox().isVideo()) {
				// Width and height are read from the track header at this moment, so setVideoSize
				// must run before setConfig.
				visual = new VisualSampleEntry("avc1", config, stbl.getTrackBox().getVideoWidth(), stbl.getTrackBox().getvideoHeight());
				addSize(visual.getSize());
			}
		}
	}

	public void getContent(ByteBuffer byteBuffer) {
		byteBuffer.put(decodingInfo);
	}


	private byte[] getBytes(byte[] b) throws IOException {
		PokeByteArrayOutputStream bytes = new PokeByteArrayOutputStream();
		bytes.write(b);
		byte[] b2 = bytes.toByteArray();
		bytes.close();
		return b2;
	}
}
