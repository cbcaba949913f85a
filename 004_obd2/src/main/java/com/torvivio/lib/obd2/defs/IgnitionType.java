/*
 * Integer ignition codes: SPARK is 0, COMPRESSION 1.
 */
package com.torvivio.lib.obd2.defs;

public class IgnitionType {
	public static final int SPARK = 0;
	public static final int COMPRESSION = 1;
}
