/*
 * Assigns every data key in the OBD-II library a distinct int id, grouped into numbered blocks:
 * general keys from 0, SAE readings from 100, developer keys from 200, calculated values from 300,
 * warnings from 400, trip totals from 500, location fields from 600, and user data from 10000. A
 * single private counter hands out the ids. Each block resets the counter to its base with a
 * chained assignment, and each later key then pre-increments it. Static fields initialize in
 * source order, so a key's value depends on where it sits in its block.
 */
package com.torvivio.lib.obd2.defs;

/**
 * None of these fields is a compile-time constant, because each initializer reads the non-final
 * counter. So the keys cannot serve as switch case labels. Reading any of them from another class
 * triggers initialization of this one, which assigns all of them.
 */
public class KEY {

	

	/**
	 * Holds the id of the key most recently declared. A `++nextId` initializer yields the next id,
	 * while a plain `nextId` repeats the current one. That is why each block's first key shares
	 * its `_FIRST` value, and why a new key written without `++` would duplicate its predecessor's
	 * id. After initialization the counter holds 10000.
	 */
	private static int nextId = 0;
	

	// general
	public static final int DATA_ID = nextId;
	/**
	 * DATA_ID took the counter's starting value 0, and this pre-increment gives 1.
	 */
	public static final int DATA_DUPL = ++nextId;

	/**
	 * CAR_ID is 2. Ids 3 through 99 stay unused because the next block jumps the counter to 100.
	 */
	public static final int CAR_ID = ++nextId;

	// SAE
	
		public static final int SAE_FIRST = nextId = 100;
	
			// mode 01 supported pid
			public static final int SUPPORT_PID_00 = nextId;
			/**
			 * The chained assignment above sets the counter and SAE_FIRST to 100, and
			 * SUPPORT_PID_00 reuses 100. This key is therefore 101, and SUPPORT_PID_40 below is
			 * 102.
			 */
			public static final int SUPPORT_PID_20 = ++nextId;
			public static final int SUPPORT_PID_40 = ++nextId;
		
			// mode 01 supported data
			public static final int SAE_MIL = ++nextId;
			/**
			 * Continuing from SAE_MIL at 103, this is 104. Each following line adds exactly one,
			 * so SAE_RUNTIME ends at 128.
			 */
			public static final int SAE_DTC_CNT = ++nextId;
			public static final int SAE_IGN = ++nextId;
			public static final int SAE_FSS_1 = ++nextId;
			public static final int SAE_FSS_2 = ++nextId;
			public static final int SAE_LOAD_PCT = ++nextId;
			public static final int SAE_ECT = ++nextId;
			public static final int SAE_SFT_B1 = ++nextId;
			public static final int SAE_LFT_B1 = ++nextId;
			public static final int SAE_FP = ++nextId;
			public static final int SAE_MAP = ++nextId;
			public static final int SAE_RPM = ++nextId;
			public static final int SAE_PREV_RPM = ++nextId;
			public static final int SAE_VSS = ++nextId;
			public static final int SAE_PREV_VSS = ++nextId;
			public static final int SAE_TA = ++nextId;
			public static final int SAE_IAT = ++nextId;
			public static final int SAE_MAF = ++nextId;
			public static final int SAE_TP = ++nextId;
			public static final int SAE_O2S_PRESENT = ++nextId;
			public static final int SAE_O2S1_V_B1 = ++nextId;
			public static final int SAE_O2S2_V_B1 = ++nextId;
			public static final int SAE_O2S1_FT_B1 = ++nextId;
			public static final int SAE_O2S2_FT_B1 = ++nextId;
			public static final int SAE_OBD_STD = ++nextId;
			public static final int SAE_RUNTIME = ++nextId;
			
			/**
			 * Blank lines leave no gap in the numbering, so this key is 129, directly after
			 * SAE_RUNTIME. The run continues through SAE_ACCEL_D at 141.
			 */
			public static final int SAE_DIST_MIL = ++nextId;
			public static final int SAE_FRP_D = ++nextId;
			public static final int SAE_O2S1_WR_LAMBDA_ER = ++nextId;
			public static final int SAE_O2S1_WR_LAMBDA_V = ++nextId;
			public static final int SAE_FLI = ++nextId;
			public static final int SAE_DIST = ++nextId;
			public static final int SAE_BARO = ++nextId;
			public static final int SAE_CMV = ++nextId;
			public static final int SAE_LOAD_ABS = ++nextId;
			public static final int SAE_CER = ++nextId;
			public static final int SAE_TP_REL = ++nextId;
			public static final int SAE_AAT = ++nextId;
			public static final int SAE_ACCEL_D = ++nextId;
			
