/*
 * Runs ObdEngine end to end under Robolectric against an Elm327 adapter and its Vehicle, reached
 * through ShadowElm327Socket, covering connection, adapter set-up, PID support, decoding, trouble
 * codes, trip analytics and stored preferences. The test class is itself every listener the engine
 * takes: state changes and callbacks are appended to events as short strings, while each data pass
 * is copied into last and then runs the optional onData hook, which can change the vehicle between
 * passes. Tests block in await and awaitData, which poll those fields while moving the Robolectric
 * clock on so the engine's delayed steps run. Each test gets a new engine on its own
 * HandlerThread, released in tearDown.
 */
package com.torvivio.lib.obd2.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.data.PersistData;
import com.torvivio.lib.obd2.defs.DeviceInfo;
import com.torvivio.lib.obd2.defs.FuelType;
import com.torvivio.lib.obd2.defs.KEY;
import com.torvivio.lib.obd2.io.ObdCommunicator;
import com.torvivio.lib.obd2.listener.OnObdDataListener;
import com.torvivio.lib.obd2.listener.OnObdExtraDataListener;
import com.torvivio.lib.obd2.listener.OnObdStateListener;
import com.torvivio.stubs.obd2.Elm327;
import com.torvivio.stubs.obd2.ShadowElm327Socket;
import com.torvivio.stubs.obd2.Vehicle;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ObdEngine end to end, against the ELM327 stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowElm327Socket.class)
public class ObdEngineTest implements OnObdStateListener, OnObdDataListener, OnObdExtraDataListener,
		ObdEngine.OnObdErrorListener {
	/**
	 * Written from the engine's threads and read or cleared by the test thread, so a copy-on-write
	 * list is used; its order is the order the callbacks arrived, which several tests compare
	 * exactly.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	/**
	 * Set on the scanner thread, read by awaitData; tests set it to null so the next wait only
	 * accepts a pass that arrives after that point.
	 */
	private volatile ObdData last;
	/**
	 * Optional hook run after each data pass on the scanner thread; drivingAnalyticsFollowADrive
	 * uses it to step the vehicle's speed and rpm once per pass.
	 */
	private volatile Runnable onData;
	/**
	 * Elm327 answers from this vehicle's fields, so a test changes what the engine reads by
	 * changing the vehicle, even while scanning.
	 */
	private final Vehicle vehicle = new Vehicle();
	private final Elm327 elm = new Elm327(vehicle);
	/**
	 * The engine runs on this thread's looper; it is started in setUp and joined in tearDown and
	 * stopScanReconnectAndRelease.
	 */
	private final HandlerThread thread = new HandlerThread("obd-engine");
	private final ObdConfig config = new ObdConfig();
	private BluetoothAdapter adapter;
	private BluetoothDevice device;
	private ObdEngine engine;

	@Before
	public void setUp() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter must report on and enabled or the engine takes the Bluetooth-off path;
		// connectRetriesAndReportsFailures switches it off to reach BT_DISABLED.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:1D:A5:68:98:8B");
		// While plugged, sockets to the device reach elm; unplug makes the next connection fail or
		// breaks the open one.
		ShadowElm327Socket.plug(elm);
		thread.start();
		engine = new ObdEngine(RuntimeEnvironment.getApplication(), thread.getLooper());
		// A static field, so it holds for every connector created afterwards; zero lets attempts
		// start without waiting.
		ObdConnector.connectDelay = 0;
		engine.registerOnStateListener(this);
		engine.registerOnDataListener(this);
		engine.registerOnExtraDataListener(this);
		engine.registerOnErrorListener(this);
		// carId keys the per-car stores such as SUPPORTED_PIDS_CAR1; protocol "6" makes the
		// adapter start from that protocol, which protocolSearchOnLegacyBus relies on to see ATSP6
		// before ATSP3.
		config.carId = "CAR1";
		config.protocol = "6";
		engine.setConfig(config);
	}

	@After
	public void tearDown() throws Exception {
		// Releasing the engine lets its looper thread end; join waits at most 3 s for it.
		engine.release();
		thread.join(3000);
	}

	@Test
	public void setConfigStoresProfile() {
		config.fuelType = FuelType.DIESEL;
		config.connectionMethod = 3;
		config.hybrid = true;
		engine.setConfig(config);
		SharedPreferences prefs = prefs();
		assertEquals("CAR1", prefs.getString("PROFILE_CAR_ID", null));
		// The profile stores the fuel type as an int, 4 for DIESEL, and the connection method and
		// hybrid flag as given.
		assertEquals(4, prefs.getInt("PROFILE_FUEL_TYPE", 0));
		assertEquals(3, prefs.getInt("PROFILE_CONNECTION_METHOD", 0));
		assertTrue(prefs.getBoolean("PROFILE_HYBRID", false));
		ObdConfig read = engine.getConfig();
		assertEquals(FuelType.DIESEL, read.fuelType);
		assertTrue(read.hybrid);
	}

	@Test
	public void connectRetriesAndReportsFailures() {
		// Tests that pass false wait only for READY_TO_SCAN; those that pass true wait for data
		// passes.
		engine.connect(device, false);
		await("READY_TO_SCAN");
		assertTrue(events.indexOf("CONNECTED") > events.indexOf("CONNECTING"));

		engine.disconnect();
		await("IDLE");
		events.clear();
		// With a limit of 2 and the adapter unplugged, each attempt gives CONNECTING then "failure
		// n", and the second failure ends in cannotConnect with no CONNECTED in between.
		config.maxConnectionFailureCount = 2;
		engine.setConfig(config);
		ShadowElm327Socket.unplug();
		engine.connect(device, false);
		await("cannotConnect");
		assertEquals(Arrays.asList("CONNECTING", "failure 1", "CONNECTING", "failure 2", "cannotConnect"), events);

		events.clear();
		// With the adapter off, the engine reports BT_DISABLED and still ends the attempt with
		// cannotConnect.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		engine.connect(device, false);
		await("cannotConnect");
		assertTrue(events.contains("BT_DISABLED"));

		// no device: a failure like any other, after which a real device connects
		events.clear();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		ShadowElm327Socket.plug(elm);
		// A null device fails like an unplugged one; the following connect shows the engine is not
		// left stuck by it.
		engine.connect(null, false);
		await("cannotConnect");
		engine.connect(device, false);
		await("READY_TO_SCAN");
	}

	/** The connector's pairing receiver confirms its own device only, and is gone when run ends, early or not. */
	@Test
	public void pairingReceiverServesTheTargetOnly() throws Exception {
		Intent request = new Intent("android.bluetooth.device.action.PAIRING_REQUEST");
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:55");
		// Run once for a real target and once for a null one; in both cases only the target's own
		// device may be confirmed.
		for (BluetoothDevice target : new BluetoothDevice[] { device, null }) {
			CountDownLatch release = new CountDownLatch(1);
			// Built directly, not through the engine; the listener must be set before start, since
			// run() calls it.
			ObdConnector connector = new ObdConnector(RuntimeEnvironment.getApplication(), config, target, new Bundle());
			connector.listener = holdingListener(release);
			connector.start(); // the receiver is registered; run() waits in the listener
			for (BluetoothDevice d : new BluetoothDevice[] { other, target }) {
				// The other device is sent first, then the target, so a receiver that confirmed
				// any device would confirm the other one.
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(request).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
						.putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION));
			}
			// Broadcasts are delivered on the main looper; idling it runs the receiver while run()
			// is still held in the listener.
			shadowOf(Looper.getMainLooper()).idle();
			// Releasing the listener lets run() end; afterwards no receiver may remain for the
			// pairing request.
			release.countDown();
			connector.join(5000);
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(request).isEmpty());
		}
		assertTrue(shadowOf(device).getPairingConfirmation());
		// Null here means no confirmation was ever set for the other device.
		assertNull(shadowOf(other).getPairingConfirmation());
	}

	/** Holds the connector's thread in its connected or failed callback until released. */
	private static ObdConnector.ConnectionListener holdingListener(CountDownLatch release) {
		return new ObdConnector.ConnectionListener() {
			@Override
			public void onConnected(ObdConnector c, BluetoothSocket socket, Bundle extras) {
				hold();
			}

			@Override
			public void onConnectFailed(ObdConnector c, Bundle extras) {
				hold();
			}

			@Override
			public void onBluetoothOff(ObdConnector c) {
			}

			@Override
			public void onTimeout(ObdConnector c) {
			}

			private void hold() {
				try {
					// Waits at most 5 s, so a connector that is never released still ends its run.
					release.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
	}

	/** A command whose first read times out is resent, and the resent command's answer is returned. */
	@Test
	public void resentCommandAnswersAfterTimeout() throws Exception {
		StringBuilder reply = new StringBuilder();
		// A one-element array so the anonymous OutputStream can count the carriage returns that
		// end each command.
		int[] commands = { 0 };
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
				// The reply appears only on the second carriage return: the first send gets no
				// answer, times out and is resent, and the resent command is answered.
				if (b == '\r' && ++commands[0] == 2) reply.append("410C1AF8\r\r>"); // silent to the first
			}
		};
		InputStream in = new InputStream() {
			@Override
			public int available() {
				// Reports only what is buffered, so the reader sees nothing until the resent
				// command fills reply.
				return reply.length();
			}

			@Override
			public int read() {
				if (reply.length() == 0) return -1;
				char c = reply.charAt(0);
				reply.deleteCharAt(0);
				return c;
			}
		};
		// maxReadAttempts is static; it is raised to 5 for this call and restored in finally so
		// other tests keep the usual value.
		int attempts = ObdCommunicator.maxReadAttempts;
		ObdCommunicator.maxReadAttempts = 5;
		try {
			// The expected answer ends before the trailing '>' prompt that the adapter appends.
			assertEquals("410C1AF8\r\r", ObdCommunicator.sendCommand("010C", new BufferedOutputStream(out), new BufferedInputStream(in)));
		} finally {
			ObdCommunicator.maxReadAttempts = attempts;
		}
	}

	@Test
	public void initialisesAdapterAndReadsVin() {
		elm.version = "ELM327 v2.1";
		// With no protocol set the engine asks for automatic search, which is why ATSPA0 is among
		// the commands elm received.
		config.protocol = null; // automatic search
		engine.setConfig(config);
		engine.connect(device, false);
		await("READY_TO_SCAN");
		DeviceInfo info = engine.getDeviceInfo();
		assertEquals(DeviceInfo.Version.V2_1, info.version);
		// The chipset is the version string without its space; noSpace is true for this adapter.
		assertEquals("ELM327v2.1", info.chipset);
		assertEquals(DeviceInfo.Protocol.ISO_15765_4_11BIT_500K, info.protocol);
		assertEquals("1G1JC5444R7252367", info.vin);
		assertTrue(info.noSpace);
		assertTrue(elm.received.containsAll(Arrays.asList("ATZ", "ATE0", "ATSPA0", "ATDPN", "0902")));
	}

	/** An adapter that never answers times out (about half a minute) into the not-initialised path. */
	@Test
	public void silentAdapterIsNotInitialised() {
		// The socket opens but the adapter never answers, so initialisation times out; the 60 s
		// wait covers that timeout.
		elm.silent = true;
		engine.connect(device, false);
		await("RECONNECTING", 60000);
		// An exact sequence: no READY_TO_SCAN, and no device info is kept.
		assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "INITIALIZING", "DISCONNECTED", "RECONNECTING"), events);
		assertNull(engine.getDeviceInfo());
	}

	@Test
	public void supportedPidsAreStoredPerCar() {
		engine.connect(device, true);
		awaitData(d -> true);
		// The first connect queries support and stores it for CAR1; the check covers only the
		// stored prefix.
		assertTrue(prefs().getString("SUPPORTED_PIDS_CAR1", "").startsWith("3;1;1;1;1;"));
		assertTrue(elm.received.contains("0142"));

		events.clear();
		engine.disconnect();
		await("IDLE");
		elm.received.clear();
		// Cleared so the wait below needs a pass from the new session.
		last = null;
		engine.connect(device, true);
		awaitData(d -> true);
		assertTrue(elm.received.contains("010C"));
		assertFalse(elm.received.contains("0142")); // unsupported: not asked again

		events.clear();
		engine.disconnect();
		await("IDLE");
		config.carId = "CAR2";
		engine.setConfig(config);
		// Without PID 0x0D the engine reports insufficientPid and stores no support list for CAR2.
		vehicle.supportedPids.remove(0x0D);
		events.clear();
		engine.connect(device, true);
		await("insufficientPid");
		assertNull(prefs().getString("SUPPORTED_PIDS_CAR2", null));

		// a profile name with a PID above the 0x00-0x5F mask still saves the mask
		PersistData.SupportedPidProfile.saveProfile(RuntimeEnvironment.getApplication(), "010C,0161");
		// 96 entries cover PIDs 0x00 to 0x5F; 010C marks index 0x0C with "O", and 0161 lies beyond
		// the array, so it is left out of the mask.
		String[] mask = new String[96];
		Arrays.fill(mask, "X");
		mask[0x0C] = "O";
		assertEquals(Arrays.toString(mask), prefs().getString("PROFILE_SUPPORTED_PID_MASK", null));
	}

	@Test
	public void scanDeliversDecodedData() {
		vehicle.rpm = 2150.5f;
		vehicle.speed = 63;
		vehicle.maf = 12.34f;
		vehicle.map = 48;
		vehicle.iat = 31;
		vehicle.coolant = 92;
		vehicle.batteryVoltage = 13.9f;
		engine.connect(device, true);
		// Waits for the battery value so every value checked below is in the same pass.
		ObdData data = awaitData(d -> d.isValid(KEY.CALC_AUX_BAT));
		assertEquals(2150.5f, data.getFloat(KEY.SAE_RPM), 0f);
		assertEquals(63, (int) data.getInteger(KEY.SAE_VSS));
		assertEquals(12.34f, data.getFloat(KEY.SAE_MAF), 1e-6f);
		assertEquals(48, (int) data.getInteger(KEY.SAE_MAP));
		assertEquals(31, (int) data.getInteger(KEY.SAE_IAT));
		assertEquals(92, (int) data.getInteger(KEY.SAE_ECT));
		assertEquals(13.9f, data.getFloat(KEY.CALC_AUX_BAT), 1e-6f);
		assertEquals(3, (int) data.getInteger(KEY.CALC_VES));
		// The string follows onObdExtraData's format: the float rpm printed by Java, then the
		// speed.
		assertTrue(events.contains("extra 2150.5 63"));
		assertTrue(events.contains("engine 3"));
		assertTrue(events.contains("distance true"));
	}

	@Test
	public void readsAndClearsTroubleCodes() {
		vehicle.storedDtcs.addAll(Arrays.asList("P0133", "C0300", "B1234")); // three codes: a multi-frame reply
		vehicle.pendingDtcs.add("P0420");
		vehicle.permanentDtcs.add("U0100");
		engine.connect(device, true);
		// Waits for the pass that holds the stored codes; the MIL and DTC warning come on with
		// them.
		ObdData data = awaitData(d -> d.isValid(KEY.SAE_DTC));
		assertEquals("P0133,C0300,B1234", data.getString(KEY.SAE_DTC));
		assertEquals("P0420", data.getString(KEY.SAE_PENDING_DTC));
		assertEquals("U0100", data.getString(KEY.SAE_PERMANENT_DTC));
		assertTrue(data.getBoolean(KEY.SAE_MIL));
		assertTrue(data.getBoolean(KEY.WARN_DTC));

		engine.clearStoredDTC();
		// Waits for a pass after the clear: no stored codes and the MIL off.
		data = awaitData(d -> !d.isValid(KEY.SAE_DTC) && !d.getBoolean(KEY.SAE_MIL));
		assertTrue(elm.received.contains("04"));
		assertTrue(vehicle.storedDtcs.isEmpty());
		// Clearing stored codes also clears pending ones.
		assertFalse(data.isValid(KEY.SAE_PENDING_DTC));
		assertEquals("U0100", data.getString(KEY.SAE_PERMANENT_DTC)); // mode 04 leaves permanent codes
	}

	@Test
	public void drivingAnalyticsFollowADrive() {
		// Speeds in km/h for each pass; the index stops at the last entry, so the drive ends
		// standing still.
		final int[] drive = { 0, 0, 30, 50, 70, 90, 110, 120, 120, 100, 80, 60, 40, 20, 0, 0 };
		final int[] sample = { 0 };
		vehicle.rpm = 2000;
		onData = () -> {
			// Each pass advances the sample and sets the next speed, with rpm held at 2000 for
			// three samples, then 3500.
			vehicle.speed = drive[Math.min(++sample[0], drive.length - 1)];
			vehicle.rpm = sample[0] >= 4 ? 3500 : 2000; // one surge, then held
		};
		engine.connect(device, true);
		// Waits for more than drive.length passes, so every speed, and the closing zeros, have
		// been processed.
		ObdData data = awaitData(d -> sample[0] > drive.length);
		assertEquals(1, (int) data.getInteger(KEY.TRIP_HARSH_ACCEL_COUNT));
		assertEquals(1, (int) data.getInteger(KEY.TRIP_HARSH_BRAKE_COUNT));
		assertEquals(1, (int) data.getInteger(KEY.TRIP_OVERSPEED_COUNT));
		assertEquals(1, (int) data.getInteger(KEY.TRIP_HARSH_RPM_COUNT));
		assertEquals(120f, data.getFloat(KEY.TRIP_MAX_VSS), 0f);
		assertTrue(data.getFloat(KEY.TRIP_IDLING_TIME) > 0);
		assertTrue(data.getFloat(KEY.TRIP_SPEED_ZONE12_TIME) > 0); // 110-120 km/h
		assertTrue(data.getFloat(KEY.TRIP_SPEED_ZONE2_TIME) > 0); // 10-20 km/h
		assertEquals(0f, data.getFloat(KEY.TRIP_SPEED_ZONE1_TIME, 0f), 0f);
		float time = data.getFloat(KEY.TRIP_DRIVING_TIME);
		float dist = data.getFloat(KEY.TRIP_DRIVING_DIST);
		// Driving time is close to the trip's duration, within 0.05.
		assertEquals(data.getFloat(KEY.TRIP_DURATION), time, 0.05f);
		// The distance cannot exceed the top speed of 120 km/h held for the whole time: 120 / 3600
		// km per second of driving.
		assertTrue(dist > 0 && dist < 120f / 3600 * time);
	}

	@Test
	public void fuelFromEachCalculatorForPetrolAndDiesel() {
		vehicle.speed = 50;
		engine.connect(device, true);
		// Waits for driving distance so that trip totals such as economy and CO2 exist before
		// assertFuelValues.
		ObdData data = awaitData(d -> d.getFloat(KEY.TRIP_DRIVING_DIST, 0f) > 0);
		// The expected values are the calculators' formulas written out with the vehicle's
		// defaults.
		assertEquals(4f / (14.64f * 737.22f) * 3600, data.getFloat(KEY.CALC_FUEL_FLOW_A), 1e-4f); // MAF 4 g/s
		assertEquals(1.184f * 0.35f * 800 / 60 * 0.8f, data.getFloat(KEY.CALC_MAF_B), 1e-4f); // speed-density air
		assertEquals(35f / 299 * 3.4842744f * 800 / 60 * 0.8f * 0.75f, data.getFloat(KEY.CALC_MAF_C), 1e-4f); // table
		assertFuelValues(data);

		config.fuelType = FuelType.DIESEL;
		engine.setConfig(config);
		last = null;
		// Waits for a diesel pass: at 25.098 % load flow C is 0.025 × 25.098 ≈ 0.627, under 1.
		data = awaitData(d -> d.getFloat(KEY.CALC_FUEL_FLOW_C) < 1);
		// The vehicle reports load as the raw byte 64: 64 × 100 / 255 ≈ 25.098 %.
		float load = 64 * 100f / 255; // 25 % as the vehicle reports it
		// 0.0022 × 25.098 × 4 + 0.6635 ≈ 0.884.
		assertEquals(0.0022f * load * 4 + 0.6635f, data.getFloat(KEY.CALC_FUEL_FLOW_A), 1e-4f);
		assertEquals(0.025f * load, data.getFloat(KEY.CALC_FUEL_FLOW_C), 1e-4f);
		assertFuelValues(data);
	}

	private static void assertFuelValues(ObdData data) {
		for (int key : new int[] { KEY.CALC_FUEL_FLOW_A, KEY.CALC_FUEL_FLOW_B, KEY.CALC_FUEL_FLOW_C,
				KEY.CALC_FUEL_ECONOMY_A, KEY.CALC_FUEL_ECONOMY_B, KEY.CALC_FUEL_ECONOMY_C,
				KEY.CALC_CO2_A, KEY.CALC_CO2_B, KEY.CALC_CO2_C, KEY.TRIP_FUEL_ECONOMY_A, KEY.TRIP_FUEL_ECONOMY_B,
				KEY.TRIP_FUEL_ECONOMY_C, KEY.TRIP_CO2_A, KEY.TRIP_CO2_B, KEY.TRIP_CO2_C, KEY.TRIP_CO2_RATE }) {
			// Every listed value must be positive; the message names the failing key.
			assertTrue("key " + key, data.getFloat(key) > 0);
		}
	}

	@Test
	public void tripDataSurvivesReconnect() {
		vehicle.speed = 50;
		engine.connect(device, true);
		ObdData before = awaitData(d -> d.getFloat(KEY.TRIP_DRIVING_TIME, 0f) > 0);
		// Unplugging mid-scan makes the engine save the trip data and go to RECONNECTING.
		ShadowElm327Socket.unplug();
		await("RECONNECTING");
		ObdData saved = new ObdData();
		assertTrue(PersistData.restoreLastData(RuntimeEnvironment.getApplication(), saved));
		// The saved trip keeps its start time, and its driving time is not below the last data
		// seen.
		assertEquals(before.getLong(KEY.TRIP_START_TIME), saved.getLong(KEY.TRIP_START_TIME));
		assertTrue(saved.getFloat(KEY.TRIP_DRIVING_TIME) >= before.getFloat(KEY.TRIP_DRIVING_TIME));

		ShadowElm327Socket.plug(elm);
		last = null;
		ObdData after = awaitData(d -> true);
		// After reconnecting the trip continues from the saved data rather than restarting.
		assertEquals(saved.getLong(KEY.TRIP_START_TIME), after.getLong(KEY.TRIP_START_TIME));
		assertTrue(after.getFloat(KEY.TRIP_DRIVING_TIME) >= saved.getFloat(KEY.TRIP_DRIVING_TIME));
		// The saved data is removed from the preferences once it has been restored.
		assertFalse(prefs().contains("LAST_DATA"));
	}

	@Test
	public void stopScanReconnectAndRelease() throws Exception {
		engine.connect(device, true);
		awaitData(d -> true);
		engine.stopScan();
		await("SCAN_STOPPED");
		// The first pause lets a command already in flight finish; the count must then stay
		// unchanged for another 200 ms, showing that scanning has stopped.
		Thread.sleep(100);
		int sent = elm.received.size();
		Thread.sleep(200);
		assertEquals(sent, elm.received.size());

		events.clear();
		// Scanning resumes on the same connection.
		engine.scan();
		await("SCANNING");
		// A broken connection while scanning leads to RECONNECTING without any call from the test,
		// and replugging gets the next pass.
		ShadowElm327Socket.unplug();
		await("RECONNECTING");
		ShadowElm327Socket.plug(elm);
		events.clear();
		last = null;
		awaitData(d -> true);
		// Only the first five events are compared: the reconnect goes through the whole connect
		// and set-up order again before scanning.
		assertEquals(Arrays.asList("CONNECTING", "CONNECTED", "INITIALIZING", "READY_TO_SCAN", "SCANNING"),
				events.subList(0, 5));

		engine.release();
		thread.join(3000);
		// After release the looper thread has ended, and IDLE was reported on the way.
		assertFalse(thread.isAlive());
		assertTrue(events.contains("IDLE"));
	}

	/** Every mode 01 PID that PidList polls, decoded the way SAE J1979 sets out. */
	@Test
	public void pidDecoding() {
		// These PIDs are added to the vehicle's supported set so the engine reads and decodes
		// them.
		vehicle.supportedPids.addAll(Arrays.asList(0x06, 0x07, 0x0A, 0x13, 0x14, 0x15, 0x1F, 0x21, 0x23, 0x24,
				0x33, 0x42, 0x43, 0x44, 0x45, 0x46, 0x49, 0x51, 0x5C));
		vehicle.timingAdvance = 12.5f;
		vehicle.throttle = 40;
		vehicle.batteryVoltage = 14.2f;
		// A distance of 0 is dropped as invalid, so SAE_DIST stays unset and
		// onEngineDistanceSupported reports false.
		vehicle.distanceSinceCleared = 0; // read as invalid
		engine.connect(device, true);
		ObdData data = awaitData(d -> d.isValid(KEY.SAE_TA));
		assertEquals(12.5f, data.getFloat(KEY.SAE_TA), 0f);
		assertEquals(40f, data.getFloat(KEY.SAE_TP), 0f);
		assertEquals(60f, data.getFloat(KEY.SAE_FLI), 0f);
		assertEquals(25.098f, data.getFloat(KEY.SAE_LOAD_PCT), 1e-3f);
		assertEquals(2, (int) data.getInteger(KEY.SAE_FSS_1));
		assertEquals(101, (int) data.getInteger(KEY.SAE_BARO));
		assertEquals(20, (int) data.getInteger(KEY.SAE_AAT));
		assertEquals(1f, data.getFloat(KEY.SAE_CER), 0f);
		assertEquals(0.45f, data.getFloat(KEY.SAE_O2S1_V_B1), 1e-6f);
		assertEquals(0.75f, data.getFloat(KEY.SAE_O2S1_WR_LAMBDA_ER), 1e-4f);
		assertEquals(3f, data.getFloat(KEY.SAE_O2S1_WR_LAMBDA_V), 1e-3f);
		assertEquals(1, (int) data.getInteger(KEY.SAE_FUEL_TYPE));
		assertEquals(14.2f, data.getFloat(KEY.CALC_AUX_BAT), 1e-6f); // CMV, not ATRV
		assertFalse(elm.received.contains("ATRV"));
		assertFalse(data.isValid(KEY.SAE_DIST));
		assertTrue(events.contains("distance false"));
	}

	/** The adapter is set to CAN but the car speaks ISO 9141-2: the search moves on to protocol 3. */
	@Test
	public void protocolSearchOnLegacyBus() {
		// The vehicle answers only on protocol 3, so protocol 6 from setUp fails and the engine
		// tries protocol 3 afterwards.
		vehicle.protocol = 3;
		vehicle.storedDtcs.addAll(Arrays.asList("P0133", "P0171", "U0100", "C1234")); // two messages
		engine.connect(device, true);
		ObdData data = awaitData(d -> d.isValid(KEY.SAE_DTC));
		assertEquals(DeviceInfo.Protocol.ISO_9141_2, engine.getDeviceInfo().protocol);
		assertTrue(elm.received.indexOf("ATSP3") > elm.received.indexOf("ATSP6"));
		assertEquals("1G1JC5444R7252367", engine.getDeviceInfo().vin);
		assertEquals("P0133,P0171,U0100,C1234", data.getString(KEY.SAE_DTC));
	}

	private SharedPreferences prefs() {
		// The preferences file the engine writes its profile, PID support and last data to.
		return RuntimeEnvironment.getApplication().getSharedPreferences("obd-engine", Context.MODE_PRIVATE);
	}

	private void await(String event) {
		// A 15 s default wait.
		await(event, 15000);
	}

	private void await(String event, long timeoutMs) {
		waitUntil(() -> events.contains(event), timeoutMs, event);
	}

	private interface Check {
		boolean test(ObdData data);
	}

	/** Waits for data (delivered after this call's condition holds) and returns a copy of it. */
	private ObdData awaitData(Check check) {
		// Returns the copy made in onObdData, so later passes do not change what the test checks.
		waitUntil(() -> last != null && check.test(last), 15000, "data");
		return last;
	}

	/** Polls the condition; the fake clock moves on meanwhile so that the engine's delayed retries run. */
	private static void waitUntil(BooleanSupplier condition, long timeoutMs, String what) {
		// The timeout is measured on the wall clock, since the Robolectric clock jumps ahead on
		// each poll.
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// Moves the Robolectric clock on by 100 ms so the engine's delayed retries come due;
			// the short real sleep then gives the engine's threads time to run.
			SystemClock.sleep(100);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Override
	public void onObdData(ObdEngine engine, ObdData data) {
		// Copied because the scanner keeps working after the callback returns.
		last = data.clone();
		// Read once into a local so a concurrent change cannot swap the hook between the null
		// check and the call.
		Runnable r = onData;
		if (r != null) r.run();
	}

	@Override
	public void onObdExtraData(ObdEngine engine, float rpm, int speed) {
		// Tests match these strings exactly, such as "extra 2150.5 63".
		events.add("extra " + rpm + " " + speed);
	}

	@Override
	public void onError(ObdEngine engine, int error, int errorExtra) {
		// Recorded with the error code only; errorExtra is not kept.
		events.add("error " + error);
	}

	@Override
	public void onObdStateChanged(ObdEngine engine, ObdState state) {
		// Records the state's name, such as CONNECTING or READY_TO_SCAN, in arrival order.
		events.add(state.name());
	}

	@Override
	public void onVehicleEngineStatusChanged(ObdEngine engine, int status) {
		// Recorded as "engine " plus the status number, as scanDeliversDecodedData checks.
		events.add("engine " + status);
	}

	@Override
	public void onObdDeviceNotSupported(ObdEngine engine, String name) {
		events.add("deviceNotSupported");
	}

	@Override
	public void onObdProtocolNotSupported(ObdEngine engine, String version) {
		events.add("protocolNotSupported");
	}

	@Override
	public void onInsufficientPid(ObdEngine engine) {
		events.add("insufficientPid");
	}

	@Override
	public void onEngineDistanceSupported(ObdEngine engine, boolean supported, String response) {
		// scanDeliversDecodedData expects "distance true" and pidDecoding expects "distance false"
		// when the distance is 0.
		events.add("distance " + supported);
	}

	@Override
	public void onConnectionFailure(ObdEngine engine, int count) {
		// The count is the failure number: "failure 1", then "failure 2".
		events.add("failure " + count);
	}

	@Override
	public void onCannotConnect(ObdEngine engine, BluetoothDevice device, boolean ssp) {
		// The last event of an attempt that failed, after its failures or after BT_DISABLED.
		events.add("cannotConnect");
	}
}
