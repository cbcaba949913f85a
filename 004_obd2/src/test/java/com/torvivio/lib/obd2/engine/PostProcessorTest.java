package com.torvivio.lib.obd2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.defs.KEY;
import com.torvivio.stubs.obd2.ShadowElm327Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Socket.class)
public class PostProcessorTest {

	/** Two samples apart, typed the way ScanThread stores them, read back through KEY. */
	@Test
	public void dataKeysLandWhereReadersLook() throws Exception {
		ObdData data = new ObdData();
		for (int i = 0; i < 2; i++) {
			data.put(DataKey.RPM, 2000f);
			data.put(DataKey.VEHICLE_SPEED, 72);
			data.put(DataKey.MAF, 20f);
			data.put(DataKey.INTAKE_MAP, 60);
			data.put(DataKey.INTAKE_TEMP, 30);
			data.put(DataKey.ENGINE_LOAD, 40f);
			data.put(DataKey.ENGINE_STATE, 3);
			PostProcessor.process(new EngineProfile(), data);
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
	}
}
