/*
 * Bit flags, each a distinct power of two, so a status value is tested by masking.
 */
package com.torvivio.lib.obd2.defs;

public class FuelSystemStatus {
	public static final int OPEN_LOOP_INSUFFICIENT_ENGINE_TEMP = 0x01;
	public static final int CLOSED_LOOP_O2S = 0x02;
	public static final int OPEN_LOOP_ENGINE_LOAD_FUEL_CUT = 0x04;
	public static final int OPEN_LOOP_SYSTEM_FAILURE = 0x08;
	public static final int CLOSED_LOOP_O2S_FAULT = 0x10;
}
