/*
 * Builds an avcC box from H.264 Annex B data, in which each NAL unit follows a 00 00 00 01 start
 * code and an SPS precedes a PPS. parseConfig locates both units, copies their bytes and reads the
 * profile, compatibility and level from the bytes right after the SPS header. The constructor
 * derives the box size from the lengths found, and getBytes writes the record in that order.
 */
package com.torvivio.lib.mp4.boxes.sampleentry;

import com.torvivio.lib.mp4.boxes.AbstractBox;
import com.torvivio.lib.mp4.iso.IsoTypeReader;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AVCConfigurationBox extends AbstractBox {
    public static final String TYPE = "avcC";
    private final int configurationVersion = 1;
    private int avcProfileIndication;
    private int profile_compatibility;
    private int avcLevelIndication;
    /**
     * 0xff sets the six reserved bits, and its low two bits, 3, declare 4-byte NAL length
     * prefixes.
     */
    private int lengthSizeMinusOne = 0xff;
    private int numOfSequenceParameterSets;
    private int sequeceParameterSetLength;
    private byte[] sequenceParameterSets;
    private int numOfPictureParameterSets;
    private int pictureParameterSetLength;
    private byte[] pictureParameterSets;

    public AVCConfigurationBox(byte[] config) {
        super(TYPE);
        parseConfig(config);
        // Example: a 10-byte SPS and a 4-byte PPS give 19 + 14 = 33 bytes.
        setSize(11 + 8 //header size =8; 1+1+1+1+1+1 + sps length(2) + sps(x) + 1 + pps length(2) + pps(x)
                + sequeceParameterSetLength + pictureParameterSetLength);
    }

    @Override
    public byte[] getBytes() throws IOException {
        PokeByteArrayOutputStream bos = new PokeByteArrayOutputStream();
        bos.write(super.getBytes());//size(4)type(4)8bytes
        bos.writeUInt8(configurationVersion);
        bos.writeUInt8(avcProfileIndication);
        bos.writeUInt8(profile_compatibility);
        bos.writeUInt8(avcLevelIndication);
        bos.writeUInt8(lengthSizeMinusOne);
        // 0xE0 sets the three reserved high bits, and the SPS count occupies the low five bits.
        bos.writeUInt8(0xE0 | numOfSequenceParameterSets);//111+ sps number
        bos.writeUInt16(sequeceParameterSetLength);
        bos.write(sequenceParameterSets);//sps

        bos.writeUInt8(numOfPictureParameterSets);//pps number
        bos.writeUInt16(pictureParameterSetLength);//pps length
        bos.write(pictureParameterSets);//pps
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;//19 + sps(x) + pps(x)
    }

    void parseConfig(byte[] config) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(config);
        int s = 0, p = 0;//sps index , pps index

        // Scanning runs while at least five bytes remain. A failed start-code check consumes every
        // byte it read before the mismatch.
        while (byteBuffer.capacity() > byteBuffer.position() + 4) {//find NAL
            if (0 == IsoTypeReader.readUInt8(byteBuffer) && 0 == IsoTypeReader.readUInt8(byteBuffer)
                    && 0 == IsoTypeReader.readUInt8(byteBuffer) && 1 == IsoTypeReader.readUInt8(byteBuffer)) {
                int nalHeader = IsoTypeReader.readUInt8(byteBuffer);
                if (7 == (nalHeader & 0x1F)) {//SPS SEQ PARAMETER SET
                    numOfSequenceParameterSets++;

                    // s points at the SPS NAL header byte. If several SPS units are found, the
                    // last one wins, and the same holds for p and PPS.
                    s = byteBuffer.position() - 1;
                } else if (8 == (nalHeader & 0x1F)) {//PPS PICTURE PARAMETER SET
                    numOfPictureParameterSets++;
                    p = byteBuffer.position() - 1;
                }
            }
        }
        if (s > 0 & p > 0) {
            // The SPS spans from its header up to the PPS start code. For example, s = 4 and p =
            // 18 give 18 - 4 - 4 = 10 bytes. The PPS runs to the end of the array.
            sequeceParameterSetLength = p - s - 4;
            pictureParameterSetLength = byteBuffer.capacity() - p;
            sequenceParameterSets = new byte[sequeceParameterSetLength];
            pictureParameterSets = new byte[pictureParameterSetLength];
            byteBuffer.position(s);
            byteBuffer.get(sequenceParameterSets);
            byteBuffer.position(p);
            byteBuffer.get(pictureParameterSets);
        }
        // The three bytes after the SPS header byte are profile, compatibility and level. If no
        // SPS is found, s stays 0 and bytes 1 to 3 are read.
        byteBuffer.position(s + 1);
        avcProfileIndication = IsoTypeReader.readUInt8(byteBuffer);
        profile_compatibility = IsoTypeReader.readUInt8(byteBuffer);
        avcLevelIndication = IsoTypeReader.readUInt8(byteBuffer);
    }
}
