/*
 * Keeps the engine figures used in calculations. applyConfig fills them from an ObdConfig, turning
 * cc into litres (1600 → 1.6) and a percent into a fraction (75 → 0.75), and returns this for
 * chaining.
 */
package com.torvivio.lib.obd2.data;

import com.torvivio.lib.obd2.conf.ObdConfig;
import com.torvivio.lib.obd2.defs.FuelType;

/**
 * Engine specification profile.
 *
 */
public final class EngineProfile {
    public String carId;
    public FuelType fuelType = FuelType.GASOLINE;
    public boolean hybrid = false;
    public float displacement = 1.6f;
    public float volumetricEfficiency = 0.75f;

    private float speedCorrection = 1.0f;
    private static final float correctionTable[] = new float[] { 0.025f, 0.025f, 0.1f, 0.2f, 0.3f, 0.4f, 0.3f, 0.3f, 0.3f, 0.3f };

    public EngineProfile() {
    }

    public final EngineProfile applyConfig(ObdConfig config) {
        carId = config.carId;
        fuelType = config.fuelType;
        hybrid = config.hybrid;
        displacement = config.engineDisplacement / 1000.0f;
        volumetricEfficiency = config.volumetricEfficiency / 100.0f;
        speedCorrection = config.speedCorrection;
        return this;
    }

    public static float unitScale() {
        return 1f;
    }

    /**
     * Hands out the shared static array itself, so a caller who writes into it changes it for
     * every user.
     */
    public static float[] getCorrectionTable() {
        return correctionTable;
    }
}
