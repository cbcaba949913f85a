/*
 * Carries details about a connected device (chipset, version, protocol, connection method, spacing
 * flag, VIN) and lets Android pass them between components as a Parcelable. writeToParcel flattens
 * the fields in a fixed order. CREATOR rebuilds an instance through the private constructor, which
 * delegates to readFromParcel, so the write and read methods must stay in step.
 */
package com.torvivio.lib.obd2.defs;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {
	public static enum Version {
		V1_0,
		V1_1,
		V1_2,
		V1_3,
		V1_4,
		V1_5,
		V2_1
	}
	
	public static enum Protocol {
		/**
		 * Each protocol carries a one-character code, "0" through "9" then "A" to "C", returned by
		 * getCode. This code is separate from the constant name used when parcelling.
		 */
		AUTO("0"),
		SAE_J1850_PWM("1"), 
		SAE_J1850_VPW("2"), 
		ISO_9141_2("3"), 
		ISO_14230_4_SI("4"), 
		ISO_14230_4_FI("5"),
		ISO_15765_4_11BIT_500K("6"), 
		ISO_15765_4_29BIT_500K("7"),
		ISO_15765_4_11BIT_250K("8"), 
		ISO_15765_4_29BIT_250K("9"),
		SAE_J1939_29BIT_250K("A"),
		USER1_CAN("B"), USER2_CAN("C");

		private final String code;

		Protocol(String code) {
			this.code = code;
		}

		public final String getCode() {
			return code;
		}
	}
	
	public String chipset;
	/**
	 * A new instance reports V1_0 until a caller sets another version.
	 */
	public Version version = Version.V1_0;
	public Protocol protocol;
	public int connectionMethod;
	public boolean noSpace;
	public String vin;
	
	public DeviceInfo() {
		
	}

	private DeviceInfo(Parcel in) {
		readFromParcel(in);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(chipset);
		// Enums are written by constant name, since neither enum overrides toString. valueOf turns
		// them back on read, so renaming a constant makes reading an older parcel throw
		// IllegalArgumentException.
		dest.writeString(version.toString());
		dest.writeString(protocol.toString());
		dest.writeInt(connectionMethod);
		// The boolean travels as an int, 1 or 0, and reads back as true only for 1.
		dest.writeInt(noSpace ? 1 : 0);
		dest.writeString(vin);
	}
	
	/**
	 * Parcel reads are sequential, so these reads must match writeToParcel's order and types
	 * exactly, or every later field is misread.
	 */
	public void readFromParcel(Parcel in) {
		chipset = in.readString();
		version = Version.valueOf(in.readString());
		protocol = Protocol.valueOf(in.readString());
		connectionMethod = in.readInt();
		noSpace = in.readInt() == 1;
		vin = in.readString();
	}
	
	public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
		@Override
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		@Override
		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
		
	};
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DeviceInfo [chipset=").append(chipset)
				.append(", version=").append(version)
				.append(", protocol=").append(protocol)
				.append(", connectionMethod=").append(connectionMethod)
				.append(", noSpace=").append(noSpace)
				.append(", vin=").append(vin)
				.append("]");
		return sb.toString();
	}
}
