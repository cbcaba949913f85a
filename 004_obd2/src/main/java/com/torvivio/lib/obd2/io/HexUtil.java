/*
 * Parses pairs of hex digits into bytes, for example "0AFF" → {10, -1}; an odd trailing digit is
 * dropped.
 */
package com.torvivio.lib.obd2.io;

public final class HexUtil {

    /**
     * Convert a hex string into a byte array.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0, idx = 0; i + 2 <= hex.length(); i += 2) {
            String substr = hex.substring(i, i + 2);
            bytes[idx++] = (byte) Integer.parseInt(substr, 16);
        }

        return bytes;
    }
}
