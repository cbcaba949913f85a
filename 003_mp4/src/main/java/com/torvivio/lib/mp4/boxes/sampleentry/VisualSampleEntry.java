package com.torvivio.lib.mp4.boxes.sampleentry;

import com.torvivio.lib.mp4.boxes.ESDescriptorBox;
import com.torvivio.lib.mp4.utils.PokeByteArrayOutputStream;

import java.io.IOException;

public class VisualSampleEntry extends SampleEntry {
    private String type = "avc1";
    private int width = 720;
    private int height = 480;
    private int horizresolution = 0x00480000;//72 dpi
    private int vertresolution = 0x00480000;//72 dpi
    private int frame_count = 1;
    private int depth = 24;
    private ESDescriptorBox esds;
    private AVCConfigurationBox avcC;

    /**
     * Size starts at 86. For avc1 the avcC is built from sps_pps and its size is added; for any
     * other type the esds size is added.
     */
    public VisualSampleEntry(String type, byte[] sps_pps, int width, int height) {
        super(type);
        setSize(8 + 78);//size(4)type(4) + visual sample entry fields(78)
        this.type = type;
        this.width = width;
        this.height = height;
        if (type.equals("avc1")) {
            avcC = new AVCConfigurationBox(sps_pps);
            addSize(avcC.getSize());
        } else {
            esds = new ESDescriptorBox(0, 0);
            addSize(esds.getSize());
        }
    }

    /**
     * For avc1, object must be an AVCConfigurationBox. Width and height keep 720x480. For any
     * other type esds stays null, so getBytes needs avc1 here.
     */
    public VisualSampleEntry(String type, Object object) {
        super(type);
        setSize(8 + 78);//size(4)type(4) + visual sample entry fields(78)
        this.type = type;
        if (type.equals("avc1")) {
            avcC = (AVCConfigurationBox) object;
            addSize(avcC.getSize());
        }
    }

    @Override
    public byte[] getBytes() throws IOException {
        PokeByteArrayOutputStream bos = new PokeByteArrayOutputStream();
        bos.write(super.getBytes());//8bytes - size(4)type(4)
        // The body after the header is 78 bytes: 6+2+2+2+12+2+2+4+4+4+2+32+2+2.
        for (int j = 0; j < 6; j++)
            bos.writeUInt8(0x00);//sampl_entry 6bytes
        bos.writeUInt16(1);// data_reference_index 2byte
        bos.writeUInt16(0);//pre_defined 2byte 
        bos.writeUInt16(0);//Reserved 2byte
        for (int j = 0; j < 3; j++)
            bos.writeUInt32(0);//Reserved 12byte
        bos.writeUInt16(width);
        bos.writeUInt16(height);
        bos.writeUInt32(horizresolution);
        bos.writeUInt32(vertresolution);
        bos.writeUInt32(0);//Reserved
        bos.writeUInt16(frame_count);
        // The 32-byte compressor name is filled with spaces.
        for (int j = 0; j < 32; j++)
            bos.writeUInt8(32);//' ' name[32]
        bos.writeUInt16(depth);
        bos.writeUInt16(-1);//pre_defined
        if (type.equals("avc1"))
            bos.write(avcC.getBytes());
        else
            bos.write(esds.getBytes());
        byte[] bytes = bos.toByteArray();
        bos.close();
        return bytes;
    }
}
