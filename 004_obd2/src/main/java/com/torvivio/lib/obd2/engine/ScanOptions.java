package com.torvivio.lib.obd2.engine;

/**
 * Switches read by the connector, the PID lists, the scanner and the communicator.
 */
public final class ScanOptions {
	/**
	 * ObdConnector registers its pairing-request receiver while it connects.
	 */
	public static boolean enabled = true;
	/**
	 * A cancelled connector unregisters that receiver at once, rather than when its thread ends.
	 */
	public static boolean unregisterOnCancel = true;
	/**
	 * PidList.dataPids queues RPM and speed a second time in each pass.
	 */
	public static boolean repeatFastPids = false;
	/**
	 * ScanThread drops a distance (PID 31) of 0 or 0xFFFF as invalid.
	 */
	public static boolean saeDistanceCheck = true;
	/**
	 * ObdCommunicator does not resend a command whose reply timed out.
	 */
	public static boolean retryDisabled = false;
}
