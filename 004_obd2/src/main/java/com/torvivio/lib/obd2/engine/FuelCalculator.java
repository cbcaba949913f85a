/*
 * Turns the per-method fuel figures that the three subclasses write into the shared ObdData map
 * into combined values and running totals. create picks a subclass by number. That subclass's
 * computeRate or computeTotal writes the FRATE_, FUEL_GPH_, FUEL_GPK_, ECO_CORE_ and FUEL_LP100_
 * keys for one method: MAF, IMAP or IMAX. computeDerived then folds the three methods into the _B
 * keys according to the fuel type, and updateDerived adds one sample into a running total. The
 * derived steps only read what the compute step stored, so they see current values only when
 * called after it. fuelVolumeFlow and fuelMassFlow hold the per-fuel constants that every
 * calculator uses.
 */
package com.torvivio.lib.obd2.engine;

import static com.torvivio.lib.obd2.engine.DataKey.*;

import com.torvivio.lib.obd2.data.EngineProfile;
import com.torvivio.lib.obd2.data.ObdData;
import com.torvivio.lib.obd2.defs.FuelType;

public class FuelCalculator {

    /**
     * The map every calculation reads its inputs from and writes its results into; subclasses
     * write to it directly through this reference.
     */
    protected ObdData obdData;

    /**
     * Supplies fuelType to every formula here, and displacement and volumetricEfficiency to the
     * subclasses.
     */
    protected EngineProfile engineSpec;

    /**
     * Takes obdData first, while create and each subclass constructor take engineSpec first; the
     * subclasses swap the order when calling super.
     */
    public FuelCalculator(ObdData obdData, EngineProfile engineSpec) {
        this.obdData = obdData;
        this.engineSpec = engineSpec;
    }

    /**
     * Maps 0 to the MAF calculator, 1 to the speed-density calculator and 2 to the table
     * calculator. Any other number throws a plain Exception, so callers must handle the checked
     * exception even when the type is valid.
     */
    public static FuelCalculator create(int type, EngineProfile engineSpec, ObdData obdData) throws Exception {
        switch(type) {
            case 0:
                return new MafFuelCalculator(engineSpec, obdData);
            case 1:
                return new SpeedDensityFuelCalculator(engineSpec, obdData);
            case 2:
                return new TableFuelCalculator(engineSpec, obdData);
            default:
                throw new Exception("Invalid Type parameter");
        }
    }

    /**
     * Does nothing here; each subclass overrides it to write its per-method keys for one sample
     * lasting timeInSec seconds.
     */
    protected void computeRate(float timeInSec, float equivalenceRatio) {
    }

    /**
     * Does nothing here; each subclass overrides it with its own fit over sampleInterval seconds.
     */
    protected void computeTotal(float sampleInterval) {
    }

