/*
 * Derives fuel figures under the _IMAX keys. computeRate estimates air flow as the speed-density
 * total does, reading a missing IAT as 0, and passes the estimate through fuelVolumeFlow.
 * computeTotal skips air flow: it looks up a per-speed value in the EngineProfile correction table
 * by linear interpolation and scales it by AAT. Both methods remove all five _IMAX keys when their
 * checks fail.
 */
package com.torvivio.lib.obd2.engine;

import static com.torvivio.lib.obd2.engine.DataKey.*;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;

public final class TableFuelCalculator extends FuelCalculator {

    public TableFuelCalculator(EngineProfile engineSpec, ObdData obdData) {
        super(obdData, engineSpec);
    }

    @Override
    public final void computeRate(float timeInSec, float equivalenceRatio) {
        boolean valid = obdData.getInteger(IMAP, 0) > 0 && obdData.getFloat(SPEED, 0f) > 0;

        if (valid) {
            // A missing IAT reads as 0, giving 274. Only an IAT of -274 makes the sum 0, and then
            // 74.5 is used so that the division below stays finite.
            float iat = obdData.getInteger(IAT, 0) + 274;
            if (iat == 0.0f) {
                iat = 74.5F;
            }
            float imax = (obdData.getInteger(IMAP) / iat) * 3.4842744F * (obdData.getFloat(SPEED) / 60.0F) * (engineSpec.displacement / 2.0F) * engineSpec.volumetricEfficiency;
            obdData.put(FRATE_IMAX, imax);

            float volumeFlow = fuelVolumeFlow(engineSpec, equivalenceRatio, imax, obdData.getFloat(SPEED, 0f));
            obdData.put(FUEL_GPH_IMAX, volumeFlow * 3600f);
            float fuelVolume = volumeFlow * timeInSec;
            obdData.put(FUEL_GPK_IMAX, fuelVolume);
            // On a zero volume only FUEL_LP100_IMAX is removed, and ECO_CORE_IMAX keeps its
            // earlier value.
            if (fuelVolume > 0) {
                obdData.put(ECO_CORE_IMAX, obdData.getFloat(TORQUE, 0f) / fuelVolume);
                obdData.put(FUEL_LP100_IMAX, fuelMassFlow(engineSpec, fuelVolume));
            } else {
                obdData.remove(FUEL_LP100_IMAX);
            }
        } else {
            obdData.remove(FRATE_IMAX);
            obdData.remove(FUEL_GPH_IMAX);
            obdData.remove(FUEL_GPK_IMAX);
            obdData.remove(ECO_CORE_IMAX);
            obdData.remove(FUEL_LP100_IMAX);
        }
    }

    @Override
    public final void computeTotal(float sampleInterval) {
        // Needs SPEED and AAT above 0: an AAT of 0 gives a volume of 0, which the torque would be
        // divided by. FRATE_IMAX is only removed here, never written.
        boolean valid = obdData.getFloat(SPEED, 0f) > 0 && obdData.getFloat(AAT, 0f) > 0;

        if (valid) {
            final float speed = obdData.getFloat(SPEED);
            final float ratio = obdData.getFloat(AAT);

            // At SPEED 10000 or more nothing is written or removed, so every _IMAX key keeps its
            // previous value. Below that, interpolate stays inside the table.
            if (speed < 10000) {
                // With a table value of 0.8 at this speed and AAT 2, the hourly figure is 1.6;
                // multiplying by 1.0F leaves it unchanged.
                float volumeFlow = (interpolate(speed) * ratio) * 1.0F;
                obdData.put(FUEL_GPH_IMAX, volumeFlow);

                volumeFlow = (volumeFlow / 3600f) * sampleInterval;
                obdData.put(FUEL_GPK_IMAX, volumeFlow);
                obdData.put(ECO_CORE_IMAX, obdData.getFloat(TORQUE, 0f) / volumeFlow);
                obdData.put(FUEL_LP100_IMAX, fuelMassFlow(engineSpec, volumeFlow));
            }
        } else {
            obdData.remove(FRATE_IMAX);
            obdData.remove(FUEL_GPH_IMAX);
            obdData.remove(FUEL_GPK_IMAX);
            obdData.remove(ECO_CORE_IMAX);
            obdData.remove(FUEL_LP100_IMAX);
        }
    }

    // Linear interpolation in the correction table spread over 0..10000
    private float interpolate(float speed) {
        // unitScale is called before every read of the correction table.
        EngineProfile.unitScale();
        float correctyTable[] = EngineProfile.getCorrectionTable();
        // Spreads the n entries evenly over 0..10000. With 10 entries the step is 1000: speed 2500
        // gives lowIndex 2, highIndex 3 and t[2] + (t[3] − t[2]) × 500 / 1000, halfway between
        // them.
        float scale = 10000.0F / correctyTable.length;
        int lowIndex = (int) (speed / scale);
        // At the last index there is no next entry, so the value is held flat: speed 9500 with 10
        // entries returns t[9]. An empty table makes the step Infinity, lowIndex 0 and highIndex
        // 1, and the first array read throws ArrayIndexOutOfBoundsException.
        int highIndex = correctyTable.length - 1 == lowIndex ? lowIndex : lowIndex + 1;
        return correctyTable[lowIndex] + (correctyTable[highIndex] - correctyTable[lowIndex]) * (speed - lowIndex * scale) / scale;
    }
}
