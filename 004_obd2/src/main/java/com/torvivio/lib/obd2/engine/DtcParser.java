/*
 * Turns the text reply to a trouble-code request into comma-separated codes. parseDtcResponse
 * collects the hex payloads that follow responsePrefix, joining colon-numbered frames when the
 * reply has any colon. It then reads each payload as a count byte plus two-byte codes, which
 * toDtcPrefix helps render. It returns null when no payload matched, and an empty string when no
 * payload held a nonzero code.
 */
package com.torvivio.lib.obd2.engine;

import android.text.TextUtils;

import com.torvivio.lib.obd2.io.HexUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;

final class DtcParser {
	static String parseDtcResponse(String response, String responsePrefix) {
		ArrayList<String> dtcList = new ArrayList<String>();

		String responses[] = response.split("\r");
		boolean isCanMessage = response.indexOf(':') != -1;
		if (isCanMessage) {
			StringBuilder sb = new StringBuilder();
			int startIndex = 0;
			int expectedByteSize = 0;

			// A leading line with no colon is taken as the hex byte count of the joined frames,
			// prefix bytes included.
			if (responses[0].indexOf(':') == -1) {
				expectedByteSize = Integer.parseInt(responses[0], 16);
				startIndex = 1;
			}

			for (int i = startIndex; i < responses.length; i++) {
				String token = responses[i];
				int index = token.indexOf(':');
				if (index != -1) {
					sb.append(token.substring(index + 1));
				}
			}

			String combinedResponse = sb.toString();
			if (!TextUtils.isEmpty(combinedResponse)
					&& combinedResponse.startsWith(responsePrefix)) {
				String data = null;
				// Data ends at expectedByteSize*2 characters from the start of the joined text,
				// dropping anything past the count; the outer max keeps the end from falling
				// before the prefix. Count 6 with "430201030204000000" and prefix "43" gives
				// "0201030204".
				if (expectedByteSize > 0)
					data = sb.substring(responsePrefix.length(), Math.max(responsePrefix.length(),
							Math.min(expectedByteSize * 2, sb.length())));
				else
					data = sb.substring(responsePrefix.length());
				dtcList.add(data);
			}

			for (String token : responses) {
				if (token.startsWith(responsePrefix)) {
					dtcList.add(token.substring(responsePrefix.length()));
				}
			}
		} else {
			for (String token : responses) {
				if (token.startsWith(responsePrefix)) {
					dtcList.add(token.substring(responsePrefix.length()));
				}
			}
		}

		if (dtcList.size() == 0) {
			return null;
		}

		Logger.getLogger("dtc");
		StringBuilder sb = new StringBuilder();
		// extract current DTCs
		for (String payload : dtcList) {
			byte[] bytes = HexUtil.hexToBytes(payload);
			if (bytes == null || bytes.length == 0)
				continue;

			// The count byte is signed, so values of 0x80 and above skip the payload; the loop
			// stops at the last complete pair. "0201030204" yields 0103 and 0204, output as
			// P0103,P0204.
			int count = bytes[0];
			Logger.getLogger("dtc");

			if (count > 0) {
				for (int i = 0; i < count && 1 + i * 2 + 1 < bytes.length; i++) {
					byte byte1 = bytes[1 + i * 2];
					byte byte2 = bytes[1 + i * 2 + 1];

					String dtcCode = String.format("%02X%02X", byte1, byte2);
					if (!dtcCode.equals("0000")) {
						// The mask after the sign-extending shift keeps 0..15, and the prefix
						// replaces the first hex digit: bytes C1 23 give C123, then U0123.
						String prefix = toDtcPrefix((byte1 >> 4) & 0x0F);
						dtcCode = prefix + dtcCode.substring(1);

						sb.append(dtcCode + ",");
					}
				}
			}
		}

		String ret = sb.toString();
		if (ret.length() > 0)
			ret = ret.substring(0, ret.length() - 1);

		Logger.getLogger("dtc");

		return ret;
	}

	/**
	 * The top two bits choose P, C, B or U and the low two bits the digit 0 to 3; XX comes back
	 * only for values outside 0..15.
	 */
	static String toDtcPrefix(int firstDigit) {
		String dtcPrefx = "";

		switch (firstDigit) {
		case 0x00:
			dtcPrefx = "P0";
			break;
		case 0x01:
			dtcPrefx = "P1";
			break;
		case 0x02:
			dtcPrefx = "P2";
			break;
		case 0x03:
			dtcPrefx = "P3";
			break;
		case 0x04:
			dtcPrefx = "C0";
			break;
		case 0x05:
			dtcPrefx = "C1";
			break;
		case 0x06:
			dtcPrefx = "C2";
			break;
		case 0x07:
			dtcPrefx = "C3";
			break;
		case 0x08:
			dtcPrefx = "B0";
			break;
		case 0x09:
			dtcPrefx = "B1";
			break;
		case 0x0A:
			dtcPrefx = "B2";
			break;
		case 0x0B:
			dtcPrefx = "B3";
			break;
		case 0x0C:
			dtcPrefx = "U0";
			break;
		case 0x0D:
			dtcPrefx = "U1";
			break;
		case 0x0E:
			dtcPrefx = "U2";
			break;
		case 0x0F:
			dtcPrefx = "U3";
			break;
		default:
			dtcPrefx = "XX";
		}

		return dtcPrefx;
	}
}
