/*
 * Stores readings as boxed values in an int-keyed SparseArray, with typed getters that cast
 * whatever sits under a key; a value of another type throws ClassCastException. The one-argument
 * getters give null for an absent key, except getFloat and getDouble, which also turn NaN and
 * infinities into zero. The getters that take a default return it only when the key is absent and
 * pass a stored value through unchanged. putAll and clone copy the entries key by key.
 */
package com.torvivio.lib.obd2.data;

import android.util.SparseArray;

import com.torvivio.lib.obd2.defs.KEY;

import java.io.Serializable;

/**
 * OBD data.
 *
 */
public class ObdData extends SparseArray<Object> implements Serializable {

    public boolean isValid(int key) {
        return (indexOfKey(key) >= 0);
    }

    public String getString(int key) {
        return (String) get(key);
    }

    public String getString(int key, String defValue) {
        return (String) get(key, defValue);
    }

    public Integer getInteger(int key) {
        return (Integer) get(key);
    }

    public Integer getInteger(int key, int defValue) {
        return (Integer) get(key, defValue);
    }

    public Long getLong(int key) {
        return (Long) get(key);
    }

    public Long getLong(int key, long defValue) {
        return (Long) get(key, defValue);
    }

    public Float getFloat(int key) {
        // The key must be present: a missing key leaves value null and the isNaN call fails, so
        // callers check isValid first or use the overload with a default.
        Float value = (Float) get(key);
        return (value.isNaN() || value.isInfinite()) ? 0.0f : value;
    }

    public Float getFloat(int key, float defValue) {
        return (Float) get(key, defValue);
    }

    public Double getDouble(int key) {
        Double value = (Double) get(key);
        return (value.isNaN() || value.isInfinite()) ? 0.0 : value;
    }

    public Double getDouble(int key, double defValue) {
        return (Double) get(key, defValue);
    }

    public Boolean getBoolean(int key) {
        return (Boolean) get(key);
    }

    public Boolean getBoolean(int key, boolean defValue) {
        return (Boolean) get(key, defValue);
    }

    public void putAll(ObdData data) {
        // An entry already under the same key is replaced; keys found only in this array stay.
        for (int i = 0, size = data.size(); i < size; i++) {
            int key = data.keyAt(i);
            Object value = data.valueAt(i);
            put(key, value);
        }
    }

    @Override
    public ObdData clone() {
        ObdData data = new ObdData();
        data.putAll(this);

        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ObdData [");
        // -1 marks a missing reading. RPM is truncated by intValue, so 2345.7 prints as 2345.
        sb.append("RPM=").append(getFloat(KEY.SAE_RPM, -1.0f).intValue());
        sb.append(",VSS=").append(getInteger(KEY.SAE_VSS, -1));
        sb.append(",MAF=").append(getFloat(KEY.SAE_MAF, -1.0f));
        sb.append(",MAP=").append(getInteger(KEY.SAE_MAP, -1));
        // There is no default here, so a missing value prints as null; the same holds for FUEL_CUT
        // below.
        sb.append(",FSS1=").append(getInteger(KEY.SAE_FSS_1));
        sb.append(",LOAD_PCT=").append(getFloat(KEY.SAE_LOAD_PCT, -1.0f));
        sb.append(",FUEL_CUT=").append(getBoolean(KEY.CALC_FUEL_CUT));

        sb.append(",TRIP_TIME=").append(getFloat(KEY.TRIP_DRIVING_TIME, -1.0f).intValue());
        sb.append(",TRIP_DIST=").append(getFloat(KEY.TRIP_DRIVING_DIST, -1.0f).intValue());
        sb.append("]");
        return sb.toString();
    }
}
