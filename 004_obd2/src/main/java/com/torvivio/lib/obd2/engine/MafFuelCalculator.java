/*
 * Computes fuel use from the measured air flow under the MAF key and stores the results under the
 * _MAF keys of the shared ObdData. computeRate goes through fuelVolumeFlow with the given
 * equivalence ratio, while computeTotal uses a linear fit on AAT × MAF. Both remove all five _MAF
 * keys when MAF is missing or not positive.
 */
package com.torvivio.lib.obd2.engine;

import static com.torvivio.lib.obd2.engine.DataKey.*;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;

public final class MafFuelCalculator extends FuelCalculator {

    public  MafFuelCalculator(EngineProfile engineSpec, ObdData obdData) {
        super(obdData, engineSpec);
    }

    @Override
    public final void computeRate(float timeInSec, float equivalenceRatio) {
        // getFloat with a default of 0 makes a missing MAF fail the check.
        boolean valid = obdData.getFloat(MAF, 0f) > 0;

        if (valid) {
            float maf = obdData.getFloat(MAF);
            //MAF 입력
            obdData.put(FRATE_MAF, maf);

            //MAF Volume FlowRate
            float volumeFlow = fuelVolumeFlow(engineSpec, equivalenceRatio, maf, obdData.getFloat(SPEED, 0f));
            obdData.put(FUEL_GPH_MAF, volumeFlow * 3600f);
            float fuelVolume = volumeFlow * timeInSec;
            obdData.put(FUEL_GPK_MAF, fuelVolume);
            // A zero volume would make the torque ratio divide by zero. In that case only
            // FUEL_LP100_MAF is removed, and ECO_CORE_MAF keeps its earlier value.
            if (fuelVolume > 0) {
                obdData.put(ECO_CORE_MAF, obdData.getFloat(TORQUE, 0f) / fuelVolume);
                obdData.put(FUEL_LP100_MAF, fuelMassFlow(engineSpec, fuelVolume));
            } else {
                obdData.remove(FUEL_LP100_MAF);
            }
        } else {
            obdData.remove(FRATE_MAF);
            obdData.remove(FUEL_GPH_MAF);
            obdData.remove(FUEL_GPK_MAF);
            obdData.remove(ECO_CORE_MAF);
            obdData.remove(FUEL_LP100_MAF);
        }
    }

    @Override
    public final void computeTotal(float sampleInterval) {
        boolean valid = obdData.getFloat(MAF, 0f) > 0 && obdData.getFloat(AAT, 0f) >= 0;

        if (valid) {
            //MAF 입력
            float maf = obdData.getFloat(MAF);
            obdData.put(FRATE_MAF, maf);

            // Stored as the hourly figure without the 3600 scaling used in computeRate. With AAT
            // 20 and MAF 10: 0.0022 × 200 + 0.6635 = 1.1035, and over 1 second that is about
            // 0.000307. The constant term keeps the volume positive for any positive interval.
            float volumeFlow = 0.0022f * (obdData.getFloat(AAT) * maf) + 0.6635f;
            obdData.put(FUEL_GPH_MAF, volumeFlow);
            volumeFlow = (volumeFlow / 3600f) * sampleInterval;
            obdData.put(FUEL_GPK_MAF, volumeFlow);
            obdData.put(ECO_CORE_MAF, obdData.getFloat(TORQUE, 0f) / volumeFlow);
            obdData.put(FUEL_LP100_MAF, fuelMassFlow(engineSpec, volumeFlow));
        } else {
            obdData.remove(FRATE_MAF);
            obdData.remove(FUEL_GPH_MAF);
            obdData.remove(FUEL_GPK_MAF);
            obdData.remove(ECO_CORE_MAF);
            obdData.remove(FUEL_LP100_MAF);
        }
    }
}
