/*
 * Base class for sample entries that fixes data_reference_index at 1 and adds no serialization of
 * its own.
 */
package com.torvivio.lib.mp4.boxes.sampleentry;

import com.torvivio.lib.mp4.boxes.AbstractBox;

public class SampleEntry extends AbstractBox {
    final int data_reference_index = 1;

    public SampleEntry(String type) {
        super(type);
    }

}
