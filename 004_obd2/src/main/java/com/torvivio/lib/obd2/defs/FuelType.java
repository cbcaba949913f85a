/*
 * Maps numeric fuel-type codes and constant names to enum constants. fromValue and fromString
 * never throw and return NA for anything they do not recognise.
 */
package com.torvivio.lib.obd2.defs;

public enum FuelType {
	GASOLINE(1),
	METHANOL(2),
	ETHANOL(3),
	DIESEL(4),
	LPG(5),
	CNG(6),
	PROPANE(7),
	ELECTRIC(8),
	B_GASOLINE(9),
	B_METHANOL(10),
	B_ETHANOL(11),
	B_LPG(12),
	B_CNG(13),
	B_PROPANE(14),
	B_ELECTRIC(15),
	B_ELECTRIC_COMBUSTION(16),
	H_GASOLINE(17),
	H_ETHANOL(18),
	H_DIESEL(19),
	H_ELECTRIC(20),
	H_ELECTRIC_COMBUSTION(21),
	H_REGEN(22),
	B_DIESEL(23),
	NA(0);
	
	/**
	 * The numeric code, not ordinal(): NA is declared last but has value 0, so B_DIESEL has
	 * ordinal 22 but value 23.
	 */
	private int value;
	
	FuelType(int value) {
		this.value = value;
	}
	
	public final int getValue() {
		return value;
	}
	
	/**
	 * Explicit switch on the numeric code, so values 1 to 23 map to their constants while 0,
	 * negatives and anything above 23 give NA. For example, 23 gives B_DIESEL and 24 gives NA.
	 */
	public static FuelType fromValue(int value) {
		switch(value) {
		case 1:
			return GASOLINE;
		case 2:
			return METHANOL;
		case 3:
			return ETHANOL;
		case 4:
			return DIESEL;
		case 5:
			return LPG;
		case 6:
			return CNG;
		case 7:
			return PROPANE;
		case 8:
			return ELECTRIC;
		case 9:
			return B_GASOLINE;
		case 10:
			return B_METHANOL;
		case 11:
			return B_ETHANOL;
		case 12:
			return B_LPG;
		case 13:
			return B_CNG;
		case 14:
			return B_PROPANE;
		case 15:
			return B_ELECTRIC;
		case 16:
			return B_ELECTRIC_COMBUSTION;
		case 17:
			return H_GASOLINE;
		case 18:
			return H_ETHANOL;
		case 19:
			return H_DIESEL;
		case 20:
			return H_ELECTRIC;
		case 21:
			return H_ELECTRIC_COMBUSTION;
		case 22:
			return H_REGEN;
		case 23:
			return B_DIESEL;
		default:
			return NA;
		}
	}
	
	/**
	 * Case-sensitive exact match against each constant's name; "DIESEL" gives DIESEL but "diesel"
	 * gives NA. Unlike valueOf, a null or unknown string falls through to NA instead of throwing,
	 * because equals(null) is false. "NA" itself also yields NA through the final branch.
	 */
	public static FuelType fromString(String str) {
		if (GASOLINE.toString().equals(str)) {
			return GASOLINE;
		} else if (METHANOL.toString().equals(str)) {
			return METHANOL;
		} else if (ETHANOL.toString().equals(str)) {
			return ETHANOL;
		} else if (DIESEL.toString().equals(str)) {
			return DIESEL;
		} else if (LPG.toString().equals(str)) {
			return LPG;
		} else if (CNG.toString().equals(str)) {
			return CNG;
		} else if (PROPANE.toString().equals(str)) {
			return PROPANE;
		} else if (ELECTRIC.toString().equals(str)) {
			return ELECTRIC;
		} else if (B_GASOLINE.toString().equals(str)) {
			return B_GASOLINE;
		} else if (B_METHANOL.toString().equals(str)) {
			return B_METHANOL;
		} else if (B_ETHANOL.toString().equals(str)) {
			return B_ETHANOL;
		} else if (B_LPG.toString().equals(str)) {
			return B_LPG;
		} else if (B_CNG.toString().equals(str)) {
			return B_CNG;
		} else if (B_PROPANE.toString().equals(str)) {
			return B_PROPANE;
		} else if (B_ELECTRIC.toString().equals(str)) {
			return B_ELECTRIC;
		} else if (B_ELECTRIC_COMBUSTION.toString().equals(str)) {
			return B_ELECTRIC_COMBUSTION;
		} else if (H_GASOLINE.toString().equals(str)) {
			return H_GASOLINE;
		} else if (H_ETHANOL.toString().equals(str)) {
			return H_ETHANOL;
		} else if (H_DIESEL.toString().equals(str)) {
			return H_DIESEL;
		} else if (H_ELECTRIC.toString().equals(str)) {
			return H_ELECTRIC;
		} else if (H_ELECTRIC_COMBUSTION.toString().equals(str)) {
			return H_ELECTRIC_COMBUSTION;
		} else if (H_REGEN.toString().equals(str)) {
			return H_REGEN;
		} else if (B_DIESEL.toString().equals(str)) {
			return B_DIESEL;
		} else {
			return NA;
		}
	}
}
