/*
 * Engine state as int codes 0 to 3, with static helpers that group READY and ON as driving and
 * render a code as text.
 */
package com.torvivio.lib.obd2.defs;

public class VehicleEngineStatus {
	public static final int UNKNOWN = 0;
	public static final int OFF = 1;
	public static final int READY = 2;
	public static final int ON = 3;
	
	public static boolean isOnDriving(int state) {
		return (state == READY || state == ON);
	}
	
	/**
	 * UNKNOWN counts as neither on nor off, so for 0 both checks return false.
	 */
	public static boolean isOffDriving(int state) {
		return (state == OFF);
	}
	
	/**
	 * Any code other than 1, 2 or 3, including out-of-range values, renders as UNKNOWN.
	 */
	public static String toString(int state) {
		switch (state) {
		case OFF:
			return "OFF";
		case READY:
			return "READY";
		case ON:
			return "ON";
		default:
			return "UNKNOWN";
		}
	}
}
