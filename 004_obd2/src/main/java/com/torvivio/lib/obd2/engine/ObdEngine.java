/*
 * Runs an OBD-II session with a Bluetooth adapter as a state machine on a Handler's looper, moving
 * through IDLE, CONNECTING, CONNECTED, INITIALIZING, INITIALIZED and SCANNING. Public calls only
 * post numbered messages, and handleMessage sends each one to the handler method for it. A
 * connector thread, an initializer thread and a scan thread do the blocking work and report back
 * through listener objects. Those listeners first check that the reporting thread is still the
 * current one, then mostly post messages, so state and socket changes happen on the looper. The
 * socket and buffered streams opened on connect are shared with the initializer and scan threads
 * until closeStreams drops them.
 */
package com.torvivio.lib.obd2.engine;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.defs.DeviceInfo;
import com.torvivio.lib.obd2.defs.VehicleEngineStatus;
import com.torvivio.lib.obd2.io.ObdLog;
import com.torvivio.lib.obd2.io.ProfileStore;
import com.torvivio.lib.obd2.listener.OnObdDataListener;
import com.torvivio.lib.obd2.listener.OnObdExtraDataListener;
import com.torvivio.lib.obd2.listener.OnObdStateListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import junit.framework.Assert;

/**
 * All state changes run in handleMessage on the looper passed to the constructor, so callers on
 * other threads go through the message-posting methods.
 */
public class ObdEngine extends Handler {
	/**
	 * Negative codes passed as the error argument of OnObdErrorListener.onError.
	 */
	public static final int OBD_ERROR_IO = -1000;
	public static final int OBD_ERROR_BUSINIT = -1001;
	public static final int OBD_ERROR_NO_DATA = -1002;
	
	/**
	 * Called from scanListener.onEngineOff, on whatever thread invokes the scan listener, not
	 * through the handler.
	 */
	public interface OnObdErrorListener {
		void onError(ObdEngine engine, int error, int errorExtra);
	}
	
	/**
	 * Engine-side lifecycle; listeners see the separate OnObdStateListener.ObdState values, which
	 * also include DISCONNECTED, RECONNECTING and SCAN_STOPPED.
	 */
	protected enum ConnectionState {
        IDLE, CONNECTING, CONNECTED, INITIALIZING, INITIALIZED, SCANNING
	}

    final String logTag = "obd-engine";

    protected Context context;
    protected BluetoothDevice device;	// currently connecting/connected device
	/**
	 * Changed only inside the handler methods; isScanning reads it from any thread.
	 */
	protected ConnectionState state = ConnectionState.IDLE;
	protected DeviceInfo deviceInfo;

	/**
	 * Each worker reference is null when no worker is running, and the listener callbacks compare
	 * against it to drop reports from a thread that was already replaced or stopped.
	 */
	protected ObdConnector connectThread;
	protected ObdInitializer initThread;
	protected ScanThread scanThread;
	
	/**
	 * Set in onConnected and cleared by closeStreams, together with the two streams below.
	 */
	protected BluetoothSocket socket;
	protected BufferedInputStream inputStream;
	protected BufferedOutputStream outputStream;
	
	/**
	 * Reset to UNKNOWN when a connect starts from IDLE; setVehicleEngineStatus notifies only when
	 * the value changes.
	 */
	protected int vehicleEngineStatus = VehicleEngineStatus.UNKNOWN;

	/**
	 * Consecutive socket failures; reset when a connect starts from IDLE and again once a socket
	 * is obtained.
	 */
	protected int connectionFailureCount;
	
	protected final ObdConfig config;
	protected final EngineProfile engineProfile;

	/**
	 * Starts with zero permits and gets one when the RELEASE message is handled, which lets
	 * releaseAndJoin block until shutdown.
	 */
	protected final Semaphore releaseSignal = new Semaphore(0);

	/**
	 * Available data listeners
	 */
	protected final ArrayList<OnObdStateListener> stateListeners = new ArrayList<OnObdStateListener>();
	/**
	 * Each listener list is locked on itself, both here and while notifying; ArrayList keeps
	 * duplicates, so a listener added twice is called twice.
	 */
	protected final ArrayList<OnObdDataListener> dataListeners = new ArrayList<OnObdDataListener>();
	protected final ArrayList<OnObdExtraDataListener> extraDataListeners = new ArrayList<OnObdExtraDataListener>();