    /**
     * Adds the current per-sample fuel figure to a running total stored under key, then refreshes
     * the economy, mass and rate keys from that total. key must be ECO_CORE_AXISY,
     * ECO_CORE_AXISY_1 or ECO_CORE_AXISY_2, which pair with the MAF, IMAP and IMAX sample keys;
     * any other key changes nothing. A missing total starts from 0.
     */
    public final void updateDerived(int key) {
        final float distance = obdData.getFloat(TRIP_DISTANCE, 0.0f);
        final float engineSpeed = obdData.getFloat(SPEED, 0.0f);
        float total = obdData.getFloat(key, 0.0f);

        // The per-sample fuel is added to the running total only while turning. When stopped, the
        // total is kept, and the economy, mass and rate values below are still refreshed from it.
        final boolean isInducedFuel = engineSpeed > 0;
        if (isInducedFuel) {
            if (key == ECO_CORE_AXISY) {
                if (obdData.isValid(FUEL_GPK_MAF)) {
                    total += obdData.getFloat(FUEL_GPK_MAF);
                    obdData.put(key, total);
                }
            } else if (key == ECO_CORE_AXISY_1) {
                if (obdData.isValid(FUEL_GPK_IMAP)) {
                    total += obdData.getFloat(FUEL_GPK_IMAP);
                    obdData.put(key, total);
                }
            } else if (key == ECO_CORE_AXISY_2) {
                if (obdData.isValid(FUEL_GPK_IMAX)) {
                    total += obdData.getFloat(FUEL_GPK_IMAX);
                    obdData.put(key, total);
                }
            }
        }

        // Picks the three output keys for the method that key belongs to. isUpdate stays false
        // when that method has no valid sample, so its outputs keep their previous values.
        int economyKey = 0;
        int massKey = 0;
        int rateKey = 0;
        boolean isUpdate = false;
        if (key == ECO_CORE_AXISY) {
            if (obdData.isValid(FUEL_GPK_MAF)) {
                economyKey = FUEL_L100_MAF;
                massKey = FUEL_GP100_MAF;
                rateKey = CO2_RATE_MAF;
                isUpdate = true;
            }
        } else if (key == ECO_CORE_AXISY_1) {
            if (obdData.isValid(FUEL_GPK_IMAP)) {
                economyKey = FUEL_L100_IMAP;
                massKey = FUEL_GP100_IMAP;
                rateKey = CO2_RATE_IMAP;
                isUpdate = true;
            }
        } else if (key == ECO_CORE_AXISY_2) {
            if (obdData.isValid(FUEL_GPK_IMAX)) {
                economyKey = FUEL_L100_IMAX;
                massKey = FUEL_GP100_IMAX;
                rateKey = CO2_RATE_IMAX;
                isUpdate = true;
            }
        }
        if (isUpdate) {
            // Distance divided by the running total; a total of 0 gives Infinity or NaN under
            // float division. With distance 12 and total 0.5, this stores 24.
            obdData.put(economyKey, distance / total);
            obdData.put(massKey, fuelMassFlow(engineSpec, total));
            float mass = fuelMassFlow(engineSpec, total);
            float rate = 0.0f;
            // Mass per distance, scaled by 1000, stays 0 when no distance has been covered, which
            // avoids dividing by zero. For gasoline with total 0.5, the mass is 0.5 × 2.12 = 1.06,
            // and with distance 12 the rate is 1.06 × 1000 / 12 ≈ 88.3.
            if (distance > 0.0f) {
                rate = mass * 1000f / distance;
            }
            obdData.put(rateKey, rate);
        }
    }

