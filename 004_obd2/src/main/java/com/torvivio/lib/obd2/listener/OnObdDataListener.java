package com.torvivio.lib.obd2.listener;

import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.engine.ObdEngine;

/**
 * Receives each pass of scanned and processed data, on the engine's scanner thread.
 */
public interface OnObdDataListener {
    void onObdData(ObdEngine obdEngine, ObdData data);
}