	protected final ArrayList<OnObdErrorListener> errorListeners = new ArrayList<OnObdErrorListener>();
	

	/**
	 * The looper decides which thread runs handleMessage, and the profile is first built from a
	 * default ObdConfig. The connectDelay assignment is to a static field, so it applies to every
	 * ObdConnector.
	 */
	public ObdEngine(Context context, Looper looper) {
		super(looper);
		this.config = new ObdConfig();
        this.engineProfile = new EngineProfile().applyConfig(this.config);
		this.context = context;

		ObdConnector.connectDelay = 500;
	}

	/**
	 * Returns a clone, not the live config; changes take effect only through setConfig.
	 */
	public ObdConfig getConfig() {
		return config.clone();
	}

	/**
	 * Copies the values into the held config, which the scan thread also holds, reapplies them to
	 * the engine profile, and saves carId, fuel type, connection method and hybrid flag to the
	 * private "obd-engine" preferences.
	 */
	public void setConfig(ObdConfig config) {
		this.config.set(config);
		engineProfile.applyConfig(config);
		Assert.assertNotNull(config);
		SharedPreferences.Editor editor = this.context.getSharedPreferences("obd-engine", Context.MODE_PRIVATE).edit();
		editor.putString("PROFILE_CAR_ID", config.carId);
		editor.putInt("PROFILE_FUEL_TYPE", config.fuelType.getValue());
		editor.putInt("PROFILE_CONNECTION_METHOD", config.connectionMethod);
		editor.putBoolean("PROFILE_HYBRID", config.hybrid);
		ProfileStore.commit(editor);
	}
	
	/**
	 * Registration may happen from any thread, because it takes the same list lock as the notify
	 * loops.
	 */
	public void registerOnStateListener(OnObdStateListener listener) {
		synchronized (stateListeners) {
			stateListeners.add(listener);
		}
	}

	public void unregisterOnStateListener(OnObdStateListener listener) {
		synchronized (stateListeners) {
			stateListeners.remove(listener);
		}
	}