			/**
			 * SAE_FUEL_TYPE is 142 and SAE_EOT is 143. SAE_VIN then takes 144.
			 */
			public static final int SAE_FUEL_TYPE = ++nextId;
			public static final int SAE_EOT = ++nextId;

			// vehicle information
			public static final int SAE_VIN = ++nextId;

			// DTC
			public static final int SAE_DTC = ++nextId;
			/**
			 * The three DTC keys occupy 145, 146 and 147. Inserting any SAE key above shifts these
			 * and SAE_LAST by one.
			 */
			public static final int SAE_PENDING_DTC = ++nextId;
			public static final int SAE_PERMANENT_DTC = ++nextId;
			/**
			 * Uses the counter without incrementing, so SAE_LAST equals the final SAE key, 147,
			 * not one past it. A range test over the block is therefore `SAE_FIRST <= k && k <=
			 * SAE_LAST`.
			 */
			public static final int SAE_LAST = nextId;
	
		
	// DEVELOPER
		public static final int DEV_FIRST = nextId = 200;
		/**
		 * DEV_FIRST, DEV_ATRV and DEV_END are all 200, because neither line increments the
		 * counter. A second developer key must use `++nextId` to get 201.
		 */
		public static final int DEV_ATRV = nextId;
		/**
		 * Unlike the `_LAST` markers of the other blocks, this marker is named `_END`. It still
		 * equals the block's final key, which here is the only key.
		 */
		public static final int DEV_END = nextId;
		
			

		
	// CALCULATION
		public static final int CALC_FIRST = nextId = 300;
			/**
			 * The counter is reset to 300, so CALC_DATA_COUNT shares that value with CALC_FIRST.
			 * CALC_TIMESTAMP becomes 301.
			 */
			public static final int CALC_DATA_COUNT = nextId;
			public static final int CALC_TIMESTAMP = ++nextId;
			public static final int CALC_PREV_TIMESTAMP = ++nextId;
			public static final int CALC_TIME = ++nextId;
			public static final int CALC_PREV_TIME = ++nextId;
			public static final int CALC_TIME_DELTA = ++nextId;
			public static final int CALC_DIST_DELTA = ++nextId;
			public static final int CALC_ON_DRIVING_TIME = ++nextId;
			public static final int CALC_ON_DRIVING = ++nextId;
			public static final int CALC_RPM_SUM = ++nextId;

			public static final int CALC_VES = ++nextId;
			public static final int CALC_AUX_BAT = ++nextId;

			public static final int CALC_LAMBDA_ACTUAL = ++nextId;
			public static final int CALC_FUEL_TYPE = ++nextId;
			
			/**
			 * CALC_MAF and its three lettered variants take the consecutive ids 314 to 317. The
			 * fuel flow, consumption, economy and CO2 groups below follow the same base-plus-three
			 * pattern.
			 */
			public static final int CALC_MAF = ++nextId;
			public static final int CALC_MAF_A = ++nextId;
			public static final int CALC_MAF_B = ++nextId;
			public static final int CALC_MAF_C = ++nextId;
			
			public static final int CALC_FUEL_FLOW = ++nextId;
			public static final int CALC_FUEL_FLOW_A = ++nextId;
			public static final int CALC_FUEL_FLOW_B = ++nextId;
			public static final int CALC_FUEL_FLOW_C = ++nextId;

			public static final int CALC_FUEL_CONSUMPTION = ++nextId;
			public static final int CALC_FUEL_CONSUMPTION_A = ++nextId;
			public static final int CALC_FUEL_CONSUMPTION_B = ++nextId;
			public static final int CALC_FUEL_CONSUMPTION_C = ++nextId;

			public static final int CALC_FUEL_ECONOMY = ++nextId;
			public static final int CALC_FUEL_ECONOMY_A = ++nextId;
			public static final int CALC_FUEL_ECONOMY_B = ++nextId;
			public static final int CALC_FUEL_ECONOMY_C = ++nextId;
			/**
			 * CALC_FUEL_CUT is 330, immediately after CALC_FUEL_ECONOMY_C at 329. CALC_CO2
			 * therefore starts at 331.
			 */
			public static final int CALC_FUEL_CUT = ++nextId;

			public static final int CALC_CO2 = ++nextId;
			public static final int CALC_CO2_A = ++nextId;
			public static final int CALC_CO2_B = ++nextId;
			public static final int CALC_CO2_C = ++nextId;

			public static final int CALC_HARSH_ACCEL = ++nextId;
			public static final int CALC_HARSH_ACCEL_CONTINUE = ++nextId;
			public static final int CALC_HARSH_ACCEL_TIME = ++nextId;
			