    /**
     * Combines the three per-method results into the _B keys: air flow, hourly volume, per-sample
     * volume, the ECO_CORE torque ratio and FUEL_LP100. Each group chooses by fuel type. Gasoline
     * takes the MAF value when it is valid and otherwise the smaller positive of IMAP and IMAX.
     * LPG takes the smallest positive of all three. Any other fuel takes the first valid value in
     * the order MAF, IMAP, IMAX. correctionFactor scales only FUEL_GPK_B.
     */
    public static void computeDerived(EngineProfile engineSpec, ObdData obdData, float correctionFactor) {
        float maf = 0;
        //MAF-B
        if (FuelType.GASOLINE == engineSpec.fuelType) {
            if (obdData.isValid(FRATE_MAF)) {
                maf = obdData.getFloat(FRATE_MAF);
            } else {
                float maf1 = 0;
                float maf2 = 0;
                if (obdData.isValid(FRATE_IMAP)) {
                    maf1 = obdData.getFloat(FRATE_IMAP);
                }
                if (obdData.isValid(FRATE_IMAX)) {
                    maf2 = obdData.getFloat(FRATE_IMAX);
                }
                maf = minPositive(maf1, maf2);
            }
        } else if (FuelType.LPG == engineSpec.fuelType) {
            float maf1 = 0;
            float maf2 = 0;
            float maf3 = 0;
            if (obdData.isValid(FRATE_MAF)) {
                maf1 = obdData.getFloat(FRATE_MAF);
            }
            if (obdData.isValid(FRATE_IMAP)) {
                maf2 = obdData.getFloat(FRATE_IMAP);
            }
            if (obdData.isValid(FRATE_IMAX)) {
                maf3 = obdData.getFloat(FRATE_IMAX);
            }
            maf = minPositive(maf1, maf2, maf3);
        } else {
            if (obdData.isValid(FRATE_MAF)) {
                maf = obdData.getFloat(FRATE_MAF);
            } else if (obdData.isValid(FRATE_IMAP)) {
                maf = obdData.getFloat(FRATE_IMAP);
            } else if (obdData.isValid(FRATE_IMAX)) {
                maf = obdData.getFloat(FRATE_IMAX);
            }
        }
        // A result of 0 or less means no method gave a usable figure, so the combined key is
        // removed rather than stored.
        if (maf > 0) {
            obdData.put(FRATE_MAFB, maf);
        } else {
            obdData.remove(FRATE_MAFB);
        }

        // Hourly volume uses the same per-fuel choice as air flow. For example, LPG readings of 0,
        // 1.2 and 0.9 give 0.9 through minPositive.
        float gph = 0;
        //GPH-B
        if (FuelType.GASOLINE == engineSpec.fuelType) {
            if (obdData.isValid(FUEL_GPH_MAF)) {
                gph = obdData.getFloat(FUEL_GPH_MAF);
            } else {
                float gph1 = 0;
                float gph2 = 0;
                if (obdData.isValid(FUEL_GPH_IMAP)) {
                    gph1 = obdData.getFloat(FUEL_GPH_IMAP);
                }
                if (obdData.isValid(FUEL_GPH_IMAX)) {
                    gph2 = obdData.getFloat(FUEL_GPH_IMAX);
                }
                gph = minPositive(gph1, gph2);
            }
        } else if (FuelType.LPG == engineSpec.fuelType) {
            float gph1 = 0;
            float gph2 = 0;
            float gph3 = 0;
            if (obdData.isValid(FUEL_GPH_MAF)) {
                gph1 = obdData.getFloat(FUEL_GPH_MAF);
            }
            if (obdData.isValid(FUEL_GPH_IMAP)) {
                gph2 = obdData.getFloat(FUEL_GPH_IMAP);
            }
            if (obdData.isValid(FUEL_GPH_IMAX)) {
                gph3 = obdData.getFloat(FUEL_GPH_IMAX);
            }
            gph = minPositive(gph1, gph2, gph3);
        } else {
            if (obdData.isValid(FUEL_GPH_MAF)) {
                gph = obdData.getFloat(FUEL_GPH_MAF);
            } else if (obdData.isValid(FUEL_GPH_IMAP)) {
                gph = obdData.getFloat(FUEL_GPH_IMAP);
            } else if (obdData.isValid(FUEL_GPH_IMAX)) {
                gph = obdData.getFloat(FUEL_GPH_IMAX);
            }
        }
        if (gph > 0) {
            obdData.put(FUEL_GPH_B, gph);
        } else {
            obdData.remove(FUEL_GPH_B);
        }

        //FUEL_GPK_B
        float gpk = 0;
        if (FuelType.GASOLINE == engineSpec.fuelType) {
            if (obdData.isValid(FUEL_GPK_MAF)) {
                gpk = obdData.getFloat(FUEL_GPK_MAF);
            } else {
                float gpk1 = 0;
                float gpk2 = 0;
                if (obdData.isValid(FUEL_GPK_IMAP)) {
                    gpk1 = obdData.getFloat(FUEL_GPK_IMAP);
                }
                if (obdData.isValid(FUEL_GPK_IMAX)) {
                    gpk2 = obdData.getFloat(FUEL_GPK_IMAX);
                }
                gpk = minPositive(gpk1, gpk2);
            }
        } else if (FuelType.LPG == engineSpec.fuelType) {
            float gpk1 = 0;
            float gpk2 = 0;
            float gpk3 = 0;
            if (obdData.isValid(FUEL_GPK_MAF)) {
                gpk1 = obdData.getFloat(FUEL_GPK_MAF);
            }
            if (obdData.isValid(FUEL_GPK_IMAP)) {
                gpk2 = obdData.getFloat(FUEL_GPK_IMAP);
            }
            if (obdData.isValid(FUEL_GPK_IMAX)) {
                gpk3 = obdData.getFloat(FUEL_GPK_IMAX);
            }
            gpk = minPositive(gpk1, gpk2, gpk3);
        } else {
            if (obdData.isValid(FUEL_GPK_MAF)) {
                gpk = obdData.getFloat(FUEL_GPK_MAF);
            } else if (obdData.isValid(FUEL_GPK_IMAP)) {
                gpk = obdData.getFloat(FUEL_GPK_IMAP);
            } else if (obdData.isValid(FUEL_GPK_IMAX)) {
                gpk = obdData.getFloat(FUEL_GPK_IMAX);
            }
        }

        // The torque ratio and FUEL_LP100_B are refreshed only when a positive per-sample volume
        // exists.
        if (gpk > 0) {
            // Scaled by correctionFactor, so 0.002 with a factor of 2 stores 0.004.
            obdData.put(FUEL_GPK_B, gpk * correctionFactor);
            // Unlike the other groups, this one keeps the larger value: gasoline without MAF takes
            // Math.max of IMAP and IMAX, and LPG takes maxOf all three. Missing values count as 0,
            // so the result is 0 when none is valid.
            float eco_core = 0f;
            if (FuelType.GASOLINE == engineSpec.fuelType) {
                if (obdData.isValid(ECO_CORE_MAF)) {
                    eco_core = obdData.getFloat(ECO_CORE_MAF);
                } else {
                    float eco_core_1 = 0;
                    float eco_core_2 = 0;
                    if (obdData.isValid(ECO_CORE_IMAP)) {
                        eco_core_1 = obdData.getFloat(ECO_CORE_IMAP);
                    }
                    if (obdData.isValid(ECO_CORE_IMAX)) {
                        eco_core_2 = obdData.getFloat(ECO_CORE_IMAX);
                    }
                    eco_core = Math.max(eco_core_1, eco_core_2);
                }
            } else if (FuelType.LPG == engineSpec.fuelType) {
                float eco_core_1 = 0;
                float eco_core_2 = 0;
                float eco_core_3 = 0;
                if (obdData.isValid(ECO_CORE_MAF)) {
                    eco_core_1 = obdData.getFloat(ECO_CORE_MAF);
                }
                if (obdData.isValid(ECO_CORE_IMAP)) {
                    eco_core_2 = obdData.getFloat(ECO_CORE_IMAP);
                }
                if (obdData.isValid(ECO_CORE_IMAX)) {
                    eco_core_3 = obdData.getFloat(ECO_CORE_IMAX);
                }
                eco_core = maxOf(eco_core_1, eco_core_2, eco_core_3);
            } else {
                if (obdData.isValid(ECO_CORE_MAF)) {
                    eco_core = obdData.getFloat(ECO_CORE_MAF);
                } else if (obdData.isValid(ECO_CORE_IMAP)) {
                    eco_core = obdData.getFloat(ECO_CORE_IMAP);
                } else if (obdData.isValid(ECO_CORE_IMAX)) {
                    eco_core = obdData.getFloat(ECO_CORE_IMAX);
                }
            }
            obdData.put(ECO_CORE_B, eco_core);

            //LP100-B
            float lp100 = 0;
            if (FuelType.GASOLINE == engineSpec.fuelType) {
                if (obdData.isValid(FUEL_LP100_MAF)) {
                    lp100 = obdData.getFloat(FUEL_LP100_MAF);
                } else {
                    float lp100_1 = 0;
                    float lp100_2 = 0;
                    if (obdData.isValid(FUEL_LP100_IMAP)) {
                        lp100_1 = obdData.getFloat(FUEL_LP100_IMAP);
                    }
                    if (obdData.isValid(FUEL_LP100_IMAX)) {
                        lp100_2 = obdData.getFloat(FUEL_LP100_IMAX);
                    }
                    lp100 = minPositive(lp100_1, lp100_2);
                }
            } else if (FuelType.LPG == engineSpec.fuelType) {
                float lp100_1 = 0;
                float lp100_2 = 0;
                float lp100_3 = 0;
                if (obdData.isValid(FUEL_LP100_MAF)) {
                    lp100_1 = obdData.getFloat(FUEL_LP100_MAF);
                }
                if (obdData.isValid(FUEL_LP100_IMAP)) {
                    lp100_2 = obdData.getFloat(FUEL_LP100_IMAP);
                }
                if (obdData.isValid(FUEL_LP100_IMAX)) {
                    lp100_3 = obdData.getFloat(FUEL_LP100_IMAX);
                }
                lp100 = minPositive(lp100_1, lp100_2, lp100_3);
            } else {
                if (obdData.isValid(FUEL_LP100_MAF)) {
                    lp100 = obdData.getFloat(FUEL_LP100_MAF);
                } else if (obdData.isValid(FUEL_LP100_IMAP)) {
                    lp100 = obdData.getFloat(FUEL_LP100_IMAP);
                } else if (obdData.isValid(FUEL_LP100_IMAX)) {
                    lp100 = obdData.getFloat(FUEL_LP100_IMAX);
                }
            }
            // Stored even when it is 0, unlike the keys above, which are removed on 0.
            obdData.put(FUEL_LP100_B, lp100);
        } else {
            // Only FUEL_GPK_B is removed here; ECO_CORE_B and FUEL_LP100_B keep whatever they last
            // held.
            obdData.remove(FUEL_GPK_B);
        }
    }

