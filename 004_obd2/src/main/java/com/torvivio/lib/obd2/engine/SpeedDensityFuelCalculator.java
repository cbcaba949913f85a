/*
 * Estimates air flow from manifold pressure (IMAP), SPEED and engine displacement, and stores the
 * derived fuel figures under the _IMAP keys. computeTotal also uses the IAT reading and volumetric
 * efficiency. computeRate passes the estimate through fuelVolumeFlow, while computeTotal applies
 * the same AAT linear fit as the MAF calculator. Either method removes all five _IMAP keys when
 * its inputs fail the check.
 */
package com.torvivio.lib.obd2.engine;

import static com.torvivio.lib.obd2.engine.DataKey.*;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;

public final class SpeedDensityFuelCalculator extends FuelCalculator {

    public SpeedDensityFuelCalculator(EngineProfile engineSpec, ObdData obdData) {
        super(obdData, engineSpec);
    }

    @Override
    public final void computeRate(float timeInSec, float equivalenceRatio) {
        // IMAP is read as an integer and SPEED as a float; missing values read as 0 and fail the
        // check.
        boolean valid = obdData.getInteger(IMAP, 0) > 0 && obdData.getFloat(SPEED, 0f) > 0;

        if (valid) {
            // With IMAP 100, SPEED 3000 and displacement 2: 1.184 × 1 × 50 × 1 = 59.2.
            float imap = 1.184F * (obdData.getInteger(IMAP) / 100.0F) * (obdData.getFloat(SPEED) / 60.0F) * (engineSpec.displacement / 2.0F);
            obdData.put(FRATE_IMAP, imap);

            float volumeFlow = fuelVolumeFlow(engineSpec, equivalenceRatio, imap, obdData.getFloat(SPEED, 0f));
            obdData.put(FUEL_GPH_IMAP, volumeFlow * 3600f);
            float fuelVolume = volumeFlow * timeInSec;
            obdData.put(FUEL_GPK_IMAP, fuelVolume);
            // On a zero volume only FUEL_LP100_IMAP is removed, and ECO_CORE_IMAP keeps its
            // earlier value.
            if (fuelVolume > 0) {
                obdData.put(ECO_CORE_IMAP, obdData.getFloat(TORQUE, 0f) / fuelVolume);
                obdData.put(FUEL_LP100_IMAP, fuelMassFlow(engineSpec, fuelVolume));
            } else {
                obdData.remove(FUEL_LP100_IMAP);
            }
        } else {
            obdData.remove(FRATE_IMAP);
            obdData.remove(FUEL_GPH_IMAP);
            obdData.remove(FUEL_GPK_IMAP);
            obdData.remove(ECO_CORE_IMAP);
            obdData.remove(FUEL_LP100_IMAP);
        }
    }

    @Override
    public final void computeTotal(float sampleInterval) {
        // All four must hold; a missing IMAP or SPEED reads as 0 and fails the check.
        boolean valid = obdData.getInteger(IMAP, 0) > 0 && obdData.getFloat(SPEED, 0f) > 0 && obdData.isValid(IAT) && obdData.getFloat(AAT, 0f) >= 0;

        if (valid) {
            //Air flow estimate from the speed-density formula
            float imap = (obdData.getInteger(IMAP) / (float) (obdData.getInteger(IAT) + 274)) * 3.4842744F * (obdData.getFloat(SPEED) / 60.0f) * (engineSpec.displacement / 2f) * engineSpec.volumetricEfficiency;

            // IMAP 100 and IAT 26 give a first factor of 100 / 300 ≈ 0.33 before the other
            // multipliers.
            obdData.put(FRATE_IMAP, imap);
            // An AAT of 0 passes the check and reduces this to 0.6635, so the volume stays
            // positive for a positive interval. Unlike computeRate, the result is stored as the
            // hourly figure without scaling by 3600.
            float volumeFlow = 0.0022f * (imap * obdData.getFloat(AAT)) + 0.6635f;
            obdData.put(FUEL_GPH_IMAP, volumeFlow);
            volumeFlow = (volumeFlow / 3600f) * sampleInterval;
            obdData.put(FUEL_GPK_IMAP, volumeFlow);
            obdData.put(ECO_CORE_IMAP, obdData.getFloat(TORQUE, 0f) / volumeFlow);
            obdData.put(FUEL_LP100_IMAP, fuelMassFlow(engineSpec, volumeFlow));
        } else {
            obdData.remove(FRATE_IMAP);
            obdData.remove(FUEL_GPH_IMAP);
            obdData.remove(FUEL_GPK_IMAP);
            obdData.remove(ECO_CORE_IMAP);
            obdData.remove(FUEL_LP100_IMAP);
        }
    }
}