			public static final int CALC_HARSH_BRAKE = ++nextId;
			public static final int CALC_HARSH_BRAKE_CONTINUE = ++nextId;
			public static final int CALC_HARSH_BRAKE_TIME = ++nextId;

			public static final int CALC_HARSH_START = ++nextId;
			public static final int CALC_HARSH_START_CONTINUE = ++nextId;
			
			public static final int CALC_HARSH_STOP = ++nextId;
			public static final int CALC_HARSH_STOP_CONTINUE = ++nextId;

			public static final int CALC_HARSH_RPM = ++nextId;
			public static final int CALC_HARSH_RPM_CONTINUE = ++nextId;

			public static final int CALC_HARSH_LEFT_TURN = ++nextId;
			public static final int CALC_HARSH_LEFT_TURN_CONTINUE = ++nextId;
			public static final int CALC_HARSH_RIGHT_TURN = ++nextId;
			public static final int CALC_HARSH_RIGHT_TURN_CONTINUE = ++nextId;
			public static final int CALC_HARSH_U_TURN = ++nextId;
			public static final int CALC_HARSH_U_TURN_CONTINUE = ++nextId;

			public static final int CALC_WARM_UP = ++nextId;
			public static final int CALC_IDLING = ++nextId;
			public static final int CALC_IDLING_CONTINUE = ++nextId;
			public static final int CALC_IDLING_TIME = ++nextId;
			
			public static final int CALC_LONG_TERM_IDLING = ++nextId;
			public static final int CALC_LONG_TERM_IDLING_CONTINUE = ++nextId;

			public static final int CALC_ECO_SPEED = ++nextId;
			public static final int CALC_STEADY_SPEED = ++nextId;
			public static final int CALC_OVERSPEED = ++nextId;
			public static final int CALC_OVERSPEED_CONTINUE = ++nextId;
			public static final int CALC_OVERSPEED_TIME = ++nextId;
			
			public static final int CALC_LONG_TERM_OVERSPEED = ++nextId;
			public static final int CALC_LONG_TERM_OVERSPEED_CONTINUE = ++nextId;

			public static final int CALC_HIGH_RPM = ++nextId;
			
			public static final int CALC_MIL = ++nextId;
			public static final int CALC_MIL_CONTINUE = ++nextId;
			
			public static final int CALC_DIFF_TIME = ++nextId;
			public static final int CALC_DIFF_VSS = ++nextId;
			public static final int CALC_GEAR_SHIFT_N = ++nextId;
			public static final int CALC_GEAR_SHIFT_N_TIME = ++nextId;
			public static final int CALC_GEAR_SHIFT_N_LOAD = ++nextId;
			public static final int CALC_GEAR_SHIFT_N_CONTINUE = ++nextId;
			
			/**
			 * CALC_LAST is 374, which leaves ids 375 to 399 free. Past 25 more calculation keys,
			 * the values would run into the warning block's 400. Nothing in this class checks for
			 * that overlap.
			 */
			public static final int CALC_LAST = nextId;
			

	// WARNING
		public static final int WARN_FIRST = nextId = 400;
			/**
			 * WARN_OVER_AUX_BAT shares 400 with WARN_FIRST. The six warning keys run from 400 to
			 * 405.
			 */
			public static final int WARN_OVER_AUX_BAT = nextId;
			public static final int WARN_UNDER_AUX_BAT = ++nextId;
			public static final int WARN_OVERHEAT = ++nextId;
			public static final int WARN_LOW_FUEL = ++nextId;
			public static final int WARN_MIL_ON = ++nextId;
			public static final int WARN_DTC = ++nextId;
			/**
			 * WARN_END repeats the last warning id, 405, so the block's bounds are inclusive.
			 */
			public static final int WARN_END = nextId;


	// TRIP
		public static final int TRIP_FIRST = nextId = 500;
			/**
			 * TRIP_START_TIME equals TRIP_FIRST, 500. TRIP_DURATION is 502.
			 */
			public static final int TRIP_START_TIME = nextId;
			public static final int TRIP_END_TIME = ++nextId;
			public static final int TRIP_DURATION = ++nextId;
			
			public static final int TRIP_DRIVING_TIME = ++nextId;
			public static final int TRIP_DRIVING_DIST = ++nextId;
			public static final int TRIP_WARM_UP_TIME = ++nextId;
			public static final int TRIP_IDLING_TIME = ++nextId;
			