    /**
     * Returns maf / (equivalenceRatio * afr * density). Only gasoline and LPG set density and
     * AFR; other fuel types leave both at 0, so the result is Infinity or NaN. Gasoline with maf
     * 10 and equivalenceRatio 1 gives 10 / 10792.9 ≈ 0.000927.
     */
    public static float fuelVolumeFlow(EngineProfile engineSpec, float equivalenceRatio, float maf, float engineSpeed) {
        float density = 0.0F;
        switch (engineSpec.fuelType) {
            case GASOLINE:
                density = 737.22F;
                break;

            case LPG:
                density = 537.0F;
                break;
        }
        float afr = 0.0F;
        switch (engineSpec.fuelType) {
            case GASOLINE:
                afr = 14.64F;
                break;

            case LPG:
                // LPG AFR falls with engine speed: at 50 it is 20 - 0.09 = 19.91.
                afr = 20.0F - 0.0018F * engineSpeed;
                break;
        }
        return maf / (equivalenceRatio * afr * density);
    }

    /**
     * Multiplies a volume by a per-fuel factor: 2.12 for gasoline, 3.61 for LPG, 2.59 for diesel
     * and 0 for any other type. A gasoline volume of 0.5 gives 1.06. updateDerived and each
     * subclass use it for the mass and FUEL_LP100 keys.
     */
    public static float fuelMassFlow(EngineProfile engineSpec, float volumeFlow) {
        float factor = 0.0F;
        switch (engineSpec.fuelType) {
            case GASOLINE:
                factor = 2.12F;
                break;

            case LPG:
                factor = 3.61F;
                break;

            case DIESEL:
                factor = 2.59F;
                break;
        }
        return volumeFlow * factor;
    }

    /**
     * Returns the largest of three values; it is used for the ECO_CORE group, where a missing
     * value counts as 0.
     */
    static float maxOf(float a, float b, float c) {
        return Math.max(Math.max(a, b), c);
    }

    /**
     * Applies the two-argument rule left to right, so the result is the smallest positive input
     * whenever any input is positive. For inputs 0, 3 and 2, the first step gives 3 and the second
     * gives 2.
     */
    static float minPositive(float a, float b, float c) {
        float min = minPositive(a, b);
        return minPositive(min, c);
    }

    /**
     * Returns the smaller value when both are positive and the larger one otherwise, so a missing
     * value stored as 0 never beats a positive one. (0, 5) gives 5, (5, 0) gives 5 and (3, 7)
     * gives 3. When neither is positive, the larger is returned, for example -1 for (-1, -3).
     */
    static float minPositive(float a, float b) {
        if (a > 0 && b > 0) {
            return Math.min(a, b);
        } else if (a > b) {
            return a;
        }
        return b;
    }

}
