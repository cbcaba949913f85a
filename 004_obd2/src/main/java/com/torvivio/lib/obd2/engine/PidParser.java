/*
 * Static helpers that turn the data bytes of a PID reply into numbers, each byte read as unsigned
 * by masking with 0xff.
 */
package com.torvivio.lib.obd2.engine;

/**
 * This class parses OBD PIDs responses.
 */
public final class PidParser {
    
    public static int parseUnsigned32(byte[] ecuResponse) {
        return ((ecuResponse[0] & 0xff) << 24) | ((ecuResponse[1] & 0xff) << 16) | ((ecuResponse[2] & 0xff) << 8)
                | ((ecuResponse[3] & 0xff));
    }

    public static float parseSignedPercent(byte[] ecuResponse) {
        return ((ecuResponse[0] & 0xff) - 128) * 100f / 128f;
    }

    public static float parseRpm(byte[] ecuResponse) {
        // Example: bytes 1A F8 give (26*256 + 248)/4 = 1726 rpm.
        return (float) ((ecuResponse[0] & 0xff) * 256 + (ecuResponse[1] & 0xff)) / 4;
    }

    public static float parseRatio200(byte[] ecuResponse) {
        return (float) (ecuResponse[0] & 0xff) / 200f;
    }

    public static float parseSignedTrim(byte[] ecuResponse) {
        // Reads the second byte. 0xFF gives 0 and 128 gives 0 %.
        return ((ecuResponse[1] & 0xff) != 0xff) ? ((ecuResponse[1] & 0xff) - 128) * 100f / 128f : 0;
    }
}
