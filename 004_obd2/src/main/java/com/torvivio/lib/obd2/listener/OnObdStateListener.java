package com.torvivio.lib.obd2.listener;

import android.bluetooth.BluetoothDevice;

import com.torvivio.lib.obd2.engine.ObdEngine;

/**
 * Every callback passes the engine that raised it, so one listener can tell several engines apart.
 */
public interface OnObdStateListener {
    /**
     * OBD state
     */
    enum ObdState {
        IDLE, CONNECTING, CONNECTED, INITIALIZING, READY_TO_SCAN, SCANNING, SCAN_STOPPED, RECONNECTING, DISCONNECTED, BT_DISABLED, UNKNOWN
    }

    /**
     * Callback when OBD state changed.
     */
    void onObdStateChanged(ObdEngine obdEngine, ObdState state);


    /**
     * Callback when vehicle's engine status changed.
     */
    void onVehicleEngineStatusChanged(ObdEngine obdEngine, int runningState);

    /**
     * Callback when the connected OBD device is not supported.
     */
    void onObdDeviceNotSupported(ObdEngine obdEngine, String deviceName);

    /**
     * Callback when OBD device does not support the protocol.
     */
    void onObdProtocolNotSupported(ObdEngine obdEngine, String deviceVersion);


    /**
     * Callback when the connected OBD device does not support enough PIDs.
     */
    void onInsufficientPid(ObdEngine obdEngine);

    /**
     * Callback telling whether the connected OBD device supports the distance of the vehicle.
     */
    void onEngineDistanceSupported(ObdEngine obdEngine, boolean isSupported, String response);

    /**
     * Callback when OBD connection attempt is failed.
     */
    void onConnectionFailure(ObdEngine obdEngine, int failureCount);

    /**
     * Callback when the Bluetooth device cannot be connected.
     */
    void onCannotConnect(ObdEngine obdEngine, BluetoothDevice pairedDevice, boolean isSSP);

}
