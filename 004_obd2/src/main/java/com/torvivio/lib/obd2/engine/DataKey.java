/*
 * Maps the engine's int key names onto defs.KEY constants, so each ObdData slot has one or more
 * names. Because many names share a value, a value written through one alias is read back through
 * every other name for the same KEY. Names that differ by _OLD, _CONTINUED or a source suffix are
 * separate slots and hold separate values. Every field is a public static final int, and only
 * DTC_LIST is computed rather than copied from a KEY constant.
 */
package com.torvivio.lib.obd2.engine;

import com.torvivio.lib.obd2.defs.KEY;

/**
 * The engine's names for the int keys into ObdData. Each stands for a defs.KEY value, so that
 * ObdData.toString and PersistData read the same data through KEY; several names may stand for one
 * key.
 */
public final class DataKey {

	// general
	public static final int CAR_ID = KEY.CAR_ID;

	// SAE: mode 01 values as ScanThread stores them
	public static final int PID_SUPPORT_00 = KEY.SUPPORT_PID_00;
	/**
	 * Each name is the mode 01 PID queried; PID 0x00 reports support for PIDs 0x01-0x20, 0x20 for
	 * 0x21-0x40 and 0x40 for 0x41-0x60.
	 */
	public static final int PID_SUPPORT_20 = KEY.SUPPORT_PID_20;
	public static final int PID_SUPPORT_40 = KEY.SUPPORT_PID_40;
	public static final int MIL_ON = KEY.SAE_MIL;
	/**
	 * Same slot as MIL_ON; either name reads and writes one value.
	 */
	public static final int IS_MIL_ON = KEY.SAE_MIL;
	public static final int DTC_COUNT = KEY.SAE_DTC_CNT;
	public static final int DTC_TEST_FLAG = KEY.SAE_IGN;
	public static final int FUEL_SYSTEM_1_STATUS = KEY.SAE_FSS_1;
	/**
	 * Same slot as FUEL_SYSTEM_1_STATUS; bank 2 is the separate FUEL_SYSTEM_2_STATUS.
	 */
	public static final int FUEL_SYSTEM_STATUS = KEY.SAE_FSS_1;
	public static final int FUEL_SYSTEM_2_STATUS = KEY.SAE_FSS_2;
	public static final int ENGINE_LOAD = KEY.SAE_LOAD_PCT;
	public static final int COOLANT_TEMP = KEY.SAE_ECT;
	/**
	 * Same slot as COOLANT_TEMP.
	 */
	public static final int COOLANT_TEMPERATURE = KEY.SAE_ECT;
	public static final int SHORT_FUEL_TRIM_B1 = KEY.SAE_SFT_B1;
	public static final int LONG_FUEL_TRIM_B1 = KEY.SAE_LFT_B1;
	public static final int FUEL_PRESSURE = KEY.SAE_FP;
	public static final int INTAKE_MAP = KEY.SAE_MAP;
	public static final int RPM = KEY.SAE_RPM;
	/**
	 * Same slot as RPM and also SPEED below, so three names reach one engine-speed value.
	 */
	public static final int ENGINE_RPM = KEY.SAE_RPM;
	/**
	 * The previous reading has its own slot, so current and previous RPM can both be held and
	 * compared; VEHICLE_SPEED_OLD does the same for speed.
	 */
	public static final int ENGINE_RPM_OLD = KEY.SAE_PREV_RPM;
	public static final int VEHICLE_SPEED = KEY.SAE_VSS;
	public static final int VEHICLE_SPEED_OLD = KEY.SAE_PREV_VSS;
	public static final int TIMING_ADVANCE = KEY.SAE_TA;
	public static final int INTAKE_TEMP = KEY.SAE_IAT;
	public static final int MAF = KEY.SAE_MAF;
	public static final int THROTTLE_POS = KEY.SAE_TP;
	public static final int O2_SENSORS_PRESENT = KEY.SAE_O2S_PRESENT;
	public static final int O2_B1S1_VOLTAGE = KEY.SAE_O2S1_V_B1;
	public static final int O2_B1S2_VOLTAGE = KEY.SAE_O2S2_V_B1;
	public static final int O2_B1S1_TRIM = KEY.SAE_O2S1_FT_B1;
	public static final int O2_B1S2_TRIM = KEY.SAE_O2S2_FT_B1;
	public static final int OBD_STANDARD = KEY.SAE_OBD_STD;
	public static final int RUN_TIME = KEY.SAE_RUNTIME;
	public static final int DISTANCE_WITH_MIL = KEY.SAE_DIST_MIL;
	public static final int FUEL_RAIL_GAUGE_PRESSURE = KEY.SAE_FRP_D;
	public static final int O2_WR_LAMBDA_RATIO = KEY.SAE_O2S1_WR_LAMBDA_ER;
	public static final int O2_WR_LAMBDA_CURRENT = KEY.SAE_O2S1_WR_LAMBDA_V;
	public static final int FUEL_LEVEL = KEY.SAE_FLI;
	public static final int DISTANCE = KEY.SAE_DIST;
	public static final int BAROMETRIC_PRESSURE = KEY.SAE_BARO;
	public static final int CONTROL_MODULE_VOLTAGE = KEY.SAE_CMV;
	/**
	 * Same slot as CONTROL_MODULE_VOLTAGE.
	 */
	public static final int MODULE_VOLTAGE = KEY.SAE_CMV;
	public static final int ABS_LOAD = KEY.SAE_LOAD_ABS;
	/**
	 * Same slot as ABS_LOAD, not ENGINE_LOAD, which uses the percentage key.
	 */
	public static final int ENGINE_LOAD_ALTERNATE = KEY.SAE_LOAD_ABS;
	public static final int COMMANDED_EQUIV_RATIO = KEY.SAE_CER;
	/**
	 * Same slot as COMMANDED_EQUIV_RATIO; EQUIVALENCE_RATIO further down is a different key.
	 */
	public static final int EQUIVALENCE_RATIO_COMMANDED = KEY.SAE_CER;
	public static final int RELATIVE_THROTTLE_POS = KEY.SAE_TP_REL;
	public static final int AMBIENT_AIR_TEMP = KEY.SAE_AAT;
	public static final int ACCEL_PEDAL_POS = KEY.SAE_ACCEL_D;
	public static final int FUEL_TYPE = KEY.SAE_FUEL_TYPE;
	public static final int ENGINE_OIL_TEMP = KEY.SAE_EOT;
	public static final int VIN = KEY.SAE_VIN;
	public static final int REQ_DTC = KEY.SAE_DTC;
	/**
	 * Same slot as REQ_DTC, while PENDING_DTC and PERMANENT_DTC each have their own.
	 */
	public static final int MIL_DTC = KEY.SAE_DTC;
	public static final int PENDING_DTC = KEY.SAE_PENDING_DTC;
	public static final int PERMANENT_DTC = KEY.SAE_PERMANENT_DTC;