	public void registerOnDataListener(OnObdDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.add(listener);
		}
	}

	public void unregisterOnDataListener(OnObdDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.remove(listener);
		}
	}
	
	public void registerOnExtraDataListener(OnObdExtraDataListener listener) {
		synchronized (extraDataListeners) {
			extraDataListeners.add(listener);
		}
	}
	
	public void unregisterOnExtraDataListener(OnObdExtraDataListener listener) {
		synchronized (extraDataListeners) {
			extraDataListeners.remove(listener);
		}
	}
	
	public void registerOnErrorListener(OnObdErrorListener listener) {
		synchronized (errorListeners) {
			errorListeners.add(listener);
		}
	}
	
	public void unregisterOnErrorListener(OnObdErrorListener listener) {
		synchronized (errorListeners) {
			errorListeners.remove(listener);
		}
	}
	
    /**
     * SCANNING is entered in onScan and left on stop, IO error, insufficient PIDs or disconnect.
     */
    public boolean isScanning() {
        return state == ConnectionState.SCANNING;
    }

	/**
	 * The Bundle carrying autoScan is copied into every later message of the chain (retry,
	 * CONNECTED, INITIALIZE, INITIALIZED), so onInitialized can still read it.
	 */
	public void connect(BluetoothDevice device, boolean scan) {
		Message msg = obtainMessage(1, device);
        Bundle args = new Bundle();
        args.putBoolean("autoScan", scan);
        msg.setData(args);
        sendMessage(msg);
	}

    /**
     * Handled by onDisconnect, which stops whatever the current state has running.
     */
    public void disconnect() {
        sendEmptyMessage(4);
    }

	/**
	 * Accepted only once initialization has finished (INITIALIZED); in any other state it is
	 * dropped.
	 */
	public void scan() {
        sendEmptyMessage(8);
	}
	
	public void stopScan() {
        sendEmptyMessage(9);
    }
	
	/**
	 * Calls the scan thread directly instead of posting; while no scan thread exists the request
	 * is dropped.
	 */
	public void clearStoredDTC() {
		if (scanThread != null) {
			scanThread.requestClearDtc();
		}
	}
	
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	/**
	 * Posts RELEASE without waiting; the looper quits after handling it.
	 */
	public void release() {
        sendEmptyMessage(14);
	}

	/**
	 * Blocks until the RELEASE handler frees a permit. Calling it on the engine's own looper
	 * thread would block the thread that must handle that message. If interrupted, it returns
	 * early without waiting.
	 */
	public void releaseAndJoin() {
        sendEmptyMessage(14);
        try { ObdLog.verbose(logTag, "wait release...");
            releaseSignal.acquire();
            ObdLog.verbose(logTag, "released!");
        } catch (InterruptedException e) { }
    }
	
	/**
	 * Null while no socket is open.
	 */
	public BufferedInputStream getInputStream() {
		return inputStream;
	}
	
    public BufferedOutputStream getOutputStream() {
		return outputStream;
	}
		
    @Override
    public void handleMessage(Message msg) {
    	if (msg.what != 10 && msg.what != 11) {
        	String msgName;
        	switch (msg.what) {
        	case 1: 	msgName = "CONNECT"; break;
        	case 2:		msgName = "NOT_CONNECTED"; break;
        	case 3:		msgName = "CONNECTED"; break;
        	case 4:		msgName = "DISCONNECT"; break;
        	case 5:		msgName = "INITIALIZE"; break;
        	case 6:		msgName = "NOT_INITIALIZED"; break;
        	case 7:		msgName = "INITIALIZED"; break;
        	case 8:		msgName = "SCAN"; break;
        	case 9:		msgName = "STOP"; break;
        	case 10:	msgName = "OBD_DATA"; break;
        	case 11:	msgName = "OBD_EXTRA_DATA"; break;
        	case 12:	msgName = "IO_ERROR"; break;
        	case 13:	msgName = "INSUFFICIENT_PID"; break;
        	case 14:	msgName = "RELEASE"; break;
        	default:	msgName = "UNKNOWN";
        	
        	}
            ObdLog.debug(logTag, msgName+"@"+state);
    	}
    	
        switch (msg.what) {
        case 1: onConnect(msg); break;
        case 2: onNotConnected(msg); break;
        case 3: onConnected(msg); break;
        case 4: onDisconnect(); break;
        case 5: onInitialize(msg); break;
        case 6: onNotInitialized(msg); break;
        case 7: onInitialized(msg); break;
        case 8: onScan(); break;
        case 9: onStopScan(); break;
        case 12: onIoError(); break;
        case 13: onInsufficientPid(); break;
        // RELEASE stops scanning first, so state falls back to INITIALIZED, then disconnects and
        // notifies IDLE. After that it clears only the state and data lists, quits the looper and
        // frees the releaseAndJoin waiter.
        case 14: onStopScan(); onDisconnect(); stateListeners.clear(); dataListeners.clear(); getLooper().quit(); releaseSignal.release(); ObdLog.debug(logTag, "obd-engine :: exit!"); break;
        }

        super.handleMessage(msg);
    }

    /**
     * Accepted only in IDLE or CONNECTING. From IDLE it resets the counters. In CONNECTING with a
     * live connector the request is ignored. In CONNECTING with no connector, it is a scheduled
     * retry and keeps the failure count.
     */
    private void onConnect(Message msg) {
        if (state != ConnectionState.IDLE && state != ConnectionState.CONNECTING)
            return;

        BluetoothDevice device = (BluetoothDevice) msg.obj;
        if (state == ConnectionState.IDLE) {
            // initialize connection state
            connectionFailureCount = 0;
            vehicleEngineStatus = VehicleEngineStatus.UNKNOWN;
        } else if (state == ConnectionState.CONNECTING && connectThread != null) {
            // if connect thread was running, ignore this message
            ObdLog.warn(logTag, "ignore connect: in connecting state");
            return;
        }

        // Makes sure connectThread is null, so the check below always starts a fresh connector.
        stopConnectThread();
        
        this.device = device;

        state = ConnectionState.CONNECTING;
        // A copy of the data, so the original message's Bundle can be recycled without losing
        // autoScan.
        Bundle args = new Bundle(msg.getData());
        if (connectThread == null) {
            connectThread = new ObdConnector(context, config, device, args);
            connectThread.listener = connectListener;
            connectThread.start();
        }

        synchronized(stateListeners) {
            for (OnObdStateListener l : stateListeners) {
                l.onObdStateChanged(this, OnObdStateListener.ObdState.CONNECTING);
            }
        }
    }

    /**
     * Example with maxConnectionFailureCount 3: failures one and two each post a retry after 1000
     * ms, and the third reports onCannotConnect and returns to IDLE.
     */
    private void onNotConnected(Message msg) {
        if (state != ConnectionState.CONNECTING)
            return;

        stopConnectThread();

        // retry connect
        connectionFailureCount++;
        ObdLog.debug(logTag,"handleNotConnected(): mConnectionFailureCount=" + connectionFailureCount + "/" + config.maxConnectionFailureCount);

        synchronized(stateListeners) {
            for (OnObdStateListener l : stateListeners)
                l.onConnectionFailure(this, connectionFailureCount);
        }

        if (connectionFailureCount < config.maxConnectionFailureCount) {
            final int retryDelayInMs = 1000;
            // Uses the device field kept by onConnect. The retry arrives in CONNECTING with
            // connectThread null, so onConnect starts a new connector.
            Message retry = obtainMessage(1, device);
            retry.setData(new Bundle(msg.getData()));
            sendMessageDelayed(retry, retryDelayInMs);
        } else {
            // if cannot connect, notify to listeners
            synchronized (stateListeners) {
                for (OnObdStateListener l : stateListeners)
                    l.onCannotConnect(this, device, false);
            }

            device = null;
            state = ConnectionState.IDLE;
        }
    }

    /**
     * A socket that arrives outside CONNECTING, for example after a disconnect, is closed here so
     * it is not left open.
     */
    private void onConnected(Message msg) {
        if (state != ConnectionState.CONNECTING) {
            ObdLog.warn(logTag,"CONNECTED message in invalid state -> close socket!");
            BluetoothSocket socket = (BluetoothSocket) msg.obj;
            try { socket.close(); } catch( IOException e ) { }
            return;
        }

        socket = (BluetoothSocket) msg.obj;
        stopConnectThread();

        // initialize connection count info
        connectionFailureCount = 0;
        try {
            inputStream = new BufferedInputStream(socket.getInputStream());
            outputStream = new BufferedOutputStream(socket.getOutputStream());
            // Drops bytes the adapter already sent, so initialization starts reading fresh
            // replies.
            inputStream.skip(inputStream.available());

            // change connection state
            state = ConnectionState.CONNECTED;
            synchronized(stateListeners) {
                for (OnObdStateListener l : stateListeners) {
                    l.onObdStateChanged(this, OnObdStateListener.ObdState.CONNECTED);
                }
            }

            Message init = obtainMessage(5);
            init.setData(new Bundle(msg.getData()));
            sendMessage(init);
        } catch (Exception e) {
            ObdLog.errorWithCause(logTag, "failed to get IO streams", e);
            closeStreams();

            // Stream setup failure is treated as a connection failure; state is still CONNECTING,
            // so onNotConnected counts it and may retry.
            Message failedMsg = obtainMessage(2);
            failedMsg.setData(new Bundle(msg.getData()));
            sendMessage(failedMsg);
        }
    }

    /**
     * What gets cleaned up depends on the state. Removing message 1 cancels a pending delayed
     * retry, and removing message 5 cancels a queued initialization. The method always ends in
     * IDLE and notifies, even when already idle.
     */
    private void onDisconnect() {
        // close socket and terminate ObdConnector if running
        if (state == ConnectionState.CONNECTING) {
            removeMessages(1);
            stopConnectThread();
        } else if (state == ConnectionState.CONNECTED) {
            closeStreams();
        } else if (state == ConnectionState.INITIALIZING) {
            removeMessages(5);
            if (initThread != null) {
                initThread.cancel();
                // Waits at most one second; the reference is dropped either way, so a late report
                // from that thread fails the identity check.
                try { initThread.join(1000); } catch (InterruptedException e) { }
                initThread = null;
            }

            closeStreams();
        } else if (state == ConnectionState.INITIALIZED) {
            closeStreams();
        } else if (state == ConnectionState.SCANNING) {
            stopScanThread();
            closeStreams();
        }

        device = null;
        state = ConnectionState.IDLE;
        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners)
                l.onObdStateChanged(this, OnObdStateListener.ObdState.IDLE);
        }
    }

    /**
     * Also accepts INITIALIZING, and creates an initializer only when none exists, so a repeated
     * INITIALIZE does not start a second one.
     */
    private void onInitialize(Message msg) {
        if (state != ConnectionState.CONNECTED && state != ConnectionState.INITIALIZING)
            return;

        state = ConnectionState.INITIALIZING;

        BufferedInputStream ins = inputStream;
        BufferedOutputStream outs = outputStream;
        Bundle args = msg.getData();
        if (initThread == null) {
            initThread = new ObdInitializer(context, config, ins, outs, args);
            initThread.setListener(initListener);
            initThread.start();
        }

        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners)
                l.onObdStateChanged(this, OnObdStateListener.ObdState.INITIALIZING);
        }
    }

    private void onNotInitialized(Message msg) {
        if (state == ConnectionState.INITIALIZING) {
            // failed to initialize obd -> close streams, then reconnect or give up depending on the error
            Bundle args = msg.getData();
            // The code string is the enum name written by initListener.onInitError, so valueOf
            // turns it back into the same constant.
            ObdInitializer.InitErrorType error = ObdInitializer.InitErrorType.valueOf(args.getString("errorCode"));
            String errorMessage = args.getString("reason");
            ObdLog.warn(logTag,"handleNotInitialized(): error=" + error);
            // Only an IO error reconnects, after 1000 ms, keeping the device. onConnected has
            // already reset connectionFailureCount, and this path does not increase it.
            if (error == ObdInitializer.InitErrorType.IO_ERROR) {
                closeStreams();
                state = ConnectionState.CONNECTING;

                final int retryDelayInMs = 1000;
                Message retry = obtainMessage(1, device);
                retry.setData(new Bundle(msg.getData()));
                sendMessageDelayed(retry, retryDelayInMs);

                synchronized(stateListeners) {
                    for (OnObdStateListener l : stateListeners) {
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.DISCONNECTED);
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.RECONNECTING);
                    }
                }
            } else if (error == ObdInitializer.InitErrorType.NOT_SUPPORT_DEVICE) {
                closeStreams();
                device = null;
                state = ConnectionState.IDLE;
                synchronized(stateListeners) {
                    for (OnObdStateListener l : stateListeners) {
                        l.onObdDeviceNotSupported(this, errorMessage);
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.DISCONNECTED);
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.IDLE);
                    }
                }
            } else if (error == ObdInitializer.InitErrorType.NOT_SUPPORT_PROTOCOL) {
                closeStreams();

                device = null;
                state = ConnectionState.IDLE;
                synchronized(stateListeners) {
                    for (OnObdStateListener l : stateListeners) {
                        l.onObdProtocolNotSupported(this, errorMessage);
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.DISCONNECTED);
                        l.onObdStateChanged(this, OnObdStateListener.ObdState.IDLE);
                    }
                }
            } else {
                closeStreams();
                state = ConnectionState.IDLE;
                synchronized(stateListeners) {
                    for (OnObdStateListener l : stateListeners) {
                        l.onCannotConnect(this, device, false);
                    }
                }

                device = null;
            }
        }

        // Cleared in every state so the next INITIALIZE creates a new initializer; the old thread
        // is not joined.
        if (initThread != null) initThread = null;
    }

    /**
     * The DeviceInfo comes from the initializer as msg.obj and is stamped with the configured
     * connection method before listeners hear READY_TO_SCAN.
     */
    private void onInitialized(Message msg) {
        if (state == ConnectionState.INITIALIZING) {
            Bundle args = msg.getData();
            boolean scan = args.getBoolean("autoScan");
            deviceInfo = (DeviceInfo) msg.obj;
            deviceInfo.connectionMethod = config.connectionMethod;
            state = ConnectionState.INITIALIZED;
            synchronized (stateListeners) {
                for (OnObdStateListener l : stateListeners)
                    l.onObdStateChanged(this, OnObdStateListener.ObdState.READY_TO_SCAN);
            }

            // With autoScan set, scanning starts right away, with the same Bundle passed along.
            if (scan) {
                Message scanMsg = obtainMessage(8);
                scanMsg.setData(new Bundle(args));
                sendMessage(scanMsg);
            }
        }

        if (initThread != null) initThread = null;
    }

    /**
     * Scanning starts only from INITIALIZED. The scan thread gets the shared streams and the same
     * config and profile objects that setConfig updates in place.
     */
    private void onScan() {
        if (state != ConnectionState.INITIALIZED)
            return;

        state = ConnectionState.SCANNING;

        BufferedInputStream ins = inputStream;
        BufferedOutputStream outs = outputStream;
        DeviceInfo info = deviceInfo;
        ObdConfig config = this.config;
        EngineProfile profile = this.engineProfile;

        if (scanThread == null) {
            scanThread = new ScanThread(this, context, ins, outs, info, config, profile);
            scanThread.setListener(scanListener);
            scanThread.start();
        }

        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners)
                l.onObdStateChanged(this, OnObdStateListener.ObdState.SCANNING);
        }
    }

    /**
     * Returns to INITIALIZED with the connection still open, so scan can restart without
     * reconnecting. Queued data messages are dropped first.
     */
    private void onStopScan() {
        if (state != ConnectionState.SCANNING)
            return;

        removeMessages(10);
        stopScanThread();

        state = ConnectionState.INITIALIZED;

        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners)
                l.onObdStateChanged(this, OnObdStateListener.ObdState.SCAN_STOPPED);
        }
    }

	/**
	 * Runs on whichever thread calls the scan listener, not on the looper; null data is ignored.
	 */
	protected final void notifyData(ObdData data) {
		if (data == null) return;

        synchronized (dataListeners) {
			for (OnObdDataListener l : dataListeners)
				l.onObdData(this, data);
		}
	}
	
	protected final void notifyExtraData(float rpm, int speed) {
		synchronized (extraDataListeners) {
			for (OnObdExtraDataListener l : extraDataListeners)
				l.onObdExtraData(this, rpm, speed);
		}
	}
	
	/**
	 * Listeners are called before the field is updated, so during the callback the field still
	 * holds the old status.
	 */
	protected final void setVehicleEngineStatus(int status) {
		synchronized (this) {
			if (vehicleEngineStatus != status) {
				synchronized (stateListeners) {
					for (OnObdStateListener l : stateListeners)
						l.onVehicleEngineStatusChanged(this, status);
				}
				
				vehicleEngineStatus = status;
			}
		}
	}

    /**
     * A scan failure reconnects after 1000 ms to the same device with autoScan forced to true, so
     * scanning resumes after initialization.
     */
    private void onIoError() {
        if (state != ConnectionState.SCANNING) {
            return;
        }

        stopScanThread();
        closeStreams();

        state = ConnectionState.CONNECTING;

        final int retryDelay = 1000;
        Message retry = obtainMessage(1, device);
        Bundle args = new Bundle();
        args.putBoolean("autoScan", true);
        retry.setData(args);
        sendMessageDelayed(retry, retryDelay);

        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners) {
                l.onObdStateChanged(this, OnObdStateListener.ObdState.SCAN_STOPPED);
                l.onObdStateChanged(this, OnObdStateListener.ObdState.DISCONNECTED);
                l.onObdStateChanged(this, OnObdStateListener.ObdState.RECONNECTING);
            }
        }
    }

    /**
     * Too few supported PIDs ends the session in IDLE without a retry; the device field is left as
     * is.
     */
    private void onInsufficientPid() {
        if (state != ConnectionState.SCANNING)
            return;

        stopScanThread();
        closeStreams();

        state = ConnectionState.IDLE;

        synchronized (stateListeners) {
            for (OnObdStateListener l : stateListeners) {
                l.onInsufficientPid(this);
                l.onObdStateChanged(this, OnObdStateListener.ObdState.IDLE);
            }
        }
    }

    /**
     * Sets the connector's cancel flag and, if ScanOptions.unregisterOnCancel is set, removes its
     * pairing receiver. It then waits at most one second and drops the reference whether or not
     * the thread ended.
     */
    private void stopConnectThread() {
		if (connectThread != null) {
			connectThread.cancelled.set(true);
			if (ScanOptions.unregisterOnCancel) {
                connectThread.unregisterPairingReceiver();
			}

			try { connectThread.join(1000); } catch (InterruptedException e) { }
			connectThread = null;
		}
	}
	
    /**
     * Closes the input stream, then the output stream, then the socket, ignoring close errors.
     * Nulling each field makes repeated calls do nothing.
     */
    private void closeStreams() {
        if (inputStream != null) {
            try { inputStream.close(); } catch (Exception e) { }
            inputStream = null;
        }

        if (outputStream != null) {
            try { outputStream.close(); } catch (Exception e) { }
            outputStream = null;
        }

        if (socket != null) {
            try { socket.close(); } catch (IOException e) { }
            socket = null;
        }
    }
	
	/**
	 * Requests a stop, waits at most one second, and drops the reference so later reports from
	 * that thread are filtered out.
	 */
	private void stopScanThread() {
		if (scanThread != null) {
			scanThread.requestStop();
			
			try { scanThread.join(1000);} catch (InterruptedException e) { }
			scanThread = null;
		}
	}
	
	/**
	 * Called by connector threads. Results from the current connector become CONNECTED or
	 * NOT_CONNECTED messages; a socket from a stale connector is closed at once.
	 */
	protected final ObdConnector.ConnectionListener connectListener = new ObdConnector.ConnectionListener() {
		@Override
		public final void onConnected(ObdConnector t, BluetoothSocket socket, Bundle args) {
			if (connectThread == t) {
				Message con = obtainMessage(3, 0, 0, socket);
				con.setData(new Bundle(args));
				sendMessage(con);
			} else {
				ObdLog.warn(logTag,"close socket: socket connected but instance is not matched");
				try { socket.close(); } catch( IOException e ) { }
			}
		}
		
        @Override
        public final void onConnectFailed(ObdConnector t, Bundle args) {
			if (connectThread == t) {
				Message notCon = obtainMessage(2);
				notCon.setData(new Bundle(args));
				sendMessage(notCon);
			}
        }
        
        // A timeout notifies listeners directly with the timeout flag set and leaves the state
        // unchanged.
        @Override
        public final void onTimeout(ObdConnector t) {
			if (connectThread == t) {	// filter connect thread
				synchronized (stateListeners) {
					for (OnObdStateListener l : stateListeners)
						l.onCannotConnect(ObdEngine.this, device, true);
				}
			}
        }
        
        @Override
        public final void onBluetoothOff(ObdConnector t) {
			if (connectThread == t) {	// filter connect thread
				synchronized (stateListeners) {
					for (OnObdStateListener l : stateListeners)
						l.onObdStateChanged(ObdEngine.this, OnObdStateListener.ObdState.BT_DISABLED);
				}
			}
        }
    };
    
    /**
     * Turns initializer results into INITIALIZED or NOT_INITIALIZED messages, storing the error as
     * its enum name and the message under "reason".
     */
    protected final ObdInitializer.InitListener initListener = new ObdInitializer.InitListener() {
		@Override
        public final void onInitSuccess(ObdInitializer t, DeviceInfo deviceInfo, Bundle args) {
			if (initThread == t) {	// filter current thread
				Message inited = obtainMessage(7, deviceInfo);
				inited.setData(new Bundle(args));
				sendMessage(inited);
			}
        }
        
        @Override
        public final void onInitError(ObdInitializer t, ObdInitializer.InitErrorType error, String errorMessage, Bundle args) {
			if (initThread == t) {	// filter current thread
				Message notInited = obtainMessage(6);
				Bundle extras = new Bundle(args);
				extras.putString("errorCode", error.name());
				extras.putString("reason", errorMessage);
				notInited.setData(extras);
				sendMessage(notInited);
			}
        }
    };
    
	/**
	 * Scan failures become messages 12 and 13 for the looper. Data, RPM and speed, distance
	 * support and engine status go straight to listeners on the calling thread.
	 */
	protected final ScanThread.ScanListener scanListener = new ScanThread.ScanListener() {
		
		@Override
		public final void onScanFailed(ScanThread t) {
			if (scanThread == t) {
				sendEmptyMessage(12);
			}
		}
		
		@Override
		public final void onInsufficientPids(ScanThread t) {
			if (scanThread == t) {
				sendEmptyMessage(13);
			}
		}
		
		@Override
		public final void onData(ScanThread t, ObdData data) {
			if (scanThread == t) 
				notifyData(data);
		}
		
		@Override
		public final void onDistanceSupport(ScanThread t, boolean available, String logOutput) {
			if (scanThread == t) {
				synchronized (stateListeners) {
					for (OnObdStateListener l : stateListeners)
						l.onEngineDistanceSupported(ObdEngine.this, available, logOutput);
				}
			}
		}
		
		@Override
		public final void onRpmAndSpeed(ScanThread t, float rpm, int speed) {
			if (scanThread == t)
				notifyExtraData(rpm, speed);
		}
		
		@Override
		public final void onEngineState(ScanThread t, int state) {
			if (scanThread == t)
				setVehicleEngineStatus(state);
		}
		
		// An engine-off report reaches error listeners as OBD_ERROR_NO_DATA with extra -1 and does
		// not change the state.
		@Override
		public final void onEngineOff(ScanThread t) {
			if (scanThread == t) {
				synchronized (errorListeners) {
					for (OnObdErrorListener l : errorListeners) {
						l.onError(ObdEngine.this, OBD_ERROR_NO_DATA, -1);
					}
				}
			}
		}
	};
}
