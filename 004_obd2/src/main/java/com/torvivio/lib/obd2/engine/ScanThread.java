/*
 * Probes an OBD-II adapter for supported PIDs, then polls them on its own thread until asked to
 * stop. run() first sends each PID request from the three PidList groups through ObdCommunicator
 * over the shared streams and marks a PidEntry active when parseAndStore decodes its reply. It
 * then saves counts, a supported-PID string and a fuel-method bitmask to the "obd-engine"
 * preferences. pollPids then loops over the active PIDs and pushes each refreshed ObdData snapshot
 * to the ScanListener. Other threads control the loop only through the stopped and
 * clearDtcRequested flags, and the listener is used without a null check, so setListener must be
 * called before start.
 */
package com.torvivio.lib.obd2.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.data.PersistData;
import com.torvivio.lib.obd2.defs.DeviceInfo;
import com.torvivio.lib.obd2.defs.FuelType;
import com.torvivio.lib.obd2.defs.VehicleEngineStatus;
import com.torvivio.lib.obd2.engine.PidList.PidEntry;
import com.torvivio.lib.obd2.io.HexUtil;
import com.torvivio.lib.obd2.io.ObdCommunicator;
import com.torvivio.lib.obd2.io.ObdLog;
import com.torvivio.lib.obd2.io.ProfileStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public final class ScanThread extends Thread {
	private static final String TAG = "obd-scanner";

	/**
	 * Polled again after every single sensor PID in pollPids, so these are sampled most often.
	 */
	private final PidList generalPids;
	/**
	 * Outer loop of each poll cycle; each active entry here triggers a full pass over generalPids.
	 */
	private final PidList sensorPids;
	/**
	 * Probed only during discovery and counted in the saved profile; pollPids never requests
	 * these.
	 */
	private final PidList extraPids;

	protected ScanListener listener;
	/**
	 * Checked before every command, so a stop takes effect after the command in flight finishes.
	 */
	protected final AtomicBoolean stopped = new AtomicBoolean(false);
	/**
	 * Consumed with getAndSet(false) in the poll loop, so several requests between two checks
	 * cause a single clear.
	 */
	protected final AtomicBoolean clearDtcRequested = new AtomicBoolean(false);
	/**
	 * Set when the CMV PID decodes during discovery; while true, the poll loop skips the separate
	 * ATRV voltage query.
	 */
	protected boolean cmvSupported = false;

	protected final Context context;
	protected final ObdEngine engine;
	protected final BufferedInputStream input;
	protected final BufferedOutputStream output;
	protected final DeviceInfo deviceInfo;
	protected final EngineProfile carInfo;
	protected final ObdConfig config;

	/**
	 * Stores the shared streams and device data; the PidList factories supply the entries whose
	 * active flags discovery later sets.
	 */
	public ScanThread(ObdEngine engine, Context context, 
			BufferedInputStream input, BufferedOutputStream output,
			DeviceInfo deviceInfo, ObdConfig config, EngineProfile carInfo) {
		super("obd-scanner");

		this.context = context;
		this.engine = engine;
		this.input = input;
		this.output = output;
		this.deviceInfo = deviceInfo;
		this.config = config;
		this.carInfo = carInfo;

		generalPids = PidList.dataPids();
		sensorPids = PidList.statusPids();
		extraPids = PidList.supportedPids();
	}

	public final void setListener(ScanListener listener) {
		this.listener = listener;
	}

	public final void requestStop() {
		stopped.set(true);
	}

	public final void requestClearDtc() {
		clearDtcRequested.set(true);
	}

	/**
	 * Order: build a base snapshot, probe or re-check the PID groups, persist the profile, require
	 * RPM and speed, then poll until stopped. Any IOException ends the thread through the failure
	 * path below.
	 */
	@Override
	public final void run() {
		ObdData data = null;
		new PostProcessor();

		// A requestStop issued before the thread reached this point is cleared here.
		stopped.set(false);

		try {
			final long begin = System.nanoTime();
			ObdData scanned = new ObdData();

			// The VIN is added only when the device reported a non-empty one.
			if (!TextUtils.isEmpty(deviceInfo.vin)) {
				scanned.put(DataKey.VIN, deviceInfo.vin);
			}

			final String carId = carInfo.carId;
			ObdLog.debug(TAG, 
					"setup(): carId=" + carId + ", fuelType=" + config.fuelType);

			scanned.put(DataKey.CAR_ID, carId);

			// When this returns true the lists already carry saved active flags, and scanPidGroup
			// re-queries only active entries. When false, every entry is probed.
			boolean readOnly = 
					PersistData.loadSupportedPids(context, carInfo.carId, generalPids, sensorPids, extraPids);
			if (!readOnly) {
				ObdLog.verbose(TAG, "Scan supported PIDs...");
			}

			scanPidGroup(generalPids, scanned, readOnly);
			scanPidGroup(sensorPids, scanned, readOnly);
			scanPidGroup(extraPids, scanned, readOnly);

			// A stop during discovery discards the snapshot, so nothing is persisted and polling
			// is skipped.
			if (stopped.get()) 
				scanned = null;
			else {
				storePendingDtc(scanned);
				storePermanentDtc(scanned);

				// supported PID count
				int supportedPids = countSupportedPids();
				SharedPreferences.Editor editor = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE).edit();
				editor.putInt("PROFILE_SUPPORTED_PID_COUNT", supportedPids);
				ProfileStore.commit(editor);

				PersistData.SupportedPidProfile.saveProfile(context, buildSupportedPidList());

				// Both RPM and speed must have decoded; without them the profile is not trusted
				// and the scan fails.
				boolean hasRpm = scanned.isValid(DataKey.RPM);
				boolean hasSpeed = scanned.isValid(DataKey.VEHICLE_SPEED);

				if (hasRpm && hasSpeed) {
					// The supported-PID list is written back only after a full probe, not when it
					// was loaded from storage.
					if(!readOnly) {
						PersistData.saveSupportedPids(context, carInfo.carId, generalPids, sensorPids, extraPids);
					}

					// Bit 0 is TYPE-A, bit 1 TYPE-B and bit 2 TYPE-C. For example, a gasoline car
					// with MAF and MAP+RPM but no absolute load gets 1 | 4 = 5; fuel types that
					// are neither diesel nor gasoline/LPG always store 0.
					int fuelMethod  = 0;
					if (isDiesel()) {
						if (scanned.isValid(DataKey.MAF) && scanned.isValid(DataKey.ENGINE_LOAD)) {
							ObdLog.verbose(TAG, "FM: TYPE-A");
							fuelMethod |= 1;
						}

						if (scanned.isValid(DataKey.INTAKE_MAP) && scanned.isValid(DataKey.RPM) && scanned.isValid(DataKey.INTAKE_TEMP)) {
							ObdLog.verbose(TAG, "FM: TYPE-B");
							fuelMethod |= 1 << 1;
						}
						if (scanned.isValid(DataKey.RPM) && scanned.isValid(DataKey.ENGINE_LOAD)) {
							ObdLog.verbose(TAG, "FM: TYPE-C");
							fuelMethod |= 1 << 2;
						}	
					} else if (isGasolineOrLpg()) {
						if (scanned.isValid(DataKey.MAF)) {
							ObdLog.verbose(TAG, "FM: TYPE-A");
							fuelMethod |= 1;
						}

						if (scanned.isValid(DataKey.ABS_LOAD) && scanned.isValid(DataKey.RPM)) {
							ObdLog.verbose(TAG, "FM: TYPE-B");
							fuelMethod |= 1 << 1;
						}

						if (scanned.isValid(DataKey.INTAKE_MAP) && scanned.isValid(DataKey.RPM)) {
							ObdLog.verbose(TAG, "FM: TYPE-C");
							fuelMethod |= 1 << 2;
						}					
					}
					if (fuelMethod == 0) {
						ObdLog.verbose(TAG, "FM: NONE");
					}

					editor = context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE).edit();
					editor.putInt("PROFILE_FUEL_METHOD", fuelMethod);
					ProfileStore.commit(editor);

					boolean supported = scanned.isValid(DataKey.DISTANCE);
					ObdLog.debug(TAG, "ENGINE_DIST: " + supported);
					if (supported) {
						listener.onDistanceSupport(this, true, "SAE.DIST is supported");
					}
					else
						listener.onDistanceSupport(this, false, "SAE.DIST is not supported");

					// Saved values from an earlier failed session are merged into the new snapshot
					// before the saved copy is cleared, so they are restored once only.
					PersistData.restoreLastData(context, scanned);
					PersistData.clearLastData(context);

				} else {
					ObdLog.warn(TAG, "## Insufficient PIDs ##");
					listener.onInsufficientPids(this);
					// Thrown with data still null, so the IOException handler skips saveLastData
					// and only reports onScanFailed.
					throw new IOException("Insufficient PIDs");
				}

				// Both wall-clock and monotonic timestamps are recorded for the finished discovery
				// snapshot.
				scanned.put(DataKey.TIMESTAMP_MILLIS, System.currentTimeMillis());
				scanned.put(DataKey.TIMESTAMP_NANOS, System.nanoTime());

				final long end = System.nanoTime();
				final long diff = end - begin ;
				ObdLog.debug(TAG, "elapsed time to scan supported PIDs: " + (diff / 1000000) + "ms");
			}

			// data is set only here, so an IOException raised during polling saves the latest
			// snapshot, while one raised during discovery saves nothing.
			data = scanned;
			if (data != null) {
				PostProcessor.process(carInfo, data);			

				pollPids(data);			

				// Reached only when polling ends by a stop request; the saved last data is then
				// dropped.
				PersistData.clearLastData(context);
			}

		} catch (InterruptedException e) {
			ObdLog.warn(TAG, "interrupted");
		} catch (IOException e) {
			// The exception is broadcast to other components only when trace logging is enabled.
			if(ObdLog.logger.isTraceEnabled()) {
				Intent intent = new Intent("com.torvivio.lib.obd2.action.IO_EXCEPTION");
				intent.putExtra("com.torvivio.lib.obd2.extra.EXCEPTION", e);
				context.sendBroadcast(intent);
			}

			if(e instanceof ObdCommunicator.MalfunctionException)
				ObdLog.error(TAG, "MalfunctionException: " + e.getMessage());
			else
				ObdLog.error(TAG, "IOException: " + e.getMessage());

			closeProtocol();

			if(data != null) {
				PersistData.saveLastData(context, data);
			}
			// Also reached for the InterruptedIOException thrown when the engine turns off while
			// moving, since that type is an IOException.
			listener.onScanFailed(this);

		} catch (Exception e) {
			// Unexpected errors are only logged; the listener gets no callback in this case.
			ObdLog.errorWithCause(TAG, "unhandled exception!", e);
		} finally {
			closeProtocol();

			ObdLog.debug(TAG, "obd-scanner :: exit!");
		}	
	}

	// close current protocol
	private void closeProtocol() {
		ObdLog.warn(TAG, "close protocol...");
		try {
			ObdCommunicator.sendCommand("ATPC", output, input);
		} catch (Exception e) {
		}

		try {
			ObdCommunicator.sendCommand("ATZ", output, input);
		} catch (Exception e) {
		}

	}

	// delay between commands in milliseconds
	public static long commandDelay = 0;

	/**
	 * Each cycle reads voltage unless CMV is supported, then walks the sensor PIDs, refreshing all
	 * general PIDs after each one. DTC lists are re-read once the cycle ends. With 3 active sensor
	 * PIDs, each general PID is requested 3 times per cycle.
	 */
	private void pollPids(ObdData data) throws InterruptedException, IOException {
		while (!stopped.get()) {
			if (!cmvSupported) {
				try {
					String response = ObdCommunicator.sendCommand(
							"ATRV", output, input);
					// Keeps only digits and dots, so a reply like "12.6V" parses as 12.6.
					response = response.replaceAll("[^\\d.]", "");
					float voltage = Float.parseFloat(response);
					if (voltage != -1) {
						data.put(DataKey.BATTERY_VOLTAGE, voltage);
					}
				} catch (IOException e) {
					// Link errors end polling; only parse errors of the voltage reply are
					// tolerated.
					throw e;
				} catch (Exception e) {
					ObdLog.error(TAG, "failed to read device voltage!");
				}
			}

			// send commands and receive their responses
			for (PidEntry sensorPid : sensorPids) {
				if (stopped.get()) {
					break;
				}

				if (!sensorPid.active) {
					continue;
				}

				if (commandDelay > 0) {
					Thread.sleep(commandDelay);
				}

				String response = ObdCommunicator.sendCommand(sensorPid.code, output, input);
				parseAndStore(sensorPid.code, response, data);

				for (PidEntry pid : generalPids) {
					if (stopped.get()) { 
						break;
					}

					if (!pid.active)
						continue;

					if (commandDelay > 0) {
						Thread.sleep(commandDelay);
					}

					response = ObdCommunicator.sendCommand(pid.code, output, input);

					// A failed PID triggers up to two RPM requests; rpmErrCount reaches 2 only
					// when both fail, since the loop breaks on the first success.
					if(!parseAndStore(pid.code, response, data)) {
						// RPM still failing after the retries means the engine is stopped
						int rpmErrCount = 0;                     
						for(int i=0; i < 2 && rpmErrCount < 2; i++) {       
							response = ObdCommunicator.sendCommand(ObdPid.RPM.code, output, input);
							if(parseAndStore(ObdPid.RPM.code, response, data)) {
								break;
							}
							rpmErrCount++;
						}

						// With RPM gone and a nonzero speed, the engine is taken as off while
						// moving. onEngineOff fires and the exception ends polling; at speed 0 or
						// with no speed, polling continues.
						if(rpmErrCount == 2) {
							data.remove(DataKey.RPM);

							ObdLog.verbose(TAG, "### ENGINE OFF ### > exception!!!#" + data.getInteger(DataKey.VEHICLE_SPEED, -1));                     
							if (data.getInteger(DataKey.VEHICLE_SPEED, 0) > 0) {
								listener.onEngineOff(this);
								throw new InterruptedIOException("no data");
							}
						}				
					}

					// RPM and speed are reported after each speed read, with -1 for a value that
					// is absent.
					if (ObdPid.VSS.code.equals(pid.code)) {
						listener.onRpmAndSpeed(this, 
								data.getFloat(DataKey.RPM, -1.0F), 
								data.getInteger(DataKey.VEHICLE_SPEED, -1));
					}
				}

				updateEngineState(data);

				if (clearDtcRequested.getAndSet(false)) {
					response = ObdCommunicator.sendCommand(ObdPid.CLEAR_DTC.code, output, input);
					ObdLog.debug(TAG, "Clear stored DTC: " + response);
					// A positive reply starts with the command code after its leading character is
					// replaced by '4'. String.replace swaps every occurrence of that character,
					// not just the first. On success the pending and permanent DTC lists are
					// refreshed.
					if (response.startsWith(ObdPid.CLEAR_DTC.code.replace(ObdPid.CLEAR_DTC.code.charAt(0), '4'))) {
						storePendingDtc(data);		
						storePermanentDtc(data);
					}
				}

				// While the MIL is on, stored DTCs are re-read after every sensor step rather than
				// once per cycle.
				if (data.getBoolean(DataKey.MIL_ON, false)) {
					storeRequestedDtc(data);
				}

				PostProcessor.process(carInfo, data);
				// The same ObdData instance is handed over each time and is changed further by
				// this thread afterwards.
				listener.onData(this, data);
			}

			// Refreshes all three DTC lists once per full cycle, whatever the MIL state.
			storeRequestedDtc(data);
			storePendingDtc(data);
			storePermanentDtc(data);
		}
	}

	/**
	 * Missing RPM reads as -1. Hybrid: above 0 is ON, exactly 0 is READY, and below 0 is OFF only
	 * at speed 0. Otherwise, above 300 is ON, else OFF at speed 0. When no branch matches, the
	 * stored state and listener stay unchanged; for example, non-hybrid at 250 rpm and 30 km/h
	 * changes nothing.
	 */
	private void updateEngineState(ObdData data) {
		float rpm = data.getFloat(DataKey.RPM, -1.0F);
		if (config.hybrid) {
			if (rpm > 0) {
				data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.ON);
				listener.onEngineState(this, VehicleEngineStatus.ON);
			} else if (rpm == 0) {
				data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.READY);
				listener.onEngineState(this, VehicleEngineStatus.READY);
			} else if (data.getInteger(DataKey.VEHICLE_SPEED, 0) == 0) {
				data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.OFF);
				listener.onEngineState(this, VehicleEngineStatus.OFF);
			}
		} else {
			if (rpm > 300) {
				data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.ON);
				listener.onEngineState(this, VehicleEngineStatus.ON);
			} else if (data.getInteger(DataKey.VEHICLE_SPEED, 0) == 0) {
				data.put(DataKey.ENGINE_STATE, VehicleEngineStatus.OFF);
				listener.onEngineState(this, VehicleEngineStatus.OFF);
			}
		}
	}

	/**
	 * Sums active entries over all three groups; a code present in two groups is counted twice.
	 */
	private int countSupportedPids() {
		int count = 0;

		for (PidEntry pid : generalPids) {
			if (pid.active) 
				++count;
		}

		for (PidEntry pid : sensorPids) {
			if (pid.active) 
				++count;
		}

		for (PidEntry pid : extraPids) {
			if (pid.active) 
				++count;
		}

		return count;
	}

	/**
	 * Joins active codes in group order general, sensor, extra; codes A, B and C give "A,B,C", and
	 * no active codes give "".
	 */
	private String buildSupportedPidList() {
		StringBuilder sb = new StringBuilder();

		for (PidEntry pid : generalPids) {
			if (pid.active) {
				sb.append(pid.code + ",");
			}
		}

		for (PidEntry pid : sensorPids) {
			if (pid.active) {
				sb.append(pid.code + ",");
			}
		}

		for (PidEntry pid : extraPids) {
			if (pid.active) {
				sb.append(pid.code + ",");
			}
		}

		// remove ending comma
		if (sb.length() > 0) {
			if (sb.charAt(sb.length() - 1) == ',') {
				sb.deleteCharAt(sb.length() - 1);
			}
		}

		Logger.getLogger(TAG);

		return sb.toString();
	}

	/**
	 * Sends each entry and marks it active on a decoded reply; a failed reply does not clear an
	 * already active flag. Some PIDs that decode are still switched off by fuel type or the
	 * distance check.
	 */
	private void scanPidGroup(PidList group, ObdData data, boolean readOnly) 
			throws InterruptedException, IOException {
		for (PidEntry pid : group) {
			if (stopped.get()) {
				break;
			}

			// In read-only mode only entries loaded as active are re-queried.
			if (readOnly && !pid.active) {
				continue;
			}

			if (commandDelay > 0) {
				Thread.sleep(commandDelay);
			}

			String response = ObdCommunicator.sendCommand(pid.code, output, input);

			if (parseAndStore(pid.code, response, data)) {
				pid.active = true;
				
				if (pid.code.equals(ObdPid.CMV.code)) {
					cmvSupported = true;
				}

				// Reports RPM and speed as soon as either arrives, with 0 standing in for the
				// value not yet read.
				if (pid.code.equals(ObdPid.RPM.code) || pid.code.equals(ObdPid.VSS.code)) {
					listener.onRpmAndSpeed(this, 
							data.getFloat(DataKey.RPM, 0.0F), 
							data.getInteger(DataKey.VEHICLE_SPEED, 0));
				}

				if (pid.code.equals(ObdPid.RPM.code)) {
					updateEngineState(data);
				}

				if (isDiesel()) {
					// For diesel these PIDs decode but stay inactive, so they are neither polled
					// nor counted.
					if (pid.code.equals(ObdPid.FSS.code) || pid.code.equals(ObdPid.SFT_B1.code) ||
							pid.code.equals(ObdPid.LFT_B1.code) || pid.code.equals(ObdPid.TA.code) ||
							pid.code.equals(ObdPid.O2S_PRESENT.code) || pid.code.equals(ObdPid.O2S1_B1.code) ||
							pid.code.equals(ObdPid.O2S2_B1.code) || pid.code.equals(ObdPid.LOAD_ABS.code) ||
							pid.code.equals(ObdPid.CER.code)) {
						pid.active = false;
					}					
				} else if (isGasolineOrLpg()){
					if (pid.code.equals(ObdPid.FRP_D.code)) {
						pid.active = false;
					}
				}

				if(ScanOptions.saeDistanceCheck) {
					if(pid.code.equals(ObdPid.DIST.code)) {
						int dist = data.getInteger(DataKey.DISTANCE, 0);
						// A distance of 0 or 0xFFFF (65535) is rejected: the value is removed and
						// the PID is deactivated.
						if(dist == 0 || dist == 0xFFFF) {
							data.remove(DataKey.DISTANCE);

							pid.active = false;
							ObdLog.warn(TAG, "SAE.DIST: invalid value="+dist);
						}
					}
				}
			}

			if (!readOnly) {
				ObdLog.debug(TAG, pid.code + " : " + response + " ==> " + (pid.active ? "" : "NOT") + " supported");
			}
		}
	}

	/**
	 * Returns true only when a main-ECU packet is found and a formula for the PID exists. A short
	 * packet throws an index error, which is logged and yields false like any other parse failure.
	 */
	private boolean parseAndStore(String pid, String response, ObdData data) {
		try {
			byte[] mainPacket = extractMainEcuPacket(pid, response);
			if (mainPacket != null) {
				if (pid.equals(ObdPid.SUPPORT_PID_00.code)) {
					// The three support replies are kept as raw 32-bit bitmaps under separate
					// keys.
					int supported = PidParser.parseUnsigned32(mainPacket);
					data.put(DataKey.PID_SUPPORT_00, supported);
					return true;
				} else if (pid.equals(ObdPid.SUPPORT_PID_20.code)) {
					int supported = PidParser.parseUnsigned32(mainPacket);
					data.put(DataKey.PID_SUPPORT_20, supported);
					return true;
				} else if (pid.equals(ObdPid.SUPPORT_PID_40.code)) {
					int supported = PidParser.parseUnsigned32(mainPacket);
					data.put(DataKey.PID_SUPPORT_40, supported);
					return true;
				} else if (pid.equals(ObdPid.MS.code)) {
						// Bit 7 of A is the MIL and its low 7 bits are the DTC count; bit 3 of B
						// is the test flag. For example, A=0x83 gives MIL on with 3 codes.
						data.put(DataKey.MIL_ON, (mainPacket[0] & 0xFF & 0x80) == 0x80);
						data.put(DataKey.DTC_COUNT, mainPacket[0] & 0xFF & 0x7F);
						data.put(DataKey.DTC_TEST_FLAG, (mainPacket[1] & 0xFF & 0x08) >> 3);
					} else if (pid.equals(ObdPid.FSS.code)) {
						// Only the low 5 bits of each byte are kept as the fuel system status.
						data.put(DataKey.FUEL_SYSTEM_1_STATUS, mainPacket[0] & 0xFF & 0x1F);
						data.put(DataKey.FUEL_SYSTEM_2_STATUS, mainPacket[1] & 0xFF & 0x1F);
					} else if (pid.equals(ObdPid.LOAD_PCT.code)) {
						// A*100/255, so 255 gives 100% and 0x80 gives about 50.2%.
						data.put(DataKey.ENGINE_LOAD, (mainPacket[0] & 0xFF) * 100.0F / 255);
					} else if (pid.equals(ObdPid.ECT.code)) {
						// Offset of -40, so 0x5A (90) gives 50.
						data.put(DataKey.COOLANT_TEMP, (mainPacket[0] & 0xFF) - 40);
					} else if (pid.equals(ObdPid.SFT_B1.code)) {
						data.put(DataKey.SHORT_FUEL_TRIM_B1, PidParser.parseSignedPercent(mainPacket));
					} else if (pid.equals(ObdPid.LFT_B1.code)) {
						data.put(DataKey.LONG_FUEL_TRIM_B1, PidParser.parseSignedPercent(mainPacket));
					} else if (pid.equals(ObdPid.FP.code)) {
						// Pressure is three times A, so 0x64 (100) gives 300.
						data.put(DataKey.FUEL_PRESSURE, (mainPacket[0] & 0xFF) * 3);
					} else if (pid.equals(ObdPid.MAP.code)) {
						data.put(DataKey.INTAKE_MAP, mainPacket[0] & 0xFF);
					} else if (pid.equals(ObdPid.RPM.code)) {
						data.put(DataKey.RPM, PidParser.parseRpm(mainPacket));
					} else if (pid.equals(ObdPid.VSS.code)) {
						data.put(DataKey.VEHICLE_SPEED, mainPacket[0] & 0xFF);
					} else if (pid.equals(ObdPid.TA.code)) {
						// A/2 - 64, so 128 gives 0 and 0xA0 (160) gives 16.
						data.put(DataKey.TIMING_ADVANCE, ((mainPacket[0] & 0xFF) / 2.0f - 64.0f));
					} else if (pid.equals(ObdPid.IAT.code)) {
						data.put(DataKey.INTAKE_TEMP, (mainPacket[0] & 0xFF) - 40);
					} else if (pid.equals(ObdPid.MAF.code)) {
						// (256A+B)/100, so A=0x01 and B=0x2C give 300/100 = 3.0.
						data.put(DataKey.MAF, ((mainPacket[0] & 0xFF) * 256 + (mainPacket[1] & 0xFF)) / 100.0f);
					} else if (pid.equals(ObdPid.TP.code)) {
						data.put(DataKey.THROTTLE_POS, (mainPacket[0] & 0xFF) * 100.0F / 255);
					} else if (pid.equals(ObdPid.O2S_PRESENT.code)) {
						data.put(DataKey.O2_SENSORS_PRESENT, mainPacket[0] & 0xFF);
					} else if (pid.equals(ObdPid.O2S1_B1.code)) {
						// Both values are derived from the same packet by PidParser helpers.
						data.put(DataKey.O2_B1S1_VOLTAGE, PidParser.parseRatio200(mainPacket));
						data.put(DataKey.O2_B1S1_TRIM, PidParser.parseSignedTrim(mainPacket));
					} else if (pid.equals(ObdPid.O2S2_B1.code)) {
						data.put(DataKey.O2_B1S2_VOLTAGE, PidParser.parseRatio200(mainPacket));
						data.put(DataKey.O2_B1S2_TRIM, PidParser.parseSignedTrim(mainPacket));
					} else if (pid.equals(ObdPid.OBD_STD.code)) {
						data.put(DataKey.OBD_STANDARD, mainPacket[0] & 0xFF);
					} else if (pid.equals(ObdPid.RUNTIME.code)) {
						// Big-endian 16-bit unsigned values; A=0x01 and B=0x00 give 256.
						data.put(DataKey.RUN_TIME, (mainPacket[0] & 0xFF) * 256 + (mainPacket[1] & 0xFF));
					} else if (pid.equals(ObdPid.DIST_MIL.code)) {
						data.put(DataKey.DISTANCE_WITH_MIL, (mainPacket[0] & 0xFF) * 256 + (mainPacket[1] & 0xFF));
					} else if (pid.equals(ObdPid.FRP_D.code)) {
						// The 16-bit value is multiplied by 10, so 0x0064 gives 1000.
						data.put(DataKey.FUEL_RAIL_GAUGE_PRESSURE, ((mainPacket[0] & 0xFF) * 256 + (mainPacket[1] & 0xFF)) * 10);
					} else if(pid.equals(ObdPid.O2S1_WR_LAMBDA.code)) {
						// The first word is scaled to 0..2 and the second to 0..8; the packet
						// needs at least 4 bytes.
						data.put(DataKey.O2_WR_LAMBDA_RATIO, (((mainPacket[0] & 0xFF) * 256) + (mainPacket[1] & 0xFF)) * 2.0f / 65535);
						data.put(DataKey.O2_WR_LAMBDA_CURRENT, (((mainPacket[2] & 0xFF) * 256) + (mainPacket[3] & 0xFF)) * 8.0f / 65535);
					} else if (pid.equals(ObdPid.FLI.code)) {
						data.put(DataKey.FUEL_LEVEL, (mainPacket[0] & 0xFF) * 100.0F / 255);
					} else if (pid.equals(ObdPid.DIST.code)) {
						data.put(DataKey.DISTANCE, (mainPacket[0] & 0xFF) * 256 + (mainPacket[1] & 0xFF));
					} else if (pid.equals(ObdPid.BARO.code)) {
						data.put(DataKey.BAROMETRIC_PRESSURE, mainPacket[0] & 0xFF);
					} else if (pid.equals(ObdPid.CMV.code)) {
						// Millivolts divided by 1000, so 0x30 0xD4 (12500) gives 12.5.
						data.put(DataKey.CONTROL_MODULE_VOLTAGE, (((mainPacket[0] & 0xFF) * 256) + (mainPacket[1] & 0xFF)) / 1000.0F);
					} else if (pid.equals(ObdPid.LOAD_ABS.code)) { // ABS Engine Load
						// ((A*256)+B)/255 * 100
						data.put(DataKey.ABS_LOAD, (((mainPacket[0] & 0xFF) * 256) + (mainPacket[1] & 0xFF)) * 100.0F / 255);
					} else if (pid.equals(ObdPid.CER.code)) { // Commanded Equivalence Ratio
						// ((A*256)+B)/32768
						data.put(DataKey.COMMANDED_EQUIV_RATIO, (((mainPacket[0] & 0xFF) * 256) + (mainPacket[1] & 0xFF)) / 32768.0F);
					} else if (pid.equals(ObdPid.TP_REL.code)) { // Relative Throttle Position
						// A*100/255
						data.put(DataKey.RELATIVE_THROTTLE_POS, (mainPacket[0] & 0xFF) * 100.0F / 255);
					} else if (pid.equals(ObdPid.AAT.code)) { // Ambient Air Temperature
						// A-40
						data.put(DataKey.AMBIENT_AIR_TEMP, (mainPacket[0] & 0xFF) - 40);
					} else if (pid.equals(ObdPid.ACCEL_D.code)) { // Accelerator Pedal Position D
						// A*100/255
						data.put(DataKey.ACCEL_PEDAL_POS, (mainPacket[0] & 0xFF) * 100.0F / 255);
					} else if (pid.equals(ObdPid.FUEL_TYPE.code)) { // Fuel Type
						// The fuel type is stored as the raw byte, undecoded.
						data.put(DataKey.FUEL_TYPE, (mainPacket[0] & 0xFF));
					} else if (pid.equals(ObdPid.EOT.code)) { // Engine Oil Temperature
						// A-40
						data.put(DataKey.ENGINE_OIL_TEMP, (mainPacket[0] & 0xFF) - 40);
					} else {
						ObdLog.warn(TAG, "No formula exist! : pid=" + pid);
						return false;
					}

				// Every branch with a formula ends here with true.
				return true;
			} else {
				// The input is drained and any error from that is ignored; false is returned
				// either way.
				ObdLog.warn(TAG, "Invalid response! : pid=" + pid + ", rsp=" + response);
				try {
					ObdCommunicator.drainInput(input);
				} catch (Exception e) {
				}
				return false;
			}

		} catch (Exception e) {
			ObdLog.error(TAG, "Failed to parse: " + e.getMessage() + " -> pid=" + pid + ", rsp=" + response);
			return false;
		}
	}

	/**
	 * Splits the reply into CR lines and strips every non-hex character, so "41 0C 1A F8" becomes
	 * "410C1AF8". The first line starting with '4' plus the request minus its first character
	 * wins. Its remaining hex is returned as bytes, or null when no line matches or the hex fails
	 * to parse.
	 */
	private byte[] extractMainEcuPacket(String pid, String response) {
		final String[] packets = response.split("\r");
		byte[] data = null;

		// CMV: sort the responses in reverse order
		if (ObdPid.CMV.code.equals(pid)) {
			// Sorting descending, ignoring case, makes the greatest matching line win when several
			// ECUs answer CMV.
			Arrays.sort(packets, caseInsensitiveReverse);	
		}

		final String prefix = new StringBuilder().append('4').append(pid.substring(1)).toString();

		try {
			for (String packet : packets) {
				packet = packet.replaceAll("[^A-Fa-f0-9]", "");
				if (!packet.startsWith(prefix)) {
					continue;
				}
				data = HexUtil.hexToBytes(packet.substring(prefix.length()));
				break;
			}
		} catch (NumberFormatException e) {
			ObdLog.warn(TAG, "getMainEcuPacket(): NumberFormatException" + ", rsp=" + response);
		}

		return data;
	}

	/**
	 * Reverses the argument order of compareToIgnoreCase to give a descending case-insensitive
	 * order.
	 */
	private final Comparator<String> caseInsensitiveReverse = new Comparator<String>() {
		@Override
		public final int compare(String lhs, String rhs) {
			return rhs.compareToIgnoreCase(lhs);
		}
	};

	/**
	 * An empty or null result removes the key, so codes that are no longer reported do not linger
	 * in the snapshot.
	 */
	private void storeRequestedDtc(ObdData data) throws IOException {
		String dtc = readDtc(ObdPid.REQ_DTC.code);
		if (!TextUtils.isEmpty(dtc)) {
			data.put(DataKey.REQ_DTC, dtc);
		} else {
			data.remove(DataKey.REQ_DTC);
		}
	}

	/**
	 * An empty or null pending list clears the previous value, as with requested DTCs.
	 */
	private void storePendingDtc(ObdData data) throws IOException {
		String dtc = readDtc(ObdPid.PENDING_DTC.code);
		if (!TextUtils.isEmpty(dtc)) {
			data.put(DataKey.PENDING_DTC, dtc);
		} else {
			data.remove(DataKey.PENDING_DTC);
		}
	}

	/**
	 * An empty or null permanent list clears the previous value, as with the other DTC readers.
	 */
	private void storePermanentDtc(ObdData data) throws IOException {
		String dtc = readDtc(ObdPid.PERMANENT_DTC.code);
		if (!TextUtils.isEmpty(dtc)) {
			data.put(DataKey.PERMANENT_DTC, dtc);
		} else {
			data.remove(DataKey.PERMANENT_DTC);
		}
	}

	/**
	 * Non-CAN protocols are decoded here line by line, CAN protocols go to DtcParser, and other
	 * protocols yield null. Only IOException propagates; any other error returns null because dtc
	 * is assigned last.
	 */
	private String readDtc(final String pid) throws IOException {
		String dtc = null;

		try {
			String response = ObdCommunicator.sendCommand(pid, output, input);

			// As with the clear command, every occurrence of the first character becomes '4', so a
			// code such as "07" turns into "47".
			String prefix = pid.replace(pid.charAt(0), '4');
			Logger.getLogger("dtc");

			switch(deviceInfo.protocol) {
			case SAE_J1850_PWM:
			case SAE_J1850_VPW:
			case ISO_9141_2:
			case ISO_14230_4_SI:
			case ISO_14230_4_FI:
				ArrayList<String> lines = new ArrayList<String>();
				for(String line : response.split("\r")) {
					// The prefix is cut by length alone, and the text is not compared; a line
					// shorter than the prefix throws, and null is returned.
					line = line.substring(prefix.length());
					lines.add(line);
				}

				StringBuilder sb = new StringBuilder();
				for(String line : lines) {
					byte[] bytes = HexUtil.hexToBytes(line);
					// Codes are read as byte pairs, so 6 bytes give 3 codes and an odd trailing
					// byte is ignored.
					int len = bytes.length / 2;
					if(len > 0) {
						int begin = 0;
						for(int ix = 0; ix < len; ++ix) {
							byte upper = bytes[begin + (ix * 2)];                   
							byte lower = bytes[begin + (ix * 2) + 1];                   

							String code = String.format("%02X%02X", upper, lower);
							// All-zero pairs are padding and are skipped.
							if(!code.equals("0000")) {
								// The top nibble of the first byte selects the letter prefix,
								// which replaces the first hex digit. For example, 0x01 0x33 gives
								// "0133", firstDigit = 0, then dtcPrefix + "133".
								int firstDigit = (upper >> 4) & 0xF;
								String dtcPrefix = DtcParser.toDtcPrefix(firstDigit);
								code = dtcPrefix + code.substring(1);
								sb.append(code + ",");
							}
						}
					}
				}

				// With no codes the list is empty, substring throws, and the catch returns null.
				String codes = sb.toString();
				dtc = codes.substring(0, codes.length() - 1);
				break;

			case ISO_15765_4_11BIT_500K:
			case ISO_15765_4_29BIT_500K:
			case ISO_15765_4_11BIT_250K:
			case ISO_15765_4_29BIT_250K:
				dtc = DtcParser.parseDtcResponse(response, prefix);
				break;

			default:
				break;
			}

		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
		}

		return dtc;
	}

	/**
	 * Only DIESEL counts; other fuel types match neither this nor isGasolineOrLpg.
	 */
	private boolean isDiesel() {
		if (config.fuelType == FuelType.DIESEL)
			return true;

		return false;
	}

	/**
	 * GASOLINE and LPG share the same fuel-method rules and PID filtering.
	 */
	private boolean isGasolineOrLpg() {
		if (config.fuelType == FuelType.GASOLINE ||
				config.fuelType == FuelType.LPG) {
			return true;
		}

		return false;
	}

	/**
	 * Every callback is invoked on this scan thread, so implementations must hand work to other
	 * threads themselves.
	 */
	public static interface ScanListener {
		/**
		 * Speed is an int; absent values arrive as 0 during discovery and -1 during polling.
		 */
		public void onRpmAndSpeed(ScanThread thread, float rpm, int speed);
		/**
		 * state is one of the VehicleEngineStatus values ON, READY or OFF.
		 */
		public void onEngineState(ScanThread thread, int state);
		public void onData(ScanThread thread, ObdData data);
		public void onDistanceSupport(ScanThread thread, boolean support, 
				String logOutput);

		/**
		 * Fired just before polling ends with an InterruptedIOException, which is then followed by
		 * onScanFailed.
		 */
		public void onEngineOff(ScanThread thread);
		/**
		 * Fired before discovery fails with an IOException, which is then followed by
		 * onScanFailed.
		 */
		public void onInsufficientPids(ScanThread thread);

		public void onScanFailed(ScanThread thread);
	}
}
