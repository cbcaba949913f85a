/*
 * Converts a double between two units of the same kind (length, mass, volume, temperature,
 * pressure, speed or fuel economy) through one static method. That method switches first on the
 * source unit and then on the target unit. Each supported pair returns its own formula, built from
 * the shared constants. Any pair with no matching case falls out of the nested switches and ends
 * in an IllegalArgumentException. The Unit enum also gives each unit a display label through
 * toString.
 */
package com.torvivio.lib.common.util;

public class UnitUtils {

    /**
     * Supported units
     */
    public enum Unit {
        hour("hour"),
        minute("min"),
        second("sec"),
        meter("m"),
        kilometer("km"),
        feet("ft"),
        mile("mi"),
        gram("g"),
        kilogram("kg"),
        ounce("oz"),
        pound("lb"),
        cc("cc"),
        liter("l"), // 1l = 1000cc
        gallon("gal"),
        imperial_gallon("gal"),
        fluid_ounce("fl oz"),
        kelvin("K"),
        celsius("\u2103"),
        fahrenheit("\u2109"),
        pascal("Pa"),
        kilopascal("kPa"),
        bar("bar"),
        psi("psi"),
        kph("kph"),
        mph("mph"),
        kpl("kpl"),
        mpg("mpg"),
        imperial_mpg("mpg"),
        liters_per_100km("l/100km"),
        grams_per_second("g/s"),
        percentage("%"),
        ratio(""),
        voltage("V"),
        ampare("A"),
        rpm("rpm"),
        ea("ea"), // each
        degree("\u00B0"),
        liters_per_hour("L/h"),
        torque("Nm"),
        NONE("");

        private final String description;

        Unit(String description) {
            this.description = description;
        }

        /**
         * Returns the label, not the constant name, so Unit.valueOf(meter.toString()) looks up "m"
         * and throws; name() is the value that round-trips through valueOf.
         */
        @Override
        public String toString() {
            return description;
        }
    }

    public enum UnitType {
        STANDARD, US, IMPERIAL
    }

    /**
     * Each factor named A_TO_B gives the value in B as value-in-A times the factor, so 1 m times
     * 3.28084 is 3.28084 ft. The reverse directions in convert divide by the same constant and
     * have no reciprocal constant of their own.
     */
    private static final double METER_TO_FEET = 3.28084d;
    private static final double KILOMETER_TO_MILE = 0.621371d;
    /**
     * Feet and miles convert with each other through this factor directly, without going through
     * meters.
     */
    private static final double MILE_TO_FEET = 5280d;

    private static final double GRAM_TO_OUNCE = 0.035274d;
    private static final double KILOGRAM_TO_POUND = 2.204623d;
    private static final double POUND_TO_OUNCE = 16d;

    private static final double LITER_TO_GALLON = 0.264172d;
    private static final double LITER_TO_IMPERIAL_GALLON = 0.219969d;

    private static final double GALLON_TO_IMPERIAL_GALLON = 0.832673d;
    /**
     * A US gallon gives 128 and an imperial gallon gives 160, yet both results carry the single
     * fluid_ounce unit. No case takes fluid_ounce as its source, so any conversion from it throws.
     */
    private static final double GALLON_TO_FLUID_OUNCE = 128d;
    private static final double IMPERIAL_GALLON_TO_FLUID_OUNCE = 160d;

    /**
     * Unlike the other constants, this is an offset that is added or subtracted, not a multiplier.
     */
    private static final double CELSIUS_TO_KELVIN = 273.15;

    /**
     * One bar is 100000 Pa, so 200000 Pa times 1e-5 gives 2 bar.
     */
    private static final double PASCAL_TO_BAR = 1e-5;
    private static final double PSI_TO_PASCAL = 6894.75729;

    /**
     * Multiplies km per litre into miles per US gallon. litres per 100 km is instead 100 divided
     * by km per litre, and the fuel cases below reach it through kpl.
     */
    private static final double KPL_TO_MPG = 2.35215;
    private static final double KPL_TO_IMPERIAL_MPG = 2.82481;
    private static final double MPG_TO_IMPERIAL_MPG = 1.200948;

