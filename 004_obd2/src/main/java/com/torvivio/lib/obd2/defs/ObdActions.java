package com.torvivio.lib.obd2.defs;

/**
 * Action names and extra keys passed with broadcast intents. Intent actions and extra keys match
 * only as exact strings, so changing any value breaks every sender or receiver still using the old
 * string. Always refer to these constants, never to text built from the field names, because
 * several values differ from their names. For example, ACTION_OBD_DIRTY_ODOMETER holds
 * "OBD_ODOMETER_DIRTY", and EXTRA_OBD_VES ends in "extra.VES" without the OBD_ segment. Action and
 * extra values also use separate prefixes, so an extra key never equals an action name.
 */
public class ObdActions {
	/**
	 * Broadcast Action: The database cannot be opened
	 */
	public static final String ACTION_OBD_CANNOT_OPEN_DB
		= "com.torvivio.lib.obd2.action.OBD_CANNOT_OPEN_DB";
	/**
	 * Extra: Car ID
	 */
	public static final String EXTRA_OBD_CAR_ID
		= "com.torvivio.lib.obd2.extra.OBD_CAR_ID";
	
	/**
	 * Broadcast Action: engine state changed
	 */
	public static final String ACTION_OBD_ENGINE_STATE_CHANGED 
		= "com.torvivio.lib.obd2.action.OBD_ENGINE_STATE_CHANGED";
	/**
	 * Extra: engine state
	 */
	public static final String EXTRA_OBD_ENGINE_STATE 
		= "com.torvivio.lib.obd2.extra.OBD_ENGINE_STATE";

	/**
	 * Broadcast Action: VES changed
	 */
	public static final String ACTION_OBD_VES_CHANGED 
		= "com.torvivio.lib.obd2.action.OBD_VES_CHANGED";
	/**
	 * Extra: VES
	 */
	public static final String EXTRA_OBD_VES
		= "com.torvivio.lib.obd2.extra.VES";

	/**
	 * Broadcast Action: odometer dirty
	 */
	public static final String ACTION_OBD_DIRTY_ODOMETER
		= "com.torvivio.lib.obd2.action.OBD_ODOMETER_DIRTY";
	/**
	 * Extra: initial odometer
	 */
	public static final String EXTRA_OBD_INITIAL_ODOMETER 
		= "com.torvivio.lib.obd2.extra.OBD_INITIAL_ODOMETER";
	/**
	 * Extra: initial distance
	 */
	public static final String EXTRA_OBD_INITIAL_DISTANCE 
		= "com.torvivio.lib.obd2.extra.OBD_INITIAL_DISTANCE";
	/**
	 * Extra: current distance
	 */
	public static final String EXTRA_OBD_CURRENT_DISTANCE 
		= "com.torvivio.lib.obd2.extra.OBD_CURRENT_DISTANCE";

	/**
	 * Broadcast Action: OBD data updated
	 */
	public static final String ACTION_OBD_DATA 
		= "com.torvivio.lib.obd2.action.OBD_DATA";
	/**
	 * Extra: OBD data
	 */
	public static final String EXTRA_OBD_DATA 
		= "com.torvivio.lib.obd2.extra.OBD_DATA";

	/**
	 * Broadcast Action: odometer changed
	 */
	public static final String ACTION_OBD_ODOMETER_CHANGED 
		= "com.torvivio.lib.obd2.action.OBD_ODOMETER_CHANGED";
	/**
	 * Extra: odometer value
	 */
	public static final String EXTRA_OBD_ODOMETER 
		= "com.torvivio.lib.obd2.extra.OBD_ODOMETER";

	/**
	 * Broadcast Action: DTC read
	 */
	public static final String ACTION_OBD_DTC_READ 
		= "com.torvivio.lib.obd2.action.OBD_DTC_READ";
	/**
	 * Extra: DTC
	 */
	public static final String EXTRA_OBD_DTC 
		= "com.torvivio.lib.obd2.extra.OBD_DTC";

	/**
	 * Broadcast Action: connection failed
	 */
	public static final String ACTION_OBD_CONNECTION_FAILED
		= "com.torvivio.lib.obd2.action.OBD_CONNECTION_FAILED";
	/**
	 * Extra: connection failure count
	 */
	public static final String EXTRA_OBD_CONNECTION_FAILURE_COUNT
		= "com.torvivio.lib.obd2.extra.OBD_CONNECTION_FAILURE_COUNT";
	
	/**
	 * Broadcast Action: device not supported
	 */
	public static final String ACTION_OBD_DEVICE_NOT_SUPPORTED
		= "com.torvivio.lib.obd2.action.OBD_DEVICE_NOT_SUPPORTED";
	/**
	 * Extra: device not supported reason
	 */
	public static final String EXTRA_OBD_DEVICE_NOT_SUPPORTED_REASON
		= "com.torvivio.lib.obd2.extra.OBD_DEVICE_NOT_SUPPORTED_REASON";

	/**
	 * Broadcast Action: protocol not supported
	 */
	public static final String ACTION_OBD_PROTOCOL_NOT_SUPPORTED
		= "com.torvivio.lib.obd2.action.OBD_PROTOCOL_NOT_SUPPORTED";
	/**
	 * Extra: protocol not supported reason
	 */
	public static final String EXTRA_OBD_PROTOCOL_NOT_SUPPORTED_REASON
		= "com.torvivio.lib.obd2.extra.OBD_PROTOCOL_NOT_SUPPORTED_REASON";

	/**
	 * Broadcast Action: send log
	 */
	public static final String ACTION_OBD_LOG
		= "com.torvivio.lib.obd2.action.OBD_LOG";
	/**
	 * Extra: Log message
	 */
	public static final String EXTRA_OBD_LOG
		= "com.torvivio.lib.obd2.extra.OBD_LOG";
}
