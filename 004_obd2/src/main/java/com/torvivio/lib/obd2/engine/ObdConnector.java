/*
 * Runs on its own thread to open a Bluetooth RFCOMM socket to one device and reports the outcome
 * through ConnectionListener, whose field run() reads at each outcome. start() launches run() and,
 * when ScanOptions.enabled, registers a receiver that confirms pairing requests for this device.
 * run() first tries a socket built from the UUID in sppUuid. If config.portConnectionEnabled, it
 * then tries one built by reflection on a looked-up channel, and a timer that raises timedOut
 * watches each attempt. The method that works is stored in config.connectionMethod and the socket
 * goes to onConnected; every other outcome ends in onConnectFailed.
 */
package com.torvivio.lib.obd2.engine;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.io.ObdLog;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ObdConnector extends Thread {
	/**
	 * The timer only raises timedOut and may notify; it does not interrupt a blocking connect, so
	 * a success arriving later is closed and reported as a failure.
	 */
	private final static int DEFAULT_TIMEOUT_MS = 20000; // 20sec

	private final static UUID sppUuid = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final String pairingRequestAction = "android.bluetooth.device.action.PAIRING_REQUEST";
	private final String pairingVariantExtra = "android.bluetooth.device.extra.PAIRING_VARIANT";

	/**
	 * In config.connectionMethod, 0 tries both methods, 1 marks the UUID method and this value the
	 * port method; a success writes its value back, so the next run with that config tries only
	 * that method.
	 */
	private final int portMethodId = 3;

	private final Context context;
	private final ObdConfig config;
	private final BluetoothDevice device;

	private final Bundle extras;

	/**
	 * Checked before each attempt and before reporting; setting it does not interrupt a connect
	 * that is already blocking.
	 */
	AtomicBoolean cancelled = new AtomicBoolean(false);
	private AtomicBoolean timedOut = new AtomicBoolean(false);

	public interface ConnectionListener {
		void onConnected(ObdConnector connector,
				BluetoothSocket connectedSocket, Bundle extras);

		void onConnectFailed(ObdConnector connector, Bundle extras);

		void onBluetoothOff(ObdConnector connector);

		void onTimeout(ObdConnector connector);
	}

	ConnectionListener listener;
	/**
	 * Shared by all connectors: the pause after a successful connect before the socket is
	 * reported.
	 */
	public static int connectDelay = 500;

	public ObdConnector(Context context, ObdConfig config,
			BluetoothDevice device, Bundle extras) {
		super("obd-connector");

		this.context = context;
		this.config = config;
		this.device = device;
		// Handed back in onConnected and onConnectFailed so the caller can match a result to its
		// request.
		this.extras = new Bundle(extras);
	}

	@Override
	public final synchronized void start() {
		super.start();

		// The pairing receiver exists only when ScanOptions.enabled, and run() removes it at the
		// end in that same case.
		if (!ScanOptions.enabled)
			return;

		if (pairingReceiver == null) {
			pairingReceiver = new BroadcastReceiver() {

				@Override
				public final void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (pairingRequestAction.equals(action)) {
						final BluetoothDevice device = intent
								.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						final int variant = intent.getIntExtra(
								pairingVariantExtra, -1);

						ObdLog.debug("obd-connector",
								"@ACTION_PAIRING_REQUEST: device=" + device
										+ ", variant=" + variant);

						// only the device this connector connects to is confirmed
						if (device == null || !device.equals(ObdConnector.this.device))
							return;

						// Only the confirmation variants are answered; PIN and any other variant
						// are ignored.
						switch (variant) {
						case BluetoothDevice.PAIRING_VARIANT_PASSKEY_CONFIRMATION:
						case 3:
							// confirm the pairing through the hidden API
							try {
								Method method = device.getClass().getMethod(
										"setPairingConfirmation",
										boolean.class);
								method.invoke(device, true);

								ObdLog.debug("obd-connector",
										"setPairingConfirmation() method invoked!");
							} catch (Exception e) {
								ObdLog.error("obd-connector",
										"failed to invoke setPairingConfirmation() method");
							}
							break;
						case BluetoothDevice.PAIRING_VARIANT_PIN:
						default:
							break;
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(pairingRequestAction);

			try {
				// A failed registration is only logged, and the connection attempt goes ahead
				// without auto-confirmation.
				context.registerReceiver(pairingReceiver, filter);
			} catch (Exception e) {
				ObdLog.warn("obd-connector",
						"failed to register pairing receiver");
			}
		}
	}

	@Override
	public final void run() {
		cancelled.set(false);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, both onBluetoothOff and onConnectFailed fire, and the receiver is
		// removed before returning.
		if (adapter.getState() != BluetoothAdapter.STATE_ON) {
			ObdLog.warn("obd-connector", "BT is not ON");
			if (listener != null) {
				listener.onBluetoothOff(this);
				listener.onConnectFailed(this, extras);
			}
			unregisterPairingReceiver();
			return;
		}

		ObdLog.debug("obd-connector", "Connect to " + device + ": auth="
				+ config.authEnabled + ", encrypt=" + config.encryptEnabled);

		if (device == null) {
			ObdLog.error("obd-connector", "\n\n mDevice is NULL\n\n");
			if (listener != null) {
				listener.onConnectFailed(this, extras);
			}
			unregisterPairingReceiver();
			return;
		}

		long timeStarted = System.nanoTime();
		BluetoothSocket socket = null;
		int connectMethod = config.connectionMethod;

		// The do-while(false) lets each break jump straight to the reporting code below.
		do {
			if (cancelled.get())
				break;

			// UUID's method
			if (connectMethod == 0 || connectMethod == 1) {
				ObdLog.debug("obd-connector", "Try connect with official method...");

				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}

				// Each attempt gets its own timer, and timedOut is cleared first so an earlier
				// attempt's flag cannot carry over.
				timedOut.set(false);
				Timer timer = startTimeoutTimer();

				socket = createSocketByUuid(device, sppUuid,
						config.authEnabled);
				boolean connected = connectSocket(socket, connectDelay);
				if (!connected) {
					socket = null;
				} else {
					connectMethod = 1;
				}

				timer.cancel();
			}

			// A timeout on the UUID attempt also skips the port attempt, so the run gives up
			// instead of spending another full timeout.
			if (cancelled.get() || socket != null || timedOut.get()) {
				break;
			}

			// Port method
			if (config.portConnectionEnabled
					&& (connectMethod == 0 || connectMethod == portMethodId)) {
				ObdLog.debug("obd-connector", "Try connect with PORT method...");

				if (adapter.isDiscovering()) {
					adapter.cancelDiscovery();
				}

				timedOut.set(false);
				Timer timer = startTimeoutTimer();

				int port = findServiceChannel(device);
				if (port < 0)
					port = 1;
				socket = createSocketByPort(device, port,
						config.authEnabled, config.encryptEnabled);

				boolean connected = connectSocket(socket, connectDelay);
				if (!connected) {
					socket = null;
				} else {
					connectMethod = portMethodId;
				}

				timer.cancel();
			}
		} while (false);

		if (socket != null)
			ObdLog.debug("obd-connector", "Socket connected!");
		else
			ObdLog.debug("obd-connector", "Failed to connect socket!");

		long timeEnded = System.nanoTime();
		ObdLog.debug(
				"obd-connector",
				"elapsed time to connect: "
						+ ((timeEnded - timeStarted) / 1000000) + "ms");

		// A socket that connected after cancel or after the timer fired is closed here, so a late
		// success is never reported as connected.
		if (cancelled.get() || timedOut.get() || socket == null) {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
			if (listener != null) {
				listener.onConnectFailed(this, extras);
			}
		} else {
			ObdLog.debug("obd-connector", "connection method:" + connectMethod);
			config.connectionMethod = connectMethod;
			if (listener != null) {
				listener.onConnected(this, socket, extras);
			}
		}

		if (ScanOptions.enabled) {
			unregisterPairingReceiver();
		}

		ObdLog.debug("obd-connector", "obd-connector :: exit!");
		long timeConnected = System.nanoTime();
		ObdLog.debug(
				"obd-connector",
				"elapsed time to connected: "
						+ ((timeConnected - timeStarted) / 1000000) + "ms");
	}

	private BroadcastReceiver pairingReceiver;

	/**
	 * Synchronized with start() so the field is not swapped concurrently; errors are ignored and
	 * the field is nulled, making later calls no-ops.
	 */
	final synchronized void unregisterPairingReceiver() {
		if (pairingReceiver != null) {
			try {
				context.unregisterReceiver(pairingReceiver);
			} catch (Exception e) {
			}
			pairingReceiver = null;
		}
	}

	private Timer startTimeoutTimer() {
		Timer connectionWaitingTimer = new Timer();
		connectionWaitingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				timedOut.set(true);

				// The flag is always set, but onTimeout is sent only when
				// config.bluetoothControlAllowed.
				if (config.bluetoothControlAllowed) {
					ObdLog.warn("obd-connector", "Connection timeout...");
					if (listener != null) {
						listener.onTimeout(ObdConnector.this);
					}
				}
			}
		}, DEFAULT_TIMEOUT_MS);

		return connectionWaitingTimer;
	}

	/**
	 * create BluetoothSocket using SPP service UUID.
	 * 
	 * @param device
	 *            target device
	 * @param authEnabled
	 *            auth enabled or not
	 */
	@SuppressLint("NewApi")
	private static BluetoothSocket createSocketByUuid(BluetoothDevice device,
			UUID uuid, boolean authEnabled) {
		try {
			BluetoothSocket tmpSocket = null;

			// Without auth on SDK levels below GINGERBREAD_MR1 no socket is made, and
			// connectSocket treats the null as a failed attempt.
			if (authEnabled) {
				tmpSocket = device.createRfcommSocketToServiceRecord(uuid);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
				tmpSocket = device.createInsecureRfcommSocketToServiceRecord(uuid);
			}

			return tmpSocket;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * create BluetoothSocket via port
	 * 
	 * @param device
	 *            target device
	 * @param port
	 *            service RFCOMM port
	 * @param authEnabled
	 *            auth enabled or not
	 */
	private static BluetoothSocket createSocketByPort(BluetoothDevice device,
			int port, boolean authEnabled, boolean encryptEnabled) {
		// Reflection reaches BluetoothSocket's non-public constructor and its TYPE_RFCOMM constant
		// to build an RFCOMM socket on a given channel with a null UUID; any reflection or
		// construction error is logged and yields null.
		try {
			// getting constructor method of BluetoothSocket
			Constructor<BluetoothSocket> constructor = BluetoothSocket.class
					.getDeclaredConstructor(int.class, int.class,
							boolean.class, boolean.class, BluetoothDevice.class,
							int.class, ParcelUuid.class);
			if (constructor == null)
				return null;
			constructor.setAccessible(true);

			// getting TYPE_RFCOMM field
			Field typeRfcommField = BluetoothSocket.class
					.getDeclaredField("TYPE_RFCOMM");
			typeRfcommField.setAccessible(true);
			int rfcommTypeConstant = (Integer) typeRfcommField.get(null);

			// creating socket
			return constructor.newInstance(rfcommTypeConstant, -1,
					authEnabled, encryptEnabled, device, port, null);
		} catch (Exception e) {
			ObdLog.error("obd-connector", "createRfcommSocket(): failed, port="
					+ port + ", uuid=" + null + ", auth=" + authEnabled
					+ ", encrypt=" + encryptEnabled);
		}

		return null;
	}

	/**
	 * find service channel to rfcomm socket.
	 * 
	 * @param device
	 *            target device
	 * @return port of service if available, -1 otherwise
	 */
	private static int findServiceChannel(BluetoothDevice device) {
		try {
			// getting hidden getServiceChannel method of BluetoothDevice
			Method getServiceChannelMethod = device.getClass().getMethod(
					"getServiceChannel", ParcelUuid.class);
			// The UUID in sppUuid is passed to the looked-up method; a null result or any error
			// gives -1, which run() replaces with channel 1.
			Integer channel = (Integer) getServiceChannelMethod.invoke(device,
					new ParcelUuid(sppUuid));
			return channel != null ? channel.intValue() : -1;
		} catch (Exception e) {
			ObdLog.debug("obd-connector", "getServiceChannel(): failed");
		}

		return -1;
	}

	/**
	 * connect bluetooth socket and return connection success or not.
	 * 
	 * @return true if connection success
	 */
	private static boolean connectSocket(BluetoothSocket socket, int delayMs) {
		// connect() blocks until linked or failed; on success the thread sleeps delayMs before
		// returning true, and on any failure the socket is closed here so callers can simply drop
		// the reference.
		if (socket == null)
			return false;

		try {
			socket.connect();
			SystemClock.sleep(delayMs);
			return true;
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e1) {
			}

			return false;
		} catch (Exception e) {
			ObdLog.error("obd-connector",
					"uncaught exception while connecting bluetooth socket");
			try {
				socket.close();
			} catch (IOException e1) {
			}

			return false;
		}
	}
}
