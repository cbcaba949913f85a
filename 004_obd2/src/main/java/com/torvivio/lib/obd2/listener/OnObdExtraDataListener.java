package com.torvivio.lib.obd2.listener;

import com.torvivio.lib.obd2.engine.ObdEngine;

/**
 * Receives the engine speed (rpm) and the vehicle speed (km/h) as soon as they are read.
 */
public interface OnObdExtraDataListener {
    void onObdExtraData(ObdEngine obdEngine, float rpm, int speed);
}
