/*
 * Builds and parses the track header box, which holds one track's id, duration, volume, transform
 * matrix and display size. The two-argument constructor ties the box to its TrackBox, fixes its
 * size at 92 bytes and gives non-video tracks full volume. The setters then adjust rotation,
 * dimensions and duration, and getBytes writes the version 0 layout with 32-bit times. finish adds
 * this box's size to the owning trak. parse reads either the version 0 or the version 1 layout
 * back into the same fields. setDuration and finish both use trak, and setDuration dereferences it
 * unconditionally.
 */
package com.torvivio.lib.mp4.boxes;

import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class TrackHeaderBox extends FullBox {
    public static final String TYPE = "tkhd";
    /**
     * Each preset is a 3x3 matrix: 16.16 fixed point in the first two columns (0x10000 is 1.0,
     * 0xFFFF0000 is the 32-bit pattern of -1.0) and 2.30 in the last column (0x40000000 is 1.0).
     */
    private final long[] matrix_landscape = new long[]{0x10000, 0x0, 0x0,
            0x0, 0x10000, 0x0,
            0x0, 0x0, 0x40000000};
    private final long[] matrix_portrait = new long[]{0x0, 0x10000, 0x0,
            0xFFFF0000, 0x0, 0x0,
            0x0, 0x0, 0x40000000};
    private final long[] matrix_reverse_landscape = new long[]{0xFFFF0000, 0x0, 0x0,
            0x0, 0xFFFF0000, 0x0,
            0x0, 0x0, 0x40000000};
    private long creationTime;
    private long modificationTime;
    private long trackID;
    private int layer = 0;
    private int alternateGroup = 0;
    /**
     * Holds the 8.8 fixed-point integer that getBytes writes after an int cast, so 256 means 1.0.
     */
    private float volume = 0;
    /**
     * Starts as the identity (landscape) preset. setRotation swaps in another preset, and parse
     * replaces it with a new array.
     */
    private long[] matrix = matrix_landscape;
    private long width;
    private long height;
    private long duration;
    private TrackBox trak;

    /**
     * Leaves trak null and sets no size, so finish adds nothing.
     */
    public TrackHeaderBox() {
        super(TYPE, 0, 1);
    }

    /**
     * trak must be non-null, since isVideo is called on it. Audio tracks get volume 256 (1.0).
     */
    public TrackHeaderBox(TrackBox trak, int id) {
        super(TYPE, 0, 1);
        this.trak = trak;
        trackID = id;
        if (!trak.isVideo())
            volume = 256;
        // The 80 content bytes are five 32-bit fields and two reserved words (28), four 16-bit
        // fields (8), the nine-entry matrix (36), and width and height (8).
        setSize(92);// size = fullboxSize(12) + contentSize(80)
    }

    public void setRotation(int degree) {
        // Values of 180 and up select reverse landscape, and 90 to 179 select portrait. So 270
        // gives reverse landscape, and anything below 90 leaves the current matrix unchanged
        // rather than resetting it.
        if (degree >= 180)
            matrix = matrix_reverse_landscape;
        else if (degree >= 90)
            matrix = matrix_portrait;
    }

    @Override
    public byte[] getBytes() throws IOException {
        PokeByteArrayOutputStream bos = new PokeByteArrayOutputStream();
        bos.write(super.getBytes());//fullbox
        // Writes 32-bit times and duration, which is the layout the fixed 92-byte size assumes.
        bos.writeUInt32(creationTime);
        bos.writeUInt32(modificationTime);
        bos.writeUInt32(trackID);
        bos.writeUInt32(0); // reserved
        bos.writeUInt32(duration);
        bos.writeUInt32(0); // reserved
        bos.writeUInt32(0); // reserved
        bos.writeUInt16(layer);
        bos.writeUInt16(alternateGroup);
        bos.writeUInt16((int) volume);
        bos.writeUInt16(0);// reserved
        // Writes nine 32-bit words, 36 bytes in all.
        for (Long entry : matrix) {
            bos.writeUInt32(entry);//matrix
        }
        //matrix end
        bos.writeUInt32(width << 16);// pixel rect - width
        bos.writeUInt32(height << 16); // pixel rect - height
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }

    @Override
    public void finish() {
        // Adds this box's size to the parent trak so the parent's total includes it.
        if (trak != null)
            trak.addSize(getSize());
    }

    protected void setTrackId(int id) {
        trackID = id;
    }

    protected void setDuration(int duration) {
        // Divides by timescale/1000, both with integer truncation. For a timescale of 90000 the
        // divisor is 90, so 900000 becomes 10000. For 44100 the divisor truncates to 44.
        this.duration = duration / (trak.getTimeScale() / 1000);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getWidth() {
        return this.width;
    }

    public long getHeight() {
        return this.height;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * Reads fields in the same order getBytes writes them. Version 1 has 64-bit times and duration.
     */
    public void parse(ByteBuffer content) {
        parseVersionAndFlags(content);
        // Any version other than 1 is read as the 32-bit layout.
        if (getVersion() != 1) {
            creationTime = IsoTypeReader.readUInt32(content);
            modificationTime = IsoTypeReader.readUInt32(content);
            trackID = IsoTypeReader.readUInt32(content);
            IsoTypeReader.readUInt32(content); // reserved
            duration = IsoTypeReader.readUInt32(content);
        } else {
            creationTime = IsoTypeReader.readUInt64(content);
            modificationTime = IsoTypeReader.readUInt64(content);
            trackID = IsoTypeReader.readUInt32(content);
            IsoTypeReader.readUInt32(content); // reserved
            duration = IsoTypeReader.readUInt64(content);
        }
        IsoTypeReader.readUInt32(content); // reserved
        IsoTypeReader.readUInt32(content); // reserved
        layer = IsoTypeReader.readUInt16(content);
        alternateGroup = IsoTypeReader.readUInt16(content);
        volume = IsoTypeReader.readFixedPoint88(content);
        IsoTypeReader.readUInt16(content);
        // Allocates a fresh array so the values read are not written into a shared preset array
        // that matrix may point to.
        matrix = new long[9];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = IsoTypeReader.readUInt32(content);
        }
        // Casting to long drops the fraction, leaving whole pixels to match the shift in getBytes.
        width = (long) IsoTypeReader.readFixedPoint1616(content);
        height = (long) IsoTypeReader.readFixedPoint1616(content);

    }
}
