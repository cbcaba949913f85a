/*
 * Turns one OBD sample into driving metrics, event flags and running trip totals, and writes every
 * result back into the same ObdData. That ObdData also keeps the previous-sample values and the
 * running totals between calls, so process must run once per sample, in order. Each call stamps
 * the time and measures the gap from the stored TIME_NS_OLD. Only while the engine status counts
 * as driving does it then run event detection, the FuelCalculator fuel steps and trip
 * accumulation, between the optional CustomProcessor begin and end hooks. Most events use an IS_X
 * flag plus IS_X_CONTINUED, which is false only on an event's first sample, so each trip counter
 * increases once per event.
 */
package com.torvivio.lib.obd2.engine;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.defs.FuelSystemStatus;
import com.torvivio.lib.obd2.defs.FuelType;
import com.torvivio.lib.obd2.defs.VehicleEngineStatus;

/**
 * A static-only holder: all per-trip state lives in the ObdData passed in, apart from the two
 * static fields, which every caller shares.
 */
public final class PostProcessor {
	/**
	 * Passed to FuelCalculator.computeDerived on both the gasoline/LPG path and the diesel path;
	 * because it is public, static and mutable, a change affects every later call for every data
	 * object.
	 */
	public static float correctionFactor = 1.0f;
	/**
	 * An extension hook for drivers. begin runs after DISTANCE_DELTA and BATTERY_VOLTAGE are set
	 * but before event detection, and end runs after every trip total. Both run only on driving
	 * samples.
	 */
	public abstract static class CustomProcessor {
		private int calcMask;
		
		// the mask is not stored
		protected void setCalcMask(int mask) {
		}
		
		/**
		 * A bitwise overlap test: it is true if any bit of mask is also set in calcMask. For
		 * example, calcMask 0b0110 with mask 0b0010 gives true, and with mask 0b1000 gives false.
		 */
		protected boolean isCalcEnabled(int mask) {
			return (calcMask & mask) != 0;
		}
		
		private int tripMask;
		
		// the mask is not stored
		protected void setTripMask(int mask) {
		}
		
		/**
		 * Needs both the enabled flag and an overlapping bit, so setTripEnabled(false) turns off
		 * every trip bit whatever the mask holds.
		 */
		protected boolean isTripEnabled(int mask) {
			return enabled && (tripMask & mask) != 0;
		}

		private boolean enabled;
		
		/**
		 * The same flag that isTripEnabled and isEnabled read.
		 */
		protected void setTripEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		protected boolean isEnabled() {
			return enabled;
		}
		
		/**
		 * Does nothing by default; a subclass overrides only the hook it needs and may read or add
		 * keys in data.
		 */
		public void begin(ObdData data) {}
		
		public void end(ObdData data) {}
	}
	
	/**
	 * When null, neither hook runs; each call site checks it before calling.
	 */
	private static CustomProcessor customProcessor;