	/**
	 * The calculators' short names, read from their formulas: SPEED is the engine speed, IMAP the
	 * manifold pressure (Integer), AAT the engine load (>= 0, a multiplier), TORQUE the distance of
	 * the sample (km / litres gives the economy).
	 */
	public static final int SPEED = KEY.SAE_RPM;
	/**
	 * IMAP, IAT and AAT share slots with INTAKE_MAP, INTAKE_TEMP and ENGINE_LOAD, and TORQUE with
	 * DISTANCE_DELTA, so a calculator and the scanner see one value under two names.
	 */
	public static final int IMAP = KEY.SAE_MAP;
	public static final int IAT = KEY.SAE_IAT;
	public static final int AAT = KEY.SAE_LOAD_PCT;
	public static final int TORQUE = KEY.CALC_DIST_DELTA;

	// DEV: ScanThread stores ATRV under BATTERY_VOLTAGE
	public static final int ALTERNATE_VOLTAGE = KEY.DEV_ATRV;

	// CALC
	public static final int DATA_COUNT = KEY.CALC_DATA_COUNT;
	public static final int TIME_MS = KEY.CALC_TIMESTAMP;
	/**
	 * TIME_MS and TIMESTAMP_MILLIS are one slot, as are TIME_NS and TIMESTAMP_NANOS; each _OLD
	 * name is a separate slot.
	 */
	public static final int TIMESTAMP_MILLIS = KEY.CALC_TIMESTAMP;
	public static final int TIME_MS_OLD = KEY.CALC_PREV_TIMESTAMP;
	public static final int TIME_NS = KEY.CALC_TIME;
	public static final int TIMESTAMP_NANOS = KEY.CALC_TIME;
	public static final int TIME_NS_OLD = KEY.CALC_PREV_TIME;
	public static final int TIME_DELTA_S = KEY.CALC_TIME_DELTA;
	/**
	 * Same slot as TORQUE above.
	 */
	public static final int DISTANCE_DELTA = KEY.CALC_DIST_DELTA;
	public static final int MOVING_TIME = KEY.CALC_ON_DRIVING_TIME;
	public static final int IS_MOVING = KEY.CALC_ON_DRIVING;
	public static final int ENGINE_STATE = KEY.CALC_VES;
	/**
	 * Same slot as ENGINE_STATE.
	 */
	public static final int ENGINE_STATUS = KEY.CALC_VES;
	/**
	 * The calculated auxiliary battery slot, separate from ALTERNATE_VOLTAGE's device slot.
	 */
	public static final int BATTERY_VOLTAGE = KEY.CALC_AUX_BAT;
	/**
	 * The actual ratio, separate from the commanded ratio under SAE_CER.
	 */
	public static final int EQUIVALENCE_RATIO = KEY.CALC_LAMBDA_ACTUAL;
	/**
	 * In the flow-rate, fuel-per-hour, fuel-per-km and economy groups, the B-suffixed name takes
	 * the unsuffixed KEY, while MAF, IMAP and IMAX take KEY's _A, _B and _C. So FRATE_IMAP is
	 * CALC_MAF_B, not FRATE_MAFB.
	 */
	public static final int FRATE_MAFB = KEY.CALC_MAF;
	public static final int FRATE_MAF = KEY.CALC_MAF_A;
	public static final int FRATE_IMAP = KEY.CALC_MAF_B;
	public static final int FRATE_IMAX = KEY.CALC_MAF_C;
	public static final int FUEL_GPH_B = KEY.CALC_FUEL_FLOW;
	/**
	 * Same slot as FUEL_GPH_B.
	 */
	public static final int INSTANT_FUEL_CONSUMPTION = KEY.CALC_FUEL_FLOW;
	public static final int FUEL_GPH_MAF = KEY.CALC_FUEL_FLOW_A;
	public static final int FUEL_GPH_IMAP = KEY.CALC_FUEL_FLOW_B;
	public static final int FUEL_GPH_IMAX = KEY.CALC_FUEL_FLOW_C;
	public static final int FUEL_GPK_B = KEY.CALC_FUEL_CONSUMPTION;
	public static final int FUEL_GPK_MAF = KEY.CALC_FUEL_CONSUMPTION_A;
	/**
	 * FUEL_GPK_MAF, FUEL_SOURCE_1 and EMISSION_SOURCE_1 are one slot, and the _2 and _3 names
	 * likewise share the IMAP and IMAX slots; source n pairs with KEY suffix A, B or C.
	 */
	public static final int FUEL_SOURCE_1 = KEY.CALC_FUEL_CONSUMPTION_A;
	public static final int EMISSION_SOURCE_1 = KEY.CALC_FUEL_CONSUMPTION_A;
	public static final int FUEL_GPK_IMAP = KEY.CALC_FUEL_CONSUMPTION_B;
	public static final int FUEL_SOURCE_2 = KEY.CALC_FUEL_CONSUMPTION_B;
	public static final int EMISSION_SOURCE_2 = KEY.CALC_FUEL_CONSUMPTION_B;
	public static final int FUEL_GPK_IMAX = KEY.CALC_FUEL_CONSUMPTION_C;
	public static final int FUEL_SOURCE_3 = KEY.CALC_FUEL_CONSUMPTION_C;
	public static final int EMISSION_SOURCE_3 = KEY.CALC_FUEL_CONSUMPTION_C;
	public static final int ECO_CORE_B = KEY.CALC_FUEL_ECONOMY;
	public static final int ECO_CORE_MAF = KEY.CALC_FUEL_ECONOMY_A;
	public static final int ECO_CORE_IMAP = KEY.CALC_FUEL_ECONOMY_B;
	public static final int ECO_CORE_IMAX = KEY.CALC_FUEL_ECONOMY_C;
	/**
	 * The FUEL_LP100 names are the CALC_CO2 slots, with the same B, MAF, IMAP, IMAX to unsuffixed,
	 * _A, _B, _C mapping as above.
	 */
	public static final int FUEL_LP100_B = KEY.CALC_CO2;
	public static final int FUEL_LP100_MAF = KEY.CALC_CO2_A;
	public static final int FUEL_LP100_IMAP = KEY.CALC_CO2_B;
	public static final int FUEL_LP100_IMAX = KEY.CALC_CO2_C;
	public static final int IS_FUEL_CUT = KEY.CALC_FUEL_CUT;
	/**
	 * Each hard-driving event has a flag and a _CONTINUED flag, and some also have a start time,
	 * all in separate slots.
	 */
	public static final int IS_HARD_ACCELERATION = KEY.CALC_HARSH_ACCEL;
	public static final int IS_HARD_ACCELERATION_CONTINUED = KEY.CALC_HARSH_ACCEL_CONTINUE;
	public static final int HARD_ACCELERATION_START_TIME = KEY.CALC_HARSH_ACCEL_TIME;
	public static final int IS_HARD_DECELERATION = KEY.CALC_HARSH_BRAKE;
	public static final int IS_HARD_DECELERATION_CONTINUED = KEY.CALC_HARSH_BRAKE_CONTINUE;
	public static final int HARD_DECELERATION_START_TIME = KEY.CALC_HARSH_BRAKE_TIME;
	/**
	 * The acceleration _STOP pair maps to the HARSH_START keys and the deceleration _STOP pair to
	 * HARSH_STOP; neither has a start-time slot.
	 */
	public static final int IS_HARD_ACCELERATION_STOP = KEY.CALC_HARSH_START;
	public static final int IS_HARD_ACCELERATION_STOP_CONTINUED = KEY.CALC_HARSH_START_CONTINUE;
	public static final int IS_HARD_DECELERATION_STOP = KEY.CALC_HARSH_STOP;
	public static final int IS_HARD_DECELERATION_STOP_CONTINUED = KEY.CALC_HARSH_STOP_CONTINUE;
	public static final int IS_RPM_SURGE = KEY.CALC_HARSH_RPM;
	public static final int IS_RPM_SURGE_CONTINUED = KEY.CALC_HARSH_RPM_CONTINUE;
	public static final int HAS_MOVED = KEY.CALC_WARM_UP;
	public static final int IS_IDLING = KEY.CALC_IDLING;
	public static final int IS_IDLING_CONTINUED = KEY.CALC_IDLING_CONTINUE;
	public static final int IDLING_START_TIME = KEY.CALC_IDLING_TIME;
	public static final int IS_LONG_IDLING = KEY.CALC_LONG_TERM_IDLING;
	public static final int IS_LONG_IDLING_CONTINUED = KEY.CALC_LONG_TERM_IDLING_CONTINUE;
	public static final int IS_ECONOMY_SPEED = KEY.CALC_ECO_SPEED;
	public static final int IS_STEADY_DRIVING = KEY.CALC_STEADY_SPEED;
	public static final int IS_SPEEDING = KEY.CALC_OVERSPEED;
	public static final int IS_SPEEDING_CONTINUED = KEY.CALC_OVERSPEED_CONTINUE;
	public static final int SPEEDING_START_TIME = KEY.CALC_OVERSPEED_TIME;
	public static final int IS_LONG_SPEEDING = KEY.CALC_LONG_TERM_OVERSPEED;
	public static final int IS_LONG_SPEEDING_CONTINUED = KEY.CALC_LONG_TERM_OVERSPEED_CONTINUE;
	public static final int IS_ECONOMY_RPM = KEY.CALC_HIGH_RPM;
	public static final int IS_MIL_ON_EVENT = KEY.CALC_MIL;
	public static final int IS_MIL_ON_EVENT_CONTINUED = KEY.CALC_MIL_CONTINUE;
	/**
	 * CALC_DIFF slots, separate from TIME_DELTA_S and from the previous-value _OLD slots.
	 */
	public static final int TIME_MS_DELTA = KEY.CALC_DIFF_TIME;
	public static final int VEHICLE_SPEED_DELTA = KEY.CALC_DIFF_VSS;
	/**
	 * The four IDLE_LOAD names all use the GEAR_SHIFT_N keys, and TRIP_IDLE_LOAD_HIGH_COUNT uses
	 * the matching trip count.
	 */
	public static final int IS_IDLE_LOAD_HIGH = KEY.CALC_GEAR_SHIFT_N;
	public static final int IDLE_LOAD_START_TIME = KEY.CALC_GEAR_SHIFT_N_TIME;
	public static final int IDLE_LOAD_REFERENCE = KEY.CALC_GEAR_SHIFT_N_LOAD;
	public static final int IS_IDLE_LOAD_HIGH_CONTINUED = KEY.CALC_GEAR_SHIFT_N_CONTINUE;

