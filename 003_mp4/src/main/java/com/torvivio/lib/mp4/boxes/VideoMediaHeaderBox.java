/*
 * Writes a fixed 20-byte video media header: the full box header followed by 8 zero bytes for
 * graphics mode and opcolor. finish adds that size to the enclosing MediaInformationBox.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class VideoMediaHeaderBox extends FullBox {
    private static final String TYPE = "vmhd";
    /**
     * A new byte array is zero-filled, and the array is shared by every instance.
     */
    private static final byte[] graphicsModeAndOpcolor = new byte[8];
    private final MediaInformationBox minf;

    public VideoMediaHeaderBox(MediaInformationBox minf) {
        super(TYPE, 0, 1);
        this.minf = minf;
        setSize(12 + 8);// HeaderSize(8) + FullBox(4) + 8bytes
    }

    @Override
    public byte[] getBytes() throws IOException {
        PokeByteArrayOutputStream bos = new PokeByteArrayOutputStream();
        bos.write(super.getBytes());
        bos.write(graphicsModeAndOpcolor);
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    @Override
    public void finish() {
        minf.addSize(getSize());
    }
}