    /**
     * Convert unit
     *
     * @param srcValue   source value
     * @param srcUnit    source unit
     * @param targetUnit target unit
     * @return converted value
     * @throws IllegalArgumentException if unit conversion is not supported
     */
    public static double convert(double srcValue, Unit srcUnit, Unit targetUnit) throws IllegalArgumentException {
        // Returns early for any unit converted to itself, even units with no case below such as
        // rpm or NONE, so convert(7, rpm, rpm) gives 7 and does not throw. Two null units also
        // return srcValue here.
        if (srcUnit == targetUnit) return srcValue;

        // A null srcUnit reaches this switch only when targetUnit differs, and switching on a null
        // enum throws NullPointerException. A null targetUnit does the same in each inner switch.
        // Each inner switch returns for the targets it supports and otherwise breaks out to the
        // throw at the end.
        switch (srcUnit) {
            case meter: {
                switch (targetUnit) {
                    case kilometer:
                        return srcValue / 1000;
                    case feet:
                        return srcValue * METER_TO_FEET;
                    case mile:
                        // Goes through kilometers: 1609.344 m divided by 1000 and multiplied by
                        // 0.621371 gives about 1.0000 mi.
                        return srcValue / 1000d * KILOMETER_TO_MILE;
                }
                break;
            }
            case kilometer: {
                switch (targetUnit) {
                    case meter:
                        return srcValue * 1000;
                    case feet:
                        return srcValue * 1000 * METER_TO_FEET;
                    case mile:
                        return srcValue * KILOMETER_TO_MILE;
                }
                break;
            }
            case feet: {
                switch (targetUnit) {
                    case meter:
                        return srcValue / METER_TO_FEET;
                    case kilometer:
                        // 3280.84 ft divided by 1000 and then by 3.28084 gives 1 km.
                        return (srcValue / 1000) / METER_TO_FEET;
                    case mile:
                        return srcValue / MILE_TO_FEET;
                }
                break;
            }
            case mile: {
                switch (targetUnit) {
                    case meter:
                        // Multiplying by 1000 turns the kilometer result into meters: 1 mi times
                        // 1000 divided by 0.621371 gives about 1609.34 m.
                        return (srcValue * 1000 / KILOMETER_TO_MILE);
                    case kilometer:
                        return (srcValue / KILOMETER_TO_MILE);
                    case feet:
                        return srcValue * MILE_TO_FEET;
                }
                break;
            }
            case gram: {
                switch (targetUnit) {
                    case kilogram:
                        return srcValue / 1000;
                    case ounce:
                        return srcValue * GRAM_TO_OUNCE;
                    case pound:
                        // Goes through kilograms, the same way meter to mile goes through
                        // kilometers.
                        return srcValue / 1000d * KILOGRAM_TO_POUND;
                }
                break;
            }
            case kilogram: {
                switch (targetUnit) {
                    case gram:
                        return srcValue * 1000;
                    case ounce:
                        return srcValue * 1000 * GRAM_TO_OUNCE;
                    case pound:
                        return srcValue * KILOGRAM_TO_POUND;
                }
                break;
            }
            case ounce: {
                switch (targetUnit) {
                    case gram:
                        return srcValue / GRAM_TO_OUNCE;
                    case kilogram:
                        // 35.274 oz divided by 1000 and then by 0.035274 gives 1 kg.
                        return (srcValue / 1000) / GRAM_TO_OUNCE;
                    case pound:
                        return srcValue / POUND_TO_OUNCE;
                }
                break;
            }
            case pound: {
                switch (targetUnit) {
                    case gram:
                        return (srcValue * 1000 / KILOGRAM_TO_POUND);
                    case kilogram:
                        return (srcValue / KILOGRAM_TO_POUND);
                    case ounce:
                        return srcValue * POUND_TO_OUNCE;
                }
                break;
            }
            case cc: {
                switch (targetUnit) {
                    case liter:
                        return srcValue / 1000;
                    case gallon:
                        // Converts cc to litres first: 3785.41 cc becomes 3.78541 l, and times
                        // 0.264172 that gives about 1.0000 gal.
                        return (srcValue / 1000) * LITER_TO_GALLON;
                    case imperial_gallon:
                        return (srcValue / 1000) * LITER_TO_IMPERIAL_GALLON;
                }
                break;
            }
            case liter: {
                switch (targetUnit) {
                    case cc:
                        return srcValue * 1000;
                    case gallon:
                        return srcValue * LITER_TO_GALLON;
                    case imperial_gallon:
                        return srcValue * LITER_TO_IMPERIAL_GALLON;
                }
                break;
            }
            case gallon: {
                switch (targetUnit) {
                    case cc:
                        // Divides by the liter factor to get litres and scales by 1000, so 1 gal
                        // gives about 3785.4 cc.
                        return 1000 * srcValue / LITER_TO_GALLON;
                    case liter:
                        return (srcValue / LITER_TO_GALLON);
                    case imperial_gallon:
                        return (srcValue * GALLON_TO_IMPERIAL_GALLON);
                    case fluid_ounce:
                        return (srcValue * GALLON_TO_FLUID_OUNCE);
                }
                break;
            }
            case imperial_gallon: {
                switch (targetUnit) {
                    case cc:
                        return (srcValue * 1000 / LITER_TO_IMPERIAL_GALLON);
                    case liter:
                        return (srcValue / LITER_TO_IMPERIAL_GALLON);
                    case gallon:
                        return (srcValue / GALLON_TO_IMPERIAL_GALLON);
                    case fluid_ounce:
                        return (srcValue * IMPERIAL_GALLON_TO_FLUID_OUNCE);
                }
                break;
            }
            case kelvin: {
                switch (targetUnit) {
                    case celsius:
                        return (srcValue - CELSIUS_TO_KELVIN);
                    case fahrenheit:
                        // Subtracts the offset to reach Celsius, then scales and shifts: 373.15 K
                        // becomes 100 °C, which gives about 212 °F.
                        return 1.8f * (srcValue - CELSIUS_TO_KELVIN) + 32;
                }
                break;
            }
            case celsius: {
                switch (targetUnit) {
                    case kelvin:
                        return srcValue + CELSIUS_TO_KELVIN;
                    case fahrenheit:
                        return 1.8f * srcValue + 32;
                }
                break;
            }
            case fahrenheit: {
                switch (targetUnit) {
                    case kelvin:
                        // 9f makes this a floating-point division, about 0.5556; written as 5 / 9
                        // in integers it would be 0. 212 °F gives 180 times 5/9, which is about
                        // 100 °C, or about 373.15 K after the offset.
                        return 5 / 9f * (srcValue - 32) + CELSIUS_TO_KELVIN;
                    case celsius:
                        return 5 / 9f * (srcValue - 32);
                }
                break;
            }
            case pascal: {
                switch (targetUnit) {
                    case kilopascal:
                        return srcValue / 1000;
                    case bar:
                        return srcValue * PASCAL_TO_BAR;
                    case psi:
                        // 6894.75729 Pa divided by the constant gives 1 psi.
                        return srcValue / PSI_TO_PASCAL;
                }
                break;
            }
            case kilopascal: {
                switch (targetUnit) {
                    case pascal:
                        return srcValue * 1000;
                    case bar:
                        // Goes through pascals: 100 kPa becomes 100000 Pa, which is 1 bar.
                        return srcValue * 1000 * PASCAL_TO_BAR;
                    case psi:
                        return srcValue * 1000 / PSI_TO_PASCAL;
                }
                break;
            }
            case bar: {
                switch (targetUnit) {
                    case pascal:
                        return srcValue / PASCAL_TO_BAR;
                    case kilopascal:
                        return (srcValue / 1000) / PASCAL_TO_BAR;
                    case psi:
                        // Goes through pascals: 1 bar becomes 100000 Pa, which is about 14.5038
                        // psi.
                        return (srcValue / PASCAL_TO_BAR) / PSI_TO_PASCAL;
                }
                break;
            }
            case psi: {
                switch (targetUnit) {
                    case pascal:
                        return srcValue * PSI_TO_PASCAL;
                    case kilopascal:
                        return srcValue * PSI_TO_PASCAL / 1000;
                    case bar:
                        return srcValue * PSI_TO_PASCAL * PASCAL_TO_BAR;
                }
                break;
            }
            // Reuses the distance factor because both units count distance per hour; 100 kph gives
            // 62.1371 mph. Only kph and mph convert with each other.
            case kph: {
                switch (targetUnit) {
                    case mph:
                        return srcValue * KILOMETER_TO_MILE;
                }
                break;
            }
            case mph: {
                switch (targetUnit) {
                    case kph:
                        return srcValue / KILOMETER_TO_MILE;
                }
                break;
            }
            case kpl: {
                switch (targetUnit) {
                    case mpg:
                        return srcValue * KPL_TO_MPG;
                    case imperial_mpg:
                        return srcValue * KPL_TO_IMPERIAL_MPG;
                    case liters_per_100km:
                        // Taking the reciprocal turns 20 kpl into 5 l/100km. A source of 0 gives
                        // Infinity, because this is double division and throws no exception.
                        return 100 / srcValue;
                }
                break;
            }
            case mpg: {
                switch (targetUnit) {
                    case kpl:
                        return srcValue / KPL_TO_MPG;
                    case imperial_mpg:
                        return srcValue * MPG_TO_IMPERIAL_MPG;
                    case liters_per_100km:
                        // Goes through kpl first: 30 mpg divided by 2.35215 is about 12.754 kpl,
                        // and 100 divided by that is about 7.84 l/100km.
                        return 100 / (srcValue / KPL_TO_MPG);
                }
                break;
            }
            case imperial_mpg: {
                switch (targetUnit) {
                    case kpl:
                        return srcValue / KPL_TO_IMPERIAL_MPG;
                    case mpg:
                        return srcValue / MPG_TO_IMPERIAL_MPG;
                    case liters_per_100km:
                        // Goes through kpl the same way, using the imperial factor.
                        return 100 / (srcValue / KPL_TO_IMPERIAL_MPG);
                }
                break;
            }
            case liters_per_100km: {
                switch (targetUnit) {
                    case kpl:
                        return 100 / srcValue;
                    case mpg:
                        // This evaluates left to right as (100 / srcValue) * KPL_TO_MPG, so 5
                        // l/100km becomes 20 kpl and then about 47.04 mpg.
                        return 100 / srcValue * KPL_TO_MPG;
                    case imperial_mpg:
                        return 100 / srcValue * KPL_TO_IMPERIAL_MPG;
                }
                break;
            }
        }

        // Reached for a source with no case, such as rpm, percentage, ratio or fluid_ounce, and
        // for a target its inner switch lacks, such as meter to kilogram. The message uses labels,
        // so gallon and imperial_gallon look the same, and ratio and NONE show as empty text.
        throw new IllegalArgumentException("no supported: " + srcUnit + " -> " + targetUnit);
    }

}
