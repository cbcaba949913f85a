/*
 * Serializes an audio sample entry as the AbstractBox header for the given type followed by a
 * fixed 45-byte body. Only the type varies, and the size is set once to 53 in the constructor.
 */
package com.torvivio.lib.mp4.boxes.sampleentry;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class AudioSampleEntry extends SampleEntry {
    /**
     * This array must stay exactly 45 bytes long, or the size set in the constructor will no
     * longer match what getBytes writes.
     */
    private final byte[] buf = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x01,
            0x00, 0x10, 0x00, 0x00, 0x00, 0x00,
            0x1F, 0x40, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x11, 0x64, 0x61, 0x6D, 0x72,
            0x00, 0x00, 0x00, 0x00, 0x00, (byte) 0x83, (byte) 0xFF, 0x00,
            0x01};

    public AudioSampleEntry(String type) {
        super(type);
        setSize(8 + 45);// header(8) + buf(45)
    }

    @Override
    public byte[] getBytes() throws IOException {
        PokeByteArrayOutputStream bos = new PokeByteArrayOutputStream();
        bos.write(super.getBytes());
        bos.write(buf);
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }
}
