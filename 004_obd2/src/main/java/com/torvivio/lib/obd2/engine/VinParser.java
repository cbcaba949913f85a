/*
 * Extracts a vehicle identification number from raw OBD responses split on carriage returns. Each
 * method strips line framing, joins the hex payload, decodes it to bytes and keeps only the letter
 * and digit characters. parseVin expects every line to carry a "4902" prefix and two more
 * characters, while parseMultiLineVin expects "n:" frame lines plus an optional hex length line.
 */
package com.torvivio.lib.obd2.engine;

import com.torvivio.lib.obd2.io.HexUtil;

final class VinParser {

    static String parseVin(String rawResp) {
        String[] lines = rawResp.split("\r");

        final String keyword = "4902";
        StringBuilder ascii = new StringBuilder();
        for (String line : lines) {
            // This evaluates to 6, so each line must be at least six characters long, or substring
            // throws.
            final int beginIdx = keyword.length() + 2; // skip VIN num
            ascii.append(line.substring(beginIdx));
        }
        byte[] bytes = HexUtil.hexToBytes(ascii.toString());
        StringBuilder vin = new StringBuilder();
        for (byte b : bytes) {
            if (Character.isLetterOrDigit((char) b)) {
                vin.append((char) b);
            }
        }
        return vin.toString();
    }

    static String parseMultiLineVin(String rawResp) {
        String[] lines = rawResp.split("\r");

        int payloadLength = 20; // payload length in bytes, used when no length line is present
        final String keyword = "4902";
        StringBuilder resp = new StringBuilder();
        int index;
        for (String line : lines) {
            index = line.indexOf(':');
            if (index == -1) { // length line (hex byte count)
                // Any line without a colon is read as a hex byte count; "014" gives 20, and
                // non-hex text throws NumberFormatException.
                payloadLength = Integer.parseInt(line, 16);
            } else {
                resp.append(line.substring(index+1));
            }
        }

        final int beginIdx = keyword.length();
        // With 20 bytes this keeps hex characters 4 to 40, which is 18 bytes once "4902" is
        // skipped. A shorter payload makes substring throw.
        final int endIdx = payloadLength * 2;

        byte[] bytes = HexUtil.hexToBytes(resp.substring(beginIdx, endIdx));

        StringBuilder vin = new StringBuilder();
        for (byte b : bytes) {
            if (Character.isLetterOrDigit((char) b)) {
                vin.append((char) b);
            }
        }

        return vin.toString();
    }
}