	// WARN
	public static final int IS_CHARGING_VOLTAGE_ABNORMAL = KEY.WARN_OVER_AUX_BAT;
	public static final int IS_LOW_VOLTAGE = KEY.WARN_UNDER_AUX_BAT;
	public static final int IS_OVERHEATED = KEY.WARN_OVERHEAT;
	public static final int HAS_DTC = KEY.WARN_DTC;

	/**
	 * The DTC list (stored:pending:permanent, a String) has no KEY of its own: it takes the value after
	 * WARN_END.
	 */
	public static final int DTC_LIST = KEY.WARN_END + 1;

	// TRIP
	public static final int TRIP_START_TIME = KEY.TRIP_START_TIME;
	public static final int TRIP_END_TIME = KEY.TRIP_END_TIME;
	/**
	 * Maps to TRIP_DURATION, a separate slot from TRIP_DRIVING_TIME.
	 */
	public static final int TRIP_ELAPSED_TIME = KEY.TRIP_DURATION;
	public static final int TRIP_DRIVING_TIME = KEY.TRIP_DRIVING_TIME;
	public static final int TRIP_DISTANCE = KEY.TRIP_DRIVING_DIST;
	public static final int TRIP_WAIT_TIME = KEY.TRIP_WARM_UP_TIME;
	public static final int TRIP_IDLING_TIME = KEY.TRIP_IDLING_TIME;
	/**
	 * The fifteen speed ranges map in order to zones 1 to 15: range n covers (n-1)*10 to n*10, so
	 * 50_60 is zone 6 and over 140 is zone 15.
	 */
	public static final int TRIP_SPEED_RANGE_0_10 = KEY.TRIP_SPEED_ZONE1_TIME;
	public static final int TRIP_SPEED_RANGE_10_20 = KEY.TRIP_SPEED_ZONE2_TIME;
	public static final int TRIP_SPEED_RANGE_20_30 = KEY.TRIP_SPEED_ZONE3_TIME;
	public static final int TRIP_SPEED_RANGE_30_40 = KEY.TRIP_SPEED_ZONE4_TIME;
	public static final int TRIP_SPEED_RANGE_40_50 = KEY.TRIP_SPEED_ZONE5_TIME;
	public static final int TRIP_SPEED_RANGE_50_60 = KEY.TRIP_SPEED_ZONE6_TIME;
	public static final int TRIP_SPEED_RANGE_60_70 = KEY.TRIP_SPEED_ZONE7_TIME;
	public static final int TRIP_SPEED_RANGE_70_80 = KEY.TRIP_SPEED_ZONE8_TIME;
	public static final int TRIP_SPEED_RANGE_80_90 = KEY.TRIP_SPEED_ZONE9_TIME;
	public static final int TRIP_SPEED_RANGE_90_100 = KEY.TRIP_SPEED_ZONE10_TIME;
	public static final int TRIP_SPEED_RANGE_100_110 = KEY.TRIP_SPEED_ZONE11_TIME;
	public static final int TRIP_SPEED_RANGE_110_120 = KEY.TRIP_SPEED_ZONE12_TIME;
	public static final int TRIP_SPEED_RANGE_120_130 = KEY.TRIP_SPEED_ZONE13_TIME;
	public static final int TRIP_SPEED_RANGE_130_140 = KEY.TRIP_SPEED_ZONE14_TIME;
	public static final int TRIP_SPEED_RANGE_OVER_140 = KEY.TRIP_SPEED_ZONE15_TIME;
	public static final int TRIP_ECONOMY_SPEED_TIME = KEY.TRIP_ECO_SPEED_TIME;
	public static final int TRIP_STEADY_DRIVING_TIME = KEY.TRIP_STEADY_SPEED_TIME;
	public static final int TRIP_SPEEDING_TIME = KEY.TRIP_OVERSPEED_TIME;
	public static final int TRIP_ECONOMY_RPM_TIME = KEY.TRIP_HIGH_RPM_TIME;
	public static final int TRIP_FUEL_CUT_TIME = KEY.TRIP_FUEL_CUT_TIME;
	public static final int TRIP_MAX_SPEED = KEY.TRIP_MAX_VSS;
	/**
	 * The two average-speed names use separate keys, AVG_VSS_NI and AVG_VSS_WI.
	 */
	public static final int TRIP_MOVING_AVERAGE_SPEED = KEY.TRIP_AVG_VSS_NI;
	public static final int TRIP_AVERAGE_SPEED = KEY.TRIP_AVG_VSS_WI;
	public static final int TRIP_MAX_RPM = KEY.TRIP_MAX_RPM;
	public static final int TRIP_AVERAGE_RPM = KEY.TRIP_AVG_RPM;
	public static final int TRIP_LONG_IDLING_COUNT = KEY.TRIP_LONG_TERM_IDLING_COUNT;
	public static final int TRIP_SPEEDING_COUNT = KEY.TRIP_OVERSPEED_COUNT;
	public static final int TRIP_LONG_SPEEDING_COUNT = KEY.TRIP_LONG_TERM_OVERSPEED_COUNT;
	public static final int TRIP_HARD_ACCELERATION_COUNT = KEY.TRIP_HARSH_ACCEL_COUNT;
	public static final int TRIP_HARD_ACCELERATION_STOP_COUNT = KEY.TRIP_HARSH_START_COUNT;
	public static final int TRIP_HARD_DECELERATION_COUNT = KEY.TRIP_HARSH_BRAKE_COUNT;
	public static final int TRIP_HARD_DECELERATION_STOP_COUNT = KEY.TRIP_HARSH_STOP_COUNT;
	public static final int TRIP_RPM_SURGE_COUNT = KEY.TRIP_HARSH_RPM_COUNT;
	public static final int TRIP_FUEL_USED = KEY.TRIP_FUEL_CONSUMPTION;
	public static final int TRIP_FUEL_USED_1 = KEY.TRIP_FUEL_CONSUMPTION_A;
	/**
	 * The ECO_CORE_AXISY suffixes run one behind: ECO_CORE_AXISY shares _A with TRIP_FUEL_USED_1,
	 * AXISY_1 shares _B with _2, and AXISY_2 shares _C with _3.
	 */
	public static final int ECO_CORE_AXISY = KEY.TRIP_FUEL_CONSUMPTION_A;
	public static final int TRIP_FUEL_USED_2 = KEY.TRIP_FUEL_CONSUMPTION_B;
	public static final int ECO_CORE_AXISY_1 = KEY.TRIP_FUEL_CONSUMPTION_B;
	public static final int TRIP_FUEL_USED_3 = KEY.TRIP_FUEL_CONSUMPTION_C;
	public static final int ECO_CORE_AXISY_2 = KEY.TRIP_FUEL_CONSUMPTION_C;
	public static final int TRIP_PEAK_FUEL = KEY.TRIP_FUEL_ECONOMY;
	public static final int TRIP_PEAK_FUEL_1 = KEY.TRIP_FUEL_ECONOMY_A;
	/**
	 * FUEL_L100_MAF, _IMAP and _IMAX share the A to C economy slots with TRIP_PEAK_FUEL_1 to 3.
	 */
	public static final int FUEL_L100_MAF = KEY.TRIP_FUEL_ECONOMY_A;
	public static final int TRIP_PEAK_FUEL_2 = KEY.TRIP_FUEL_ECONOMY_B;
	public static final int FUEL_L100_IMAP = KEY.TRIP_FUEL_ECONOMY_B;
	public static final int TRIP_PEAK_FUEL_3 = KEY.TRIP_FUEL_ECONOMY_C;
	public static final int FUEL_L100_IMAX = KEY.TRIP_FUEL_ECONOMY_C;
	public static final int TRIP_EMISSION = KEY.TRIP_CO2;
	public static final int TRIP_EMISSION_1 = KEY.TRIP_CO2_A;
	/**
	 * FUEL_GP100_MAF, _IMAP and _IMAX share the A to C trip CO2 slots with TRIP_EMISSION_1 to 3.
	 */
	public static final int FUEL_GP100_MAF = KEY.TRIP_CO2_A;
	public static final int TRIP_EMISSION_2 = KEY.TRIP_CO2_B;
	public static final int FUEL_GP100_IMAP = KEY.TRIP_CO2_B;
	public static final int TRIP_EMISSION_3 = KEY.TRIP_CO2_C;
	public static final int FUEL_GP100_IMAX = KEY.TRIP_CO2_C;
	public static final int TRIP_EMISSION_PER_KM = KEY.TRIP_CO2_RATE;
	/**
	 * The per-km rate has one slot per source, A to C, and no numbered TRIP_EMISSION_PER_KM
	 * aliases.
	 */
	public static final int CO2_RATE_MAF = KEY.TRIP_CO2_RATE_A;
	public static final int CO2_RATE_IMAP = KEY.TRIP_CO2_RATE_B;
	public static final int CO2_RATE_IMAX = KEY.TRIP_CO2_RATE_C;
	public static final int TRIP_IDLE_LOAD_HIGH_COUNT = KEY.TRIP_GEAR_SHIFT_N_COUNT;
	/**
	 * The RPM sample count uses the general TRIP_DATA_COUNT slot, so anything else written under
	 * that key shares it.
	 */
	public static final int TRIP_RPM_SAMPLE_COUNT = KEY.TRIP_DATA_COUNT;
	public static final int TRIP_RPM_SUM = KEY.TRIP_RPM_SUM;
}
