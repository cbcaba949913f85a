/*
 * Empty class that declares no fields, constructors or methods.
 */
package com.torvivio.lib.mp4.boxes.sampleentry;

public class AVCDecorderConfigurationRecord {
}
