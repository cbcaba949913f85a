package com.torvivio.lib.obd2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.defs.FuelType;
import com.torvivio.lib.obd2.defs.KEY;
import com.torvivio.lib.obd2.defs.VehicleEngineStatus;
import com.torvivio.stubs.obd2.ShadowElm327Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Socket.class)
public class PostProcessorTest {

	/** One sample of a running engine, typed the way ScanThread stores it, through PostProcessor. */
	static void sample(EngineProfile profile, ObdData data, float rpm, int speed, float load) {
		data.put(DataKey.RPM, rpm);
		data.put(DataKey.VEHICLE_SPEED, speed);
		data.put(DataKey.ENGINE_LOAD, load);
		data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.ON);
		PostProcessor.process(profile, data);
	}

	/** Two samples apart, typed the way ScanThread stores them, read back through KEY. */
	@Test
	public void dataKeysLandWhereReadersLook() throws Exception {
		ObdData data = new ObdData();
		for (int i = 0; i < 2; i++) {
			data.put(DataKey.MAF, 20f);
			data.put(DataKey.INTAKE_MAP, 60);
			data.put(DataKey.INTAKE_TEMP, 30);
			sample(new EngineProfile(), data, 2000f, 72, 40f);
			Thread.sleep(100);
		}
		assertEquals(2, (int) data.getInteger(KEY.CALC_DATA_COUNT));
		float time = data.getFloat(KEY.TRIP_DRIVING_TIME);
		assertTrue(time >= 0.1f && time < 1f);
		assertEquals(time * 0.02f, data.getFloat(KEY.TRIP_DRIVING_DIST), 1e-6f); // 72 km/h = 0.02 km/s
		assertEquals(time, data.getFloat(KEY.TRIP_SPEED_ZONE8_TIME), 0f);
		// MAF, speed-density and table calculators each give a flow and a trip total
		for (int key : new int[] { KEY.CALC_FUEL_FLOW_A, KEY.CALC_FUEL_FLOW_B, KEY.CALC_FUEL_FLOW_C,
				KEY.TRIP_FUEL_CONSUMPTION_A, KEY.TRIP_FUEL_CONSUMPTION_B, KEY.TRIP_FUEL_CONSUMPTION_C,
				KEY.TRIP_CO2, KEY.TRIP_FUEL_ECONOMY, KEY.CALC_FUEL_ECONOMY_A }) {
			assertTrue("key " + key, data.getFloat(key) > 0);
		}
		// MAF 20 g/s at lambda 1: 20 / (14.64 * 737.22) * 3600 L/h
		assertEquals(6.67f, data.getFloat(KEY.CALC_FUEL_FLOW_A), 0.01f);
		assertEquals(data.getFloat(KEY.TRIP_FUEL_CONSUMPTION_A), data.getFloat(KEY.TRIP_FUEL_CONSUMPTION), 0f);

		// MAF missing on the next sample: the MAF calculator leaves none of its values behind
		assertTrue(data.isValid(KEY.CALC_CO2_A));
		data.remove(DataKey.MAF);
		PostProcessor.process(new EngineProfile(), data);
		assertFalse(data.isValid(KEY.CALC_FUEL_FLOW_A));
		assertFalse(data.isValid(KEY.CALC_CO2_A));
	}

	/**
	 * Above 110 km/h for more than three minutes: one speeding event that becomes one long one.
	 * PostProcessor is instrumented so that its clock is Robolectric's, moved on by SystemClock.sleep.
	 */
	@Test
	@Config(instrumentedPackages = "com.torvivio.lib.obd2.engine")
	public void longSpeedingIsRaisedOnce() {
		ObdData data = new ObdData();
		for (int i = 0; i < 5; i++) {
			sample(new EngineProfile(), data, 3000f, 120, 40f);
			SystemClock.sleep(50000);
		}
		assertEquals(1, (int) data.getInteger(KEY.TRIP_OVERSPEED_COUNT));
		assertEquals(1, (int) data.getInteger(KEY.TRIP_LONG_TERM_OVERSPEED_COUNT));
	}

	/** A diesel moving at zero engine load: the table calculator stores no infinite economy. */
	@Test
	public void zeroLoadGivesFiniteDieselEconomy() throws Exception {
		EngineProfile diesel = new EngineProfile();
		diesel.fuelType = FuelType.DIESEL;
		ObdData data = new ObdData();
		for (int i = 0; i < 2; i++) {
			sample(diesel, data, 1500f, 72, 0f);
			Thread.sleep(100);
		}
		float economy = data.getFloat(KEY.CALC_FUEL_ECONOMY_C, 0f);
		assertTrue("economy " + economy, Float.isFinite(economy));
	}
}