			/**
			 * The fifteen speed-zone keys run consecutively from 507 (zone 1) to 521 (zone 15), so
			 * zone n is `TRIP_SPEED_ZONE1_TIME + n - 1`.
			 */
			public static final int TRIP_SPEED_ZONE1_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE2_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE3_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE4_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE5_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE6_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE7_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE8_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE9_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE10_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE11_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE12_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE13_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE14_TIME = ++nextId;
			public static final int TRIP_SPEED_ZONE15_TIME = ++nextId;
			
			public static final int TRIP_ECO_SPEED_TIME = ++nextId;
			public static final int TRIP_STEADY_SPEED_TIME = ++nextId;
			public static final int TRIP_OVERSPEED_TIME = ++nextId;
	
			public static final int TRIP_HIGH_RPM_TIME = ++nextId;
			
			public static final int TRIP_FUEL_CUT_TIME = ++nextId;

			public static final int TRIP_MAX_VSS = ++nextId;
			public static final int TRIP_AVG_VSS_NI = ++nextId;
			public static final int TRIP_AVG_VSS_WI = ++nextId;

			public static final int TRIP_MAX_RPM = ++nextId;
			public static final int TRIP_AVG_RPM = ++nextId;

			public static final int TRIP_LONG_TERM_IDLING_COUNT = ++nextId;
			public static final int TRIP_OVERSPEED_COUNT = ++nextId;
			public static final int TRIP_LONG_TERM_OVERSPEED_COUNT = ++nextId;

			public static final int TRIP_HARSH_ACCEL_COUNT = ++nextId;
			public static final int TRIP_HARSH_BRAKE_COUNT = ++nextId;
			public static final int TRIP_HARSH_START_COUNT = ++nextId;
			public static final int TRIP_HARSH_STOP_COUNT = ++nextId;
			public static final int TRIP_HARSH_RPM_COUNT = ++nextId;
			public static final int TRIP_HARSH_LEFT_TURN_COUNT = ++nextId;
			public static final int TRIP_HARSH_RIGHT_TURN_COUNT = ++nextId;
			public static final int TRIP_HARSH_U_TURN_COUNT = ++nextId;
			
			/**
			 * TRIP_FUEL_CONSUMPTION is 543, with variants A to C at 544 to 546. The economy, CO2
			 * and CO2-rate groups follow, ending at 558.
			 */
			public static final int TRIP_FUEL_CONSUMPTION = ++nextId;
			public static final int TRIP_FUEL_CONSUMPTION_A = ++nextId;
			public static final int TRIP_FUEL_CONSUMPTION_B = ++nextId;
			public static final int TRIP_FUEL_CONSUMPTION_C = ++nextId;
			
			public static final int TRIP_FUEL_ECONOMY = ++nextId;
			public static final int TRIP_FUEL_ECONOMY_A = ++nextId;
			public static final int TRIP_FUEL_ECONOMY_B = ++nextId;
			public static final int TRIP_FUEL_ECONOMY_C = ++nextId;

			public static final int TRIP_CO2 = ++nextId;
			public static final int TRIP_CO2_A = ++nextId;
			public static final int TRIP_CO2_B = ++nextId;
			public static final int TRIP_CO2_C = ++nextId;

			public static final int TRIP_CO2_RATE = ++nextId;
			public static final int TRIP_CO2_RATE_A = ++nextId;
			public static final int TRIP_CO2_RATE_B = ++nextId;
			public static final int TRIP_CO2_RATE_C = ++nextId;
			
			public static final int TRIP_GEAR_SHIFT_N_COUNT = ++nextId;

			public static final int TRIP_DATA_COUNT = ++nextId;
			public static final int TRIP_RPM_SUM = ++nextId;
			/**
			 * TRIP_LAST is 561, just after TRIP_RPM_SUM. Ids 562 to 599 remain before the location
			 * block begins at 600.
			 */
			public static final int TRIP_LAST = nextId;


	// LOCATION
		public static final int LOC_FIRST = nextId = 600;
			/**
			 * LOC_TIME shares 600 with LOC_FIRST. The seven location keys run up to LOC_ACCURACY
			 * at 606.
			 */
			public static final int LOC_TIME = nextId;
			public static final int LOC_LATITUDE = ++nextId;
			public static final int LOC_LONGITUDE = ++nextId;
			public static final int LOC_ALTITUDE = ++nextId;
			public static final int LOC_SPEED = ++nextId;
			
			public static final int LOC_BEARING = ++nextId;
			public static final int LOC_ACCURACY = ++nextId;
			/**
			 * LOC_LAST is 606. USER_FIRST then moves the counter to 10000, leaving every id from
			 * 607 to 9999 outside all blocks.
			 */
			public static final int LOC_LAST = nextId;
			
			
	// user data
			public static final int USER_FIRST = nextId = 10000;

}
