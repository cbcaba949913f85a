/*
 * Holds the user-set options for an OBD session (vehicle id, engine figures, feature switches and
 * connection settings) as public mutable fields, and moves them between Android components as a
 * Parcel. writeToParcel and readFromParcel walk the fields in one fixed order, so both must change
 * together whenever a field is added, removed or moved. set copies every field from another
 * instance, and clone builds a fresh object through set. EngineProfile.applyConfig reads the
 * powertrain values and the speed correction from it.
 */
package com.torvivio.lib.obd2.conf;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvivio.lib.obd2.defs.FuelType;

/**
 * OBD configuration.
 *
 */
public final class ObdConfig implements Parcelable, Cloneable {
    /**
     * Nullable; writeString and readString carry a null through the parcel unchanged.
     */
    public String carId = null;

    // Powertrain
    public FuelType fuelType = FuelType.GASOLINE;
    /**
     * EngineProfile.applyConfig turns this into litres by dividing by 1000, so the default 1600
     * becomes 1.6.
     */
    public int engineDisplacement = 1600; // cc
    /**
     * A whole percent; EngineProfile.applyConfig divides it by 100, so 75 becomes 0.75.
     */
    public int volumetricEfficiency = 75; // %

    // Features
    public boolean uuidConnectionEnabled = false;
    public boolean portConnectionEnabled = false;
    public boolean tripLogEnabled = false;
    public boolean authEnabled = false;
    public boolean encryptEnabled = false;
    public boolean bluetoothControlAllowed = false;

    // OBD connection
    public boolean at2Enabled = false;
    public String protocol;
    public int connectionMethod = 0;
    public String customInit = null;

    public boolean checkProtocol = false;
    public int maxConnectionFailureCount = 5;

    /**
     * Passed unchanged to EngineProfile.applyConfig.
     */
    public float speedCorrection = 1.0F;
    public boolean hybrid = false;

    public boolean checkChipset = false;
    public String chipset = null;

    public boolean debugModeEnabled = false;

    public ObdConfig() {
    }


    /**
     * Parcelable creator for ObdConfig.
     */
    public static final Parcelable.Creator<ObdConfig> CREATOR = new Parcelable.Creator<ObdConfig>() {
        @Override
        public ObdConfig createFromParcel(Parcel in) {
            return new ObdConfig(in);
        }

        @Override
        public ObdConfig[] newArray(int size) {
            return new ObdConfig[size];
        }
    };

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(carId);

        // Calls toString on fuelType, so the field must not be null when the object is parcelled;
        // readFromParcel turns the string back with FuelType.fromString.
        dest.writeString(fuelType.toString());
        dest.writeInt(engineDisplacement);
        dest.writeInt(volumetricEfficiency);

        dest.writeInt(uuidConnectionEnabled ? 1 : 0);
        dest.writeInt(portConnectionEnabled ? 1 : 0);
        dest.writeInt(tripLogEnabled ? 1 : 0);
        dest.writeInt(authEnabled ? 1 : 0);
        dest.writeInt(encryptEnabled ? 1 : 0);
        dest.writeInt(bluetoothControlAllowed ? 1 : 0);

        dest.writeInt(at2Enabled ? 1 : 0);
        dest.writeString(protocol);
        dest.writeInt(connectionMethod);
        dest.writeString(customInit);

        dest.writeInt(checkProtocol ? 1 : 0);
        dest.writeInt(maxConnectionFailureCount);
        dest.writeFloat(speedCorrection);
        dest.writeInt(hybrid ? 1 : 0);

        dest.writeInt(checkChipset ? 1 : 0);
        dest.writeString(chipset);

        dest.writeInt(debugModeEnabled ? 1 : 0);
    }

    private ObdConfig(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Overwrites every field of this instance in place, so it can refill an existing object as
     * well as serve the constructor.
     */
    public final void readFromParcel(Parcel in) {
        carId = in.readString();

        fuelType = FuelType.fromString(in.readString());
        engineDisplacement = in.readInt();
        volumetricEfficiency = in.readInt();

        // Only the exact value 1 reads as true; any other int, not just 0, gives false.
        uuidConnectionEnabled = (in.readInt() == 1);
        portConnectionEnabled = (in.readInt() == 1);
        tripLogEnabled = (in.readInt() == 1);
        authEnabled = (in.readInt() == 1);
        encryptEnabled = (in.readInt() == 1);
        bluetoothControlAllowed = (in.readInt() == 1);

        at2Enabled = (in.readInt() == 1);
        protocol = in.readString();
        connectionMethod = in.readInt();
        customInit = in.readString();

        checkProtocol = (in.readInt() == 1);
        maxConnectionFailureCount = in.readInt();
        speedCorrection = in.readFloat();
        hybrid = (in.readInt() == 1);

        checkChipset = (in.readInt() == 1);
        chipset = in.readString();

        debugModeEnabled = (in.readInt() == 1);
    }

    /**
     * Set values of the specified data source.
     */
    public final void set(ObdConfig obdConfig) {
        // Field-by-field shallow copy: the strings and fuelType become shared references, while
        // the primitives are copied by value.
        carId = obdConfig.carId;

        fuelType = obdConfig.fuelType;
        engineDisplacement = obdConfig.engineDisplacement;
        volumetricEfficiency = obdConfig.volumetricEfficiency;

        uuidConnectionEnabled = obdConfig.uuidConnectionEnabled;
        portConnectionEnabled = obdConfig.portConnectionEnabled;
        tripLogEnabled = obdConfig.tripLogEnabled;
        authEnabled = obdConfig.authEnabled;
        encryptEnabled = obdConfig.encryptEnabled;
        bluetoothControlAllowed = obdConfig.bluetoothControlAllowed;

        at2Enabled = obdConfig.at2Enabled;
        protocol = obdConfig.protocol;
        connectionMethod = obdConfig.connectionMethod;
        customInit = obdConfig.customInit;

        checkProtocol = obdConfig.checkProtocol;
        maxConnectionFailureCount = obdConfig.maxConnectionFailureCount;
        speedCorrection = obdConfig.speedCorrection;
        hybrid = obdConfig.hybrid;

        checkChipset = obdConfig.checkChipset;
        chipset = obdConfig.chipset;

        debugModeEnabled = obdConfig.debugModeEnabled;
    }

    @Override
    public final ObdConfig clone() {
        // Builds a new instance through set instead of Object.clone, so no
        // CloneNotSupportedException can arise.
        ObdConfig obdConfig = new ObdConfig();
        obdConfig.set(this);

        return obdConfig;
    }

    @Override
    public final String toString() {
        // Lists only seven fields; the feature switches and the remaining connection settings do
        // not appear.
        StringBuilder sb = new StringBuilder();
        sb.append("ObdConfig [");
        sb.append("carId=").append(carId)
                .append(", fuelType=").append(fuelType)
                .append(", engineDisplacement=").append(engineDisplacement)
                .append(", volumetricEfficiency=").append(volumetricEfficiency)
                .append(", protocol=").append(protocol)
                .append(", connectionMethod=").append(connectionMethod)
                .append(", hybrid=").append(hybrid)
                .append("]");
        return sb.toString();
    }

}