	/**
	 * Reads earlier results (flags, start times, sums) back from data, so the key order inside the
	 * driving block matters. For example, the idling totals further down read the IS_IDLING value
	 * set earlier in the same call.
	 */
	public static void process(EngineProfile profile, ObdData data) {
		// data count
		data.put(DataKey.DATA_COUNT, data.getInteger(DataKey.DATA_COUNT, 0) + 1);
		
		// time and time delta
		data.put(DataKey.TIME_MS, System.currentTimeMillis()); // millisecond
		// The monotonic nanoTime clock gives the delta, so changes to the wall clock do not
		// distort it. TIME_MS is still kept for start times and elapsed-time checks.
		long timeNs = System.nanoTime();
		data.put(DataKey.TIME_NS, timeNs);
		// On the first call TIME_NS_OLD is missing and defaults to timeNs, so the delta is 0. A
		// gap of 250,000,000 ns gives 0.25 s.
		float deltaS = (timeNs - data.getLong(DataKey.TIME_NS_OLD, timeNs)) / 1E9f; // sec
		data.put(DataKey.TIME_DELTA_S, deltaS);
		
		// Everything up to the matching closing brace runs only on driving samples. Other samples
		// update only the additional deltas and the *_OLD keys.
		if (VehicleEngineStatus.isOnDriving(data.getInteger(DataKey.ENGINE_STATUS, VehicleEngineStatus.UNKNOWN))) {
			// distance
			float td = data.getFloat(DataKey.TIME_DELTA_S);
			int speed = data.getInteger(DataKey.VEHICLE_SPEED, 0);
			// Trapezoidal distance: the average of the old and new km/h, divided by 3600 to get km
			// per second, times the seconds elapsed. At 60 then 80 km/h over 2 s this gives 70 /
			// 3600 * 2 ≈ 0.0389 km. On a first sample the old speed defaults to the current one.
			float distance = (data.getInteger(DataKey.VEHICLE_SPEED_OLD, speed) + speed) / 2.0f / 3600.0f * td;  // km
			data.put(DataKey.DISTANCE_DELTA, distance);

			// voltage from the first valid source
			float voltage = -1f;
			// MODULE_VOLTAGE takes priority over ALTERNATE_VOLTAGE. The -1 sentinel means that
			// when neither is valid, BATTERY_VOLTAGE keeps its earlier value.
			if (data.isValid(DataKey.MODULE_VOLTAGE)) {
				voltage = data.getFloat(DataKey.MODULE_VOLTAGE);

			} else if (data.isValid(DataKey.ALTERNATE_VOLTAGE)) {
				voltage = data.getFloat(DataKey.ALTERNATE_VOLTAGE);
			}
			if (voltage != -1f)
				data.put(DataKey.BATTERY_VOLTAGE, voltage);
			
			// extended trip data processing
			if (customProcessor != null) {
				customProcessor.begin(data);
			}
			
			// vehicle has moved at least once
			if (!data.getBoolean(DataKey.HAS_MOVED, false) && data.getInteger(DataKey.VEHICLE_SPEED, 0) > 0) {
				data.put(DataKey.HAS_MOVED, true);
			}

			// idling: stopped vehicle with running engine
			boolean isIdling = data.getInteger(DataKey.VEHICLE_SPEED, 0) == 0 && !(isEngineStopped(profile, data));

			// A three-way transition: the first idling sample records IDLING_START_TIME with
			// CONTINUED false, later idling samples set CONTINUED, and any moving sample clears
			// all three keys.
			if (isIdling && !data.getBoolean(DataKey.IS_IDLING, false)) {
				data.put(DataKey.IS_IDLING, true);
				data.put(DataKey.IS_IDLING_CONTINUED, false);
				data.put(DataKey.IDLING_START_TIME, data.getLong(DataKey.TIME_MS, 0L));
			} else if (isIdling) {
				data.put(DataKey.IS_IDLING_CONTINUED, true);
			} else {
				data.put(DataKey.IS_IDLING, false);
				data.put(DataKey.IS_IDLING_CONTINUED, false);
				data.put(DataKey.IDLING_START_TIME, 0L);
			}

			// long idling (10 minutes)
			if (data.getBoolean(DataKey.IS_IDLING, false)) {
				// 600000 ms is 10 minutes of wall-clock time from IDLING_START_TIME. The
				// long-idling flags follow the same first/continued/cleared pattern as idling.
				boolean longWaitting = data.getLong(DataKey.TIME_MS, 0L) - data.getLong(DataKey.IDLING_START_TIME, 0L) >= 600000L;

				if (longWaitting && !data.getBoolean(DataKey.IS_LONG_IDLING, false)) {
					data.put(DataKey.IS_LONG_IDLING, true);
					data.put(DataKey.IS_LONG_IDLING_CONTINUED, false);
				} else if (longWaitting) {
					data.put(DataKey.IS_LONG_IDLING_CONTINUED, true);
				} else {
					data.put(DataKey.IS_LONG_IDLING, false);
					data.put(DataKey.IS_LONG_IDLING_CONTINUED, false);
				}

			} else {
				data.put(DataKey.IS_LONG_IDLING, false);
				data.put(DataKey.IS_LONG_IDLING_CONTINUED, false);
			}

			// hard acceleration and hard deceleration
			if (data.isValid(DataKey.VEHICLE_SPEED) && data.isValid(DataKey.VEHICLE_SPEED_OLD)) {
				float deltaTime = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				int newSpeed = data.getInteger(DataKey.VEHICLE_SPEED);
				int oldSpeed = data.getInteger(DataKey.VEHICLE_SPEED_OLD);
				// For example, 40 to 55 km/h over 2 s is 7.5, which meets the threshold of 7 when
				// oldSpeed is above 30. A falling speed gives a negative value that is tested
				// against -9 for deceleration.
				float acceleration = (newSpeed - oldSpeed) / deltaTime;
				
				// Here newSpeed holds the current speed and oldSpeed the previous one. The end check runs
				// before the start check. An event that ends because 4000 ms have passed can
				// therefore start again in the same sample with a new start time, and be counted
				// again.
				if (data.getBoolean(DataKey.IS_HARD_ACCELERATION, false)
						&& ((data.getLong(DataKey.TIME_MS, 0L) - data.getLong(DataKey.HARD_ACCELERATION_START_TIME, 0L) >= 4000L) || (newSpeed - oldSpeed <= 0) || (oldSpeed <= 30))) {
					data.put(DataKey.IS_HARD_ACCELERATION, false);
					data.put(DataKey.IS_HARD_ACCELERATION_STOP, false);
				}
				
				// Starts an event only when none is active, and records
				// HARD_ACCELERATION_START_TIME for the 4000 ms end check above.
				if (acceleration >= 7 && oldSpeed > 30 && !data.getBoolean(DataKey.IS_HARD_ACCELERATION, false)) {
					data.put(DataKey.IS_HARD_ACCELERATION, true);
					data.put(DataKey.IS_HARD_ACCELERATION_CONTINUED, false);
					data.put(DataKey.HARD_ACCELERATION_START_TIME, data.getLong(DataKey.TIME_MS, 0L));
					
				} else if (data.getBoolean(DataKey.IS_HARD_ACCELERATION, false)) {
					data.put(DataKey.IS_HARD_ACCELERATION_CONTINUED, true);
				}
				if (data.getBoolean(DataKey.IS_HARD_ACCELERATION, false) && (oldSpeed == 0)
						&& !data.getBoolean(DataKey.IS_HARD_ACCELERATION_STOP, false)) {
					data.put(DataKey.IS_HARD_ACCELERATION_STOP, true);
					data.put(DataKey.IS_HARD_ACCELERATION_STOP_CONTINUED, false);
				} else if (data.getBoolean(DataKey.IS_HARD_ACCELERATION_STOP, false)) {
					data.put(DataKey.IS_HARD_ACCELERATION_STOP_CONTINUED, true);
				}

				// Deceleration ends after 4000 ms, when speed stops falling, or when the new speed
				// is at or below 30. Its start check mirrors acceleration with -9 and newSpeed
				// above 30.
				if (data.getBoolean(DataKey.IS_HARD_DECELERATION, false)
						&& ((data.getLong(DataKey.TIME_MS, 0L) - data.getLong(DataKey.HARD_DECELERATION_START_TIME, 0L) >= 4000L) || (newSpeed - oldSpeed >= 0) || (newSpeed <= 30))) {
					data.put(DataKey.IS_HARD_DECELERATION, false);
					data.put(DataKey.IS_HARD_DECELERATION_STOP, false);
				}
				// For example, 80 to 60 km/h over 2 s is -10, which at a newSpeed of 60 starts a
				// hard deceleration.
				if (acceleration <= -9 && newSpeed > 30 && !data.getBoolean(DataKey.IS_HARD_DECELERATION, false)) {
					data.put(DataKey.IS_HARD_DECELERATION, true);
					data.put(DataKey.IS_HARD_DECELERATION_CONTINUED, false);
					data.put(DataKey.HARD_DECELERATION_START_TIME, data.getLong(DataKey.TIME_MS, 0L));
				
				} else if (data.getBoolean(DataKey.IS_HARD_DECELERATION, false)) {
					data.put(DataKey.IS_HARD_DECELERATION_CONTINUED, true);
				}
				if (data.getBoolean(DataKey.IS_HARD_DECELERATION, false) && (newSpeed == 0)
						&& !data.getBoolean(DataKey.IS_HARD_DECELERATION_STOP, false)) {
					data.put(DataKey.IS_HARD_DECELERATION_STOP, true);
					data.put(DataKey.IS_HARD_DECELERATION_STOP_CONTINUED, false);
				} else if (data.getBoolean(DataKey.IS_HARD_DECELERATION_STOP, false)) {
					data.put(DataKey.IS_HARD_DECELERATION_STOP_CONTINUED, true);
				}
			}
			
			// eco cruise
			boolean isInEcoSpeedRange = 60 <= data.getInteger(DataKey.VEHICLE_SPEED, 0) && data.getInteger(DataKey.VEHICLE_SPEED, 0) <= 80;
			data.put(DataKey.IS_ECONOMY_SPEED, isInEcoSpeedRange);

			// steady driving
			if (data.isValid(DataKey.VEHICLE_SPEED) && data.isValid(DataKey.VEHICLE_SPEED_OLD)) {
				float deltaTime = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				float acceleration = Math.abs(data.getInteger(DataKey.VEHICLE_SPEED) - data.getInteger(DataKey.VEHICLE_SPEED_OLD)) / deltaTime;
				
				// Steady means a speed change of no more than 5 km/h per second in either
				// direction, with no hard event active after this sample's updates.
				if (!data.getBoolean(DataKey.IS_HARD_ACCELERATION, false) && !data.getBoolean(DataKey.IS_HARD_DECELERATION, false) && acceleration <= 5) {
					data.put(DataKey.IS_STEADY_DRIVING, true);
				} else {
					data.put(DataKey.IS_STEADY_DRIVING, false);
				}
			}
			
			// speeding over 110km/h
			boolean overSpeed = data.getInteger(DataKey.VEHICLE_SPEED, 0) > 110;
			// Speeding is cleared only when the speed drops to 110 km/h or below, so a long stretch
			// is counted once and keeps its SPEEDING_START_TIME for the 3-minute check below.
			if (data.getBoolean(DataKey.IS_SPEEDING, false) && !overSpeed) {
				data.put(DataKey.IS_SPEEDING, false);
			}
			
			if (overSpeed && !data.getBoolean(DataKey.IS_SPEEDING, false)) {
				data.put(DataKey.IS_SPEEDING, true);
				data.put(DataKey.IS_SPEEDING_CONTINUED, false);
				data.put(DataKey.SPEEDING_START_TIME, data.getLong(DataKey.TIME_MS, 0L));
				
			} else if (data.getBoolean(DataKey.IS_SPEEDING, false)) {
				data.put(DataKey.IS_SPEEDING_CONTINUED, true); 
			}
			
			// speeding over 3 minutes
			if (data.getBoolean(DataKey.IS_SPEEDING, false)) {
				// 180000 ms is 3 minutes, measured from the SPEEDING_START_TIME recorded when the
				// current stretch began.
				boolean isOverSped = (data.getLong(DataKey.TIME_MS, 0L) - data.getLong(DataKey.SPEEDING_START_TIME, 0L)) >= 180000L;
				
				if (isOverSped && !data.getBoolean(DataKey.IS_LONG_SPEEDING, false)) {
					data.put(DataKey.IS_LONG_SPEEDING, true);
					data.put(DataKey.IS_LONG_SPEEDING_CONTINUED, false);
					
				} else if (isOverSped) {
					data.put(DataKey.IS_LONG_SPEEDING_CONTINUED, true); 
					
				} else {
					data.put(DataKey.IS_LONG_SPEEDING, false);
					data.put(DataKey.IS_LONG_SPEEDING_CONTINUED, false);
				}
				
			} else {
				data.put(DataKey.IS_LONG_SPEEDING, false);
				data.put(DataKey.IS_LONG_SPEEDING_CONTINUED, false);
			}
			
			// economy rpm and load range
			if (data.getInteger(DataKey.VEHICLE_SPEED, 0) > 0) {
				FuelType fuelType = profile.fuelType;
				float rpm = data.getFloat(DataKey.ENGINE_RPM);
				float load = data.getFloat(DataKey.ENGINE_LOAD);
				boolean isHybrid = profile.hybrid;

				boolean confirmed;
				if (isHybrid) {
					if (FuelType.GASOLINE == fuelType) {
						confirmed = rpm < 2000.0f && load < 80.0f;

					} else if (FuelType.LPG == fuelType) {
						confirmed = rpm < 1600.0f && load < 60.0f;

					} else if (FuelType.DIESEL == fuelType) {
						confirmed = rpm < 1800.0f && load < 60.0f;

					} else {
						confirmed = false;
					}

				} else if (FuelType.GASOLINE == fuelType) {
					confirmed = rpm < 2000.0f && load < 60.0f;

				} else if (FuelType.LPG == fuelType) {
					confirmed = rpm < 2000.0f && load < 60.0f;
					
				} else if (FuelType.DIESEL == fuelType) {
					confirmed = rpm < 1800.0f && load < 60.0f;

				} else {
					confirmed = false;
				}

				data.put(DataKey.IS_ECONOMY_RPM, confirmed);
				
			} else {
				data.put(DataKey.IS_ECONOMY_RPM, false);
			}
			
			// rapid increase of the engine rpm
			if (data.isValid(DataKey.ENGINE_RPM) && data.isValid(DataKey.ENGINE_RPM_OLD)) {
				float deltaTime = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				float delta = (data.getFloat(DataKey.ENGINE_RPM) - data.getFloat(DataKey.ENGINE_RPM_OLD)) / deltaTime;   
				// A surge is a rise of more than 500 rpm per second. The flag clears only when rpm
				// falls, so a flat rpm keeps it set, and continued, after its first sample.
				if (delta > 500 && !data.getBoolean(DataKey.IS_RPM_SURGE, false)) {
					data.put(DataKey.IS_RPM_SURGE, true);
					data.put(DataKey.IS_RPM_SURGE_CONTINUED, false);
				} 
				else if (delta < 0) {
					data.put(DataKey.IS_RPM_SURGE, false);						
				}											
				else if (data.getBoolean(DataKey.IS_RPM_SURGE, false)) {
					data.put(DataKey.IS_RPM_SURGE_CONTINUED, true);
				}
			}
			
			// moving over 20km/h for more than 3 seconds
			int movingSpeed = data.getInteger(DataKey.VEHICLE_SPEED, 0);
			if (movingSpeed >= 20) {			
				float deltaTime = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				float movingTime = data.getFloat(DataKey.MOVING_TIME, 0.0f) + deltaTime;
				data.put(DataKey.MOVING_TIME, movingTime);

				if (movingTime > 3.0f)	{
					data.put(DataKey.IS_MOVING, true);
				}
			} 
			else if (movingSpeed >= 0) {
				data.put(DataKey.IS_MOVING, false);
				data.put(DataKey.MOVING_TIME, 0.0f);
			}
			
			// voltage
			if (data.isValid(DataKey.BATTERY_VOLTAGE)) {
				int engineStatus = data.getInteger(DataKey.ENGINE_STATUS, VehicleEngineStatus.UNKNOWN);
				float batteryVoltage = data.getFloat(DataKey.BATTERY_VOLTAGE);

				// The charging check uses the 13.2 to 14.8 V window and applies only to status ON.
				// The low-voltage check below applies only to OFF or READY.
				if (engineStatus == VehicleEngineStatus.ON && (batteryVoltage < 13.2f || batteryVoltage > 14.8f)) {
					data.put(DataKey.IS_CHARGING_VOLTAGE_ABNORMAL, true);
				} else {
					data.put(DataKey.IS_CHARGING_VOLTAGE_ABNORMAL, false);
				}
				if ((engineStatus == VehicleEngineStatus.OFF || engineStatus == VehicleEngineStatus.READY) && (batteryVoltage < 10.5f)) {
					data.put(DataKey.IS_LOW_VOLTAGE, true);
				} else {
					data.put(DataKey.IS_LOW_VOLTAGE, false);
				}
			}
			
			// overheating
			if (data.isValid(DataKey.COOLANT_TEMPERATURE)) {
				int temp = data.getInteger(DataKey.COOLANT_TEMPERATURE);
				// Strictly above 115 is overheated; 115 itself is not.
				data.put(DataKey.IS_OVERHEATED, temp > 115);
			}
			
			// trouble codes
			String storedDtc = null;
			if (data.getBoolean(DataKey.IS_MIL_ON, false)) {
				storedDtc = data.getString(DataKey.MIL_DTC, null);
			}
			String pendingDtc = data.getString(DataKey.PENDING_DTC, null);
			String permanentDtc = data.getString(DataKey.PERMANENT_DTC, null);
			if (storedDtc == null && pendingDtc == null && permanentDtc == null) {
				data.put(DataKey.HAS_DTC, false);
				data.put(DataKey.DTC_LIST, null);
			} else {
				data.put(DataKey.HAS_DTC, true);
				data.put(DataKey.DTC_LIST, storedDtc + ":" + pendingDtc + ":" + permanentDtc);
			}
			
			// indicator state
			boolean isMilOn = data.getBoolean(DataKey.IS_MIL_ON, false);
			if (isMilOn && !data.getBoolean(DataKey.IS_MIL_ON_EVENT, false)) {
				data.put(DataKey.IS_MIL_ON_EVENT, true);
				data.put(DataKey.IS_MIL_ON_EVENT_CONTINUED, false);
				
			} else if (isMilOn) {
				data.put(DataKey.IS_MIL_ON_EVENT_CONTINUED, true);
				
			} else {
				data.put(DataKey.IS_MIL_ON_EVENT, false);
				data.put(DataKey.IS_MIL_ON_EVENT_CONTINUED, false);		
			}
				
			// engine load kept while the vehicle stands still
			float currentLoad = data.getFloat(DataKey.ENGINE_LOAD, -1.0f);
			if (currentLoad == -1) 
				currentLoad = data.getFloat(DataKey.ENGINE_LOAD_ALTERNATE, -1.0f);

			if (currentLoad != -1) {
				boolean isStopped = data.getInteger(DataKey.VEHICLE_SPEED, 0) == 0;

				if (isStopped && data.getLong(DataKey.IDLE_LOAD_START_TIME, 0L) == 0L) {
					data.put(DataKey.IDLE_LOAD_START_TIME, data.getLong(DataKey.TIME_MS, 0L));
					data.put(DataKey.IDLE_LOAD_REFERENCE, currentLoad);	
				
				} else if (!isStopped) {
					data.put(DataKey.IS_IDLE_LOAD_HIGH, false);
					data.put(DataKey.IDLE_LOAD_START_TIME, 0L);

				} else {
					// The alarm fires after 10 s stopped if the load stays above the reference
					// minus 2. For example, reference 25 and current 24 give a threshold of 23,
					// and 24 > 23 raises it. Only moving again clears IS_IDLE_LOAD_HIGH.
					long stoppedTime = data.getLong(DataKey.TIME_MS, 0L) - data.getLong(DataKey.IDLE_LOAD_START_TIME, 0L); 
					float loadThreshold = data.getFloat(DataKey.IDLE_LOAD_REFERENCE, 0.0f) - 2.0f;
					boolean alarmReq = (stoppedTime >= 10000L) && (currentLoad > loadThreshold);
					if (alarmReq && !data.getBoolean(DataKey.IS_IDLE_LOAD_HIGH, false)) {
						data.put(DataKey.IS_IDLE_LOAD_HIGH, true);
						data.put(DataKey.IS_IDLE_LOAD_HIGH_CONTINUED, false);		

					} else if (data.getBoolean(DataKey.IS_IDLE_LOAD_HIGH, false)) {
						data.put(DataKey.IS_IDLE_LOAD_HIGH_CONTINUED, true);
					}
				}
			}
			
			/*****************************************************************
			 * Fuel
			 *****************************************************************/
			if (data.getFloat(DataKey.ENGINE_RPM, 0.0f) == 0.0f) {
				data.put(DataKey.INSTANT_FUEL_CONSUMPTION, 0.0f);
				
			} else {
				switch (profile.fuelType) {
				case GASOLINE:
				case LPG:
					float delta = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
					// A missing commanded ratio defaults to 1.0. The value actually used is stored
					// as EQUIVALENCE_RATIO.
					float equivalenceRatio = data.getFloat(DataKey.EQUIVALENCE_RATIO_COMMANDED, 1.0f);
					if (equivalenceRatio == 0.0f)
						equivalenceRatio = 1.0f; // to prevent dividing by zero
					data.put(DataKey.EQUIVALENCE_RATIO, equivalenceRatio);
					
					// The three calculators run in the fixed order 0, 1, 2 before computeDerived
					// combines them. Any exception is caught, so the fuel-cut and trip steps below
					// still run.
					try {
						FuelCalculator.create(0, profile, data).computeRate(delta, equivalenceRatio);
						FuelCalculator.create(1, profile, data).computeRate(delta, equivalenceRatio);
						FuelCalculator.create(2, profile, data).computeRate(delta, equivalenceRatio);
						FuelCalculator.computeDerived(profile, data, correctionFactor);
					} catch (Exception e) {
						// ignored
					}
					break;
				case DIESEL:
					updateDieselFuel(profile, data);
					break;
				default:
					break;
				}
			}
			
			// fuel cut
			float engineSpeed = data.getFloat(DataKey.ENGINE_RPM, 0.0f);
			int vehicleSpeed = data.getInteger(DataKey.VEHICLE_SPEED, 0);
			// Fuel cut is judged only when the engine turns at 20 km/h or more, or when a hybrid
			// counts as stopped. In any other case it is forced to false.
			if ((engineSpeed != 0.0f && vehicleSpeed >= 20) || isEngineStopped(profile, data)) {
				switch (profile.fuelType) {
				case GASOLINE:
				case LPG: 
					if (isEngineStopped(profile, data)) {
						// A stopped hybrid is in fuel cut when doing at least 30 km/h without
						// speeding up. The old speed defaults to -1, so a first sample gives a
						// negative difference and false.
						int newSpeed = data.getInteger(DataKey.VEHICLE_SPEED, 0);
						int oldSpeed = data.getInteger(DataKey.VEHICLE_SPEED_OLD, -1);
						data.put(DataKey.IS_FUEL_CUT, newSpeed >= 30 && oldSpeed - newSpeed >= 0);
						break;
					}
					// For gasoline and LPG, fuel cut needs a load below 90 and the open-loop
					// fuel-cut status. If either key is invalid, IS_FUEL_CUT keeps its previous
					// value.
					if (data.isValid(DataKey.ENGINE_LOAD) && data.isValid(DataKey.FUEL_SYSTEM_STATUS)) {
						float load = data.getFloat(DataKey.ENGINE_LOAD);
						int fuelSystemStatus = data.getInteger(DataKey.FUEL_SYSTEM_STATUS);
						boolean val = load < 90.0f && fuelSystemStatus == FuelSystemStatus.OPEN_LOOP_ENGINE_LOAD_FUEL_CUT;
						data.put(DataKey.IS_FUEL_CUT, val);					
					}
					break;

				case DIESEL:
					if (isEngineStopped(profile, data)) {
						int newSpeed = data.getInteger(DataKey.VEHICLE_SPEED, 0);
						int oldSpeed = data.getInteger(DataKey.VEHICLE_SPEED_OLD, -1);
						data.put(DataKey.IS_FUEL_CUT, newSpeed >= 30 && oldSpeed - newSpeed >= 0);
						break;
					}
					// For diesel, fuel cut means a load of exactly 0.
					if (data.isValid(DataKey.ENGINE_LOAD)) {
						boolean val = data.getFloat(DataKey.ENGINE_LOAD) == 0.0f;
						data.put(DataKey.IS_FUEL_CUT, val);					
					}
					break;

				default:
					break;
				}

			}
			else {
				data.put(DataKey.IS_FUEL_CUT, false);
			}
			
			/*****************************************************************
			 * Total Trip Data calculation
			 *****************************************************************/
			long now = data.getLong(DataKey.TIME_MS, System.currentTimeMillis());
			long startTime = data.getLong(DataKey.TRIP_START_TIME, 0L);
			if (startTime == 0L) {
				startTime = data.getLong(DataKey.TIME_MS, now);
				data.put(DataKey.TRIP_START_TIME, startTime);
			}
			data.put(DataKey.TRIP_END_TIME, now);
			data.put(DataKey.TRIP_ELAPSED_TIME, (now - startTime) / 1000.0f);
			float tripDelta = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
			// Driving time adds up only the deltas of driving samples, unlike the elapsed
			// wall-clock span.
			data.put(DataKey.TRIP_DRIVING_TIME, data.getFloat(DataKey.TRIP_DRIVING_TIME, 0.0f) + tripDelta);
			
			float tripDistanceDelta = data.getFloat(DataKey.DISTANCE_DELTA, 0.0f);
			data.put(DataKey.TRIP_DISTANCE, data.getFloat(DataKey.TRIP_DISTANCE, 0.0f) + tripDistanceDelta);
			
			// time before the vehicle first moved
			float waitTime = data.getFloat(DataKey.TRIP_WAIT_TIME, 0.0f);
			if (!data.getBoolean(DataKey.HAS_MOVED, false)) {
				waitTime += data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
			}
			data.put(DataKey.TRIP_WAIT_TIME, waitTime);
			
			float idlingTime = data.getFloat(DataKey.TRIP_IDLING_TIME, 0.0f);
			if (data.getBoolean(DataKey.IS_IDLING, false)) {
				idlingTime += data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
			}
			data.put(DataKey.TRIP_IDLING_TIME, idlingTime);
			
			int longIdlingCount = data.getInteger(DataKey.TRIP_LONG_IDLING_COUNT, 0);
			// The CONTINUED flag defaults to true, so an event whose CONTINUED key was never
			// written is not counted. The other trip counters below use the same rule.
			if (data.getBoolean(DataKey.IS_LONG_IDLING, false) && !data.getBoolean(DataKey.IS_LONG_IDLING_CONTINUED, true)) {
				longIdlingCount++;
			}
			data.put(DataKey.TRIP_LONG_IDLING_COUNT, longIdlingCount);
			
			int currentSpeed;
			// Only valid, non-negative speeds can raise the maximum.
			if (data.isValid(DataKey.VEHICLE_SPEED) && (currentSpeed = data.getInteger(DataKey.VEHICLE_SPEED)) >= 0
					&& data.getFloat(DataKey.TRIP_MAX_SPEED, 0.0f) < currentSpeed) {
				data.put(DataKey.TRIP_MAX_SPEED, (float) currentSpeed);
			}
			
			// average speeds (km/h)
			float drivingTime = data.getFloat(DataKey.TRIP_DRIVING_TIME, 0.0f);
			float tripDistance = data.getFloat(DataKey.TRIP_DISTANCE, 0.0f);
			float tripIdlingTime = data.getFloat(DataKey.TRIP_IDLING_TIME, 0.0f);
			float movingAverageSpeed = 0.0f;
			// The moving average leaves out idling time. Over 10 km with 1200 s of driving and 300
			// s idling it gives 10 * 3600 / 900 = 40 km/h, while the overall average gives 30
			// km/h.
			if (drivingTime - tripIdlingTime != 0.0f) {
				movingAverageSpeed = tripDistance * 3600.0f / (drivingTime - tripIdlingTime);
			}
			data.put(DataKey.TRIP_MOVING_AVERAGE_SPEED, movingAverageSpeed);
			float averageSpeed = 0.0f;
			if (drivingTime != 0.0f) {
				averageSpeed = tripDistance * 3600.0f / drivingTime;
			}
			data.put(DataKey.TRIP_AVERAGE_SPEED, averageSpeed);
			
			// time spent in each speed range
			if (data.isValid(DataKey.VEHICLE_SPEED)) {
				int gs = data.getInteger(DataKey.VEHICLE_SPEED);
				float dt = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				if (gs > 0 && gs <= 10) {
					data.put(DataKey.TRIP_SPEED_RANGE_0_10, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_0_10, 0.0f));
				} else if (10 < gs && gs <= 20) {
					data.put(DataKey.TRIP_SPEED_RANGE_10_20, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_10_20, 0.0f));
				} else if (20 < gs && gs <= 30) {
					data.put(DataKey.TRIP_SPEED_RANGE_20_30, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_20_30, 0.0f));
				} else if (30 < gs && gs <= 40) {
					data.put(DataKey.TRIP_SPEED_RANGE_30_40, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_30_40, 0.0f));
				} else if (40 < gs && gs <= 50) {
					data.put(DataKey.TRIP_SPEED_RANGE_40_50, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_40_50, 0.0f));
				} else if (50 < gs && gs <= 60) {
					data.put(DataKey.TRIP_SPEED_RANGE_50_60, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_50_60, 0.0f));
				} else if (60 < gs && gs <= 70) {
					data.put(DataKey.TRIP_SPEED_RANGE_60_70, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_60_70, 0.0f));
				} else if (70 < gs && gs <= 80) {
					data.put(DataKey.TRIP_SPEED_RANGE_70_80, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_70_80, 0.0f));
				} else if (80 < gs && gs <= 90) {
					data.put(DataKey.TRIP_SPEED_RANGE_80_90, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_80_90, 0.0f));
				} else if (90 < gs && gs <= 100) {
					data.put(DataKey.TRIP_SPEED_RANGE_90_100, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_90_100, 0.0f));
				} else if (100 < gs && gs <= 110) {
					data.put(DataKey.TRIP_SPEED_RANGE_100_110, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_100_110, 0.0f));
				} else if (110 < gs && gs <= 120) {
					data.put(DataKey.TRIP_SPEED_RANGE_110_120, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_110_120, 0.0f));
				} else if (120 < gs && gs <= 130) {
					data.put(DataKey.TRIP_SPEED_RANGE_120_130, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_120_130, 0.0f));
				} else if (130 < gs && gs <= 140) {
					data.put(DataKey.TRIP_SPEED_RANGE_130_140, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_130_140, 0.0f));
				} else if (140 < gs) {
					data.put(DataKey.TRIP_SPEED_RANGE_OVER_140, dt + data.getFloat(DataKey.TRIP_SPEED_RANGE_OVER_140, 0.0f));
				}
			}
			
			// event counts (counted once, when the event starts)
			int hardAccelerationCount = data.getInteger(DataKey.TRIP_HARD_ACCELERATION_COUNT, 0);
			if (data.getBoolean(DataKey.IS_HARD_ACCELERATION, false) && !data.getBoolean(DataKey.IS_HARD_ACCELERATION_CONTINUED, true)) {
				hardAccelerationCount++;
			}
			data.put(DataKey.TRIP_HARD_ACCELERATION_COUNT, hardAccelerationCount);
			int hardAccelerationStopCount = data.getInteger(DataKey.TRIP_HARD_ACCELERATION_STOP_COUNT, 0);
			if (data.getBoolean(DataKey.IS_HARD_ACCELERATION_STOP, false) && !data.getBoolean(DataKey.IS_HARD_ACCELERATION_STOP_CONTINUED, true)) {
				hardAccelerationStopCount++;
			}
			data.put(DataKey.TRIP_HARD_ACCELERATION_STOP_COUNT, hardAccelerationStopCount);
			
			int hardDecelerationCount = data.getInteger(DataKey.TRIP_HARD_DECELERATION_COUNT, 0);
			if (data.getBoolean(DataKey.IS_HARD_DECELERATION, false) && !data.getBoolean(DataKey.IS_HARD_DECELERATION_CONTINUED, true)) {
				hardDecelerationCount++;
			}
			data.put(DataKey.TRIP_HARD_DECELERATION_COUNT, hardDecelerationCount);
			int hardDecelerationStopCount = data.getInteger(DataKey.TRIP_HARD_DECELERATION_STOP_COUNT, 0);
			if (data.getBoolean(DataKey.IS_HARD_DECELERATION_STOP, false) && !data.getBoolean(DataKey.IS_HARD_DECELERATION_STOP_CONTINUED, true)) {
				hardDecelerationStopCount++;
			}
			data.put(DataKey.TRIP_HARD_DECELERATION_STOP_COUNT, hardDecelerationStopCount);
			
			float economySpeedTime = data.getFloat(DataKey.TRIP_ECONOMY_SPEED_TIME, 0.0f);
			if (data.getBoolean(DataKey.IS_ECONOMY_SPEED, false)) {
				economySpeedTime += data.getFloat(DataKey.TIME_DELTA_S);
			}
			data.put(DataKey.TRIP_ECONOMY_SPEED_TIME, economySpeedTime);
			
			float steadyDrivingTime = data.getFloat(DataKey.TRIP_STEADY_DRIVING_TIME, 0.0f);
			if (data.getBoolean(DataKey.IS_STEADY_DRIVING, false)) {
				steadyDrivingTime += data.getFloat(DataKey.TIME_DELTA_S);
			}
			data.put(DataKey.TRIP_STEADY_DRIVING_TIME, steadyDrivingTime);
			
			float speedingTime = data.getFloat(DataKey.TRIP_SPEEDING_TIME, 0.0f);
			if (data.getBoolean(DataKey.IS_SPEEDING, false)) {
				speedingTime += data.getFloat(DataKey.TIME_DELTA_S);
			}
			data.put(DataKey.TRIP_SPEEDING_TIME, speedingTime);
			
			int speedingCount = data.getInteger(DataKey.TRIP_SPEEDING_COUNT, 0);
			if (data.getBoolean(DataKey.IS_SPEEDING, false) && !data.getBoolean(DataKey.IS_SPEEDING_CONTINUED, true)) {
				speedingCount++;
			}
			data.put(DataKey.TRIP_SPEEDING_COUNT, speedingCount);
			
			int longSpeedingCount = data.getInteger(DataKey.TRIP_LONG_SPEEDING_COUNT, 0);
			if (data.getBoolean(DataKey.IS_LONG_SPEEDING, false) && !data.getBoolean(DataKey.IS_LONG_SPEEDING_CONTINUED, true)) {
				longSpeedingCount++;
			}
			data.put(DataKey.TRIP_LONG_SPEEDING_COUNT, longSpeedingCount);
			
			float economyRpmTime = data.getFloat(DataKey.TRIP_ECONOMY_RPM_TIME, 0.0f);
			if (data.getBoolean(DataKey.IS_ECONOMY_RPM, false)) {
				economyRpmTime += data.getFloat(DataKey.TIME_DELTA_S);
			}
			data.put(DataKey.TRIP_ECONOMY_RPM_TIME, economyRpmTime);
			
			int rpmSurgeCount = data.getInteger(DataKey.TRIP_RPM_SURGE_COUNT, 0);
			if (data.getBoolean(DataKey.IS_RPM_SURGE, false) && !data.getBoolean(DataKey.IS_RPM_SURGE_CONTINUED, true)) {
				rpmSurgeCount++;
			}
			data.put(DataKey.TRIP_RPM_SURGE_COUNT, rpmSurgeCount);
			
			float currentRpm = data.getFloat(DataKey.ENGINE_RPM, 0.0f);
			if (data.getFloat(DataKey.TRIP_MAX_RPM, 0.0f) < currentRpm) {
				data.put(DataKey.TRIP_MAX_RPM, currentRpm);
			}
			
			// average rpm
			if (data.isValid(DataKey.ENGINE_RPM)) {
				int rpmCount = data.getInteger(DataKey.TRIP_RPM_SAMPLE_COUNT, 0) + 1;
				data.put(DataKey.TRIP_RPM_SAMPLE_COUNT, rpmCount);
				float rpmValue = data.getFloat(DataKey.ENGINE_RPM);
				double rpmSum = data.getDouble(DataKey.TRIP_RPM_SUM, 0.0) + rpmValue;
				data.put(DataKey.TRIP_RPM_SUM, rpmSum);
				data.put(DataKey.TRIP_AVERAGE_RPM, (float) (rpmSum / rpmCount));
			}
			
			// trip fuel values chosen from the calculators
			try {
				// The derived values for all three trip fuel keys are brought up to date before
				// one of them is chosen.
				FuelCalculator calculator = new FuelCalculator(data, profile);
				calculator.updateDerived(DataKey.TRIP_FUEL_USED_1);
				calculator.updateDerived(DataKey.TRIP_FUEL_USED_2);
				calculator.updateDerived(DataKey.TRIP_FUEL_USED_3);
				float totalDistance = data.getFloat(DataKey.TRIP_DISTANCE, 0.0f);
				
				float fuelUsed = 0.0f;
				// Gasoline takes source 1 when it is valid and otherwise combines 2 and 3 through
				// minPositive. LPG combines all three, with invalid ones passed as 0. Other fuels
				// take the first index whose value and source key are both valid, else 0.
				if (FuelType.GASOLINE == profile.fuelType) {
					if (data.isValid(DataKey.TRIP_FUEL_USED_1)) {
						fuelUsed = data.getFloat(DataKey.TRIP_FUEL_USED_1);
					} else {
						float value2 = 0.0f;
						float value3 = 0.0f;
						if (data.isValid(DataKey.TRIP_FUEL_USED_2)) {
							value2 = data.getFloat(DataKey.TRIP_FUEL_USED_2);
						}
						if (data.isValid(DataKey.TRIP_FUEL_USED_3)) {
							value3 = data.getFloat(DataKey.TRIP_FUEL_USED_3);
						}
						fuelUsed = FuelCalculator.minPositive(value2, value3);
					}
				} else if (FuelType.LPG == profile.fuelType) {
					float value1 = 0.0f;
					float value2 = 0.0f;
					float value3 = 0.0f;
					if (data.isValid(DataKey.TRIP_FUEL_USED_1)) {
						value1 = data.getFloat(DataKey.TRIP_FUEL_USED_1);
					}
					if (data.isValid(DataKey.TRIP_FUEL_USED_2)) {
						value2 = data.getFloat(DataKey.TRIP_FUEL_USED_2);
					}
					if (data.isValid(DataKey.TRIP_FUEL_USED_3)) {
						value3 = data.getFloat(DataKey.TRIP_FUEL_USED_3);
					}
					fuelUsed = FuelCalculator.minPositive(value1, value2, value3);
				} else if (data.isValid(DataKey.TRIP_FUEL_USED_1) && data.isValid(DataKey.FUEL_SOURCE_1)) {
					fuelUsed = data.getFloat(DataKey.TRIP_FUEL_USED_1);
				} else if (data.isValid(DataKey.TRIP_FUEL_USED_2) && data.isValid(DataKey.FUEL_SOURCE_2)) {
					fuelUsed = data.getFloat(DataKey.TRIP_FUEL_USED_2);
				} else if (data.isValid(DataKey.TRIP_FUEL_USED_3) && data.isValid(DataKey.FUEL_SOURCE_3)) {
					fuelUsed = data.getFloat(DataKey.TRIP_FUEL_USED_3);
				}
				
				float fuelEconomy = 0.0f;
				// Peak fuel follows the same selection, except that it combines by maximum instead
				// of minPositive.
				if (FuelType.GASOLINE == profile.fuelType) {
					if (data.isValid(DataKey.TRIP_PEAK_FUEL_1)) {
						fuelEconomy = data.getFloat(DataKey.TRIP_PEAK_FUEL_1);
					} else {
						float value2 = 0.0f;
						float value3 = 0.0f;
						if (data.isValid(DataKey.TRIP_PEAK_FUEL_2)) {
							value2 = data.getFloat(DataKey.TRIP_PEAK_FUEL_2);
						}
						if (data.isValid(DataKey.TRIP_PEAK_FUEL_3)) {
							value3 = data.getFloat(DataKey.TRIP_PEAK_FUEL_3);
						}
						fuelEconomy = Math.max(value2, value3);
					}
				} else if (FuelType.LPG == profile.fuelType) {
					float value1 = 0.0f;
					float value2 = 0.0f;
					float value3 = 0.0f;
					if (data.isValid(DataKey.TRIP_PEAK_FUEL_1)) {
						value1 = data.getFloat(DataKey.TRIP_PEAK_FUEL_1);
					}
					if (data.isValid(DataKey.TRIP_PEAK_FUEL_2)) {
						value2 = data.getFloat(DataKey.TRIP_PEAK_FUEL_2);
					}
					if (data.isValid(DataKey.TRIP_PEAK_FUEL_3)) {
						value3 = data.getFloat(DataKey.TRIP_PEAK_FUEL_3);
					}
					fuelEconomy = FuelCalculator.maxOf(value1, value2, value3);
				} else if (data.isValid(DataKey.TRIP_PEAK_FUEL_1)) {
					fuelEconomy = data.getFloat(DataKey.TRIP_PEAK_FUEL_1);
				} else if (data.isValid(DataKey.TRIP_PEAK_FUEL_2)) {
					fuelEconomy = data.getFloat(DataKey.TRIP_PEAK_FUEL_2);
				} else if (data.isValid(DataKey.TRIP_PEAK_FUEL_3)) {
					fuelEconomy = data.getFloat(DataKey.TRIP_PEAK_FUEL_3);
				}
				
				float emission = 0.0f;
				if (FuelType.GASOLINE == profile.fuelType) {
					if (data.isValid(DataKey.TRIP_EMISSION_1)) {
						emission = data.getFloat(DataKey.TRIP_EMISSION_1);
					} else {
						float value2 = 0.0f;
						float value3 = 0.0f;
						if (data.isValid(DataKey.TRIP_EMISSION_2)) {
							value2 = data.getFloat(DataKey.TRIP_EMISSION_2);
						}
						if (data.isValid(DataKey.TRIP_EMISSION_3)) {
							value3 = data.getFloat(DataKey.TRIP_EMISSION_3);
						}
						emission = FuelCalculator.minPositive(value2, value3);
					}
				} else if (FuelType.LPG == profile.fuelType) {
					float value1 = 0.0f;
					float value2 = 0.0f;
					float value3 = 0.0f;
					if (data.isValid(DataKey.TRIP_EMISSION_1)) {
						value1 = data.getFloat(DataKey.TRIP_EMISSION_1);
					}
					if (data.isValid(DataKey.TRIP_EMISSION_2)) {
						value2 = data.getFloat(DataKey.TRIP_EMISSION_2);
					}
					if (data.isValid(DataKey.TRIP_EMISSION_3)) {
						value3 = data.getFloat(DataKey.TRIP_EMISSION_3);
					}
					emission = FuelCalculator.minPositive(value1, value2, value3);
				} else if (data.isValid(DataKey.TRIP_EMISSION_1) && data.isValid(DataKey.EMISSION_SOURCE_1)) {
					emission = data.getFloat(DataKey.TRIP_EMISSION_1);
				} else if (data.isValid(DataKey.TRIP_EMISSION_2) && data.isValid(DataKey.EMISSION_SOURCE_2)) {
					emission = data.getFloat(DataKey.TRIP_EMISSION_2);
				} else if (data.isValid(DataKey.TRIP_EMISSION_3) && data.isValid(DataKey.EMISSION_SOURCE_3)) {
					emission = data.getFloat(DataKey.TRIP_EMISSION_3);
				}
				
				float emissionPerKm = 0.0f;
				if (totalDistance > 0.0f) {
					// Scales the trip emission by 1000 per km travelled: 2.4 over 12 km gives 200.
					// With no distance yet it stays 0.
					emissionPerKm = emission * 1000.0f / totalDistance;
				}
				data.put(DataKey.TRIP_FUEL_USED, fuelUsed);
				data.put(DataKey.TRIP_PEAK_FUEL, fuelEconomy);
				data.put(DataKey.TRIP_EMISSION, emission);
				data.put(DataKey.TRIP_EMISSION_PER_KM, emissionPerKm);
			} catch (Exception e) {
				// ignored
			}
			
			// Reads the IS_FUEL_CUT value this sample just set, so fuel-cut time adds up only on
			// driving samples.
			if (data.getBoolean(DataKey.IS_FUEL_CUT, false)) {
				float fuelCutDelta = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);
				data.put(DataKey.TRIP_FUEL_CUT_TIME, data.getFloat(DataKey.TRIP_FUEL_CUT_TIME, 0.0f) + fuelCutDelta);
			}
			
			int idleLoadHighCount = data.getInteger(DataKey.TRIP_IDLE_LOAD_HIGH_COUNT, 0);
			if (data.getBoolean(DataKey.IS_IDLE_LOAD_HIGH, false) && !data.getBoolean(DataKey.IS_IDLE_LOAD_HIGH_CONTINUED, true)) {
				idleLoadHighCount++;
			}
			data.put(DataKey.TRIP_IDLE_LOAD_HIGH_COUNT, idleLoadHighCount);
			
			// extended trip data processing
			if (customProcessor != null) {
				// Runs after every trip total, so the hook sees this sample's final values.
				customProcessor.end(data);
			}
		}

		/*****************************************************************
		 * Additional data
		 *****************************************************************/
		if (data.getLong(DataKey.TIME_MS_OLD, -1L) > -1L) {
			data.put(DataKey.TIME_MS_DELTA, data.getLong(DataKey.TIME_MS) - data.getLong(DataKey.TIME_MS_OLD));
		} else {
			data.put(DataKey.TIME_MS_DELTA, 0);
		}

		// A previous speed of -1 (missing) gives a delta of 0 instead of a difference against the
		// default.
		if (data.getInteger(DataKey.VEHICLE_SPEED_OLD, -1) >= 0) {
			data.put(DataKey.VEHICLE_SPEED_DELTA, data.getInteger(DataKey.VEHICLE_SPEED) - data.getInteger(DataKey.VEHICLE_SPEED_OLD));
		} else {
			data.put(DataKey.VEHICLE_SPEED_DELTA, 0);
		}
		
		/*****************************************************************
		 * Keep current data (last data)
		 *****************************************************************/
		if (data.isValid(DataKey.TIME_NS)) {
			// These copies must stay last: every earlier step reads the previous sample from the
			// *_OLD keys. A key is copied only when valid, so after an invalid sample the next
			// delta spans back to the last valid one.
			data.put(DataKey.TIME_NS_OLD, data.get(DataKey.TIME_NS));
		}
		if (data.isValid(DataKey.TIME_MS)) {
			data.put(DataKey.TIME_MS_OLD, data.get(DataKey.TIME_MS));
		}
		if (data.isValid(DataKey.ENGINE_RPM)) {
			data.put(DataKey.ENGINE_RPM_OLD, data.get(DataKey.ENGINE_RPM));
		}
		if (data.isValid(DataKey.VEHICLE_SPEED)) {
			data.put(DataKey.VEHICLE_SPEED_OLD, data.get(DataKey.VEHICLE_SPEED));
		}
	}
	
	/**
	 * The diesel path uses computeTotal with only the time delta and no equivalence ratio, then
	 * combines through computeDerived. Any exception is caught here, just as on the gasoline path.
	 */
	private static void updateDieselFuel(EngineProfile profile, ObdData data) {
		final float delta = data.getFloat(DataKey.TIME_DELTA_S, 0.0f);

		try {
			FuelCalculator.create(0, profile, data).computeTotal(delta);
			FuelCalculator.create(1, profile, data).computeTotal(delta);
			FuelCalculator.create(2, profile, data).computeTotal(delta);
			FuelCalculator.computeDerived(profile, data, correctionFactor);
		} catch (Exception e) {
			// ignored
		}
	}
	
	// a hybrid engine counts as stopped when rpm or load is zero
	private static boolean isEngineStopped(EngineProfile fuelProfile, ObdData obdData) {
		// A non-hybrid is never treated as stopped. A missing rpm or load defaults to -1, which is
		// non-zero, so a hybrid with a missing reading counts as running unless the other reading
		// is zero.
		if (fuelProfile.hybrid) {
			float rpm = obdData.getFloat(DataKey.ENGINE_RPM, -1.0f);
			float load = obdData.getFloat(DataKey.ENGINE_LOAD, -1.0f);
			
			if ((rpm != 0) && (load != 0)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
}
