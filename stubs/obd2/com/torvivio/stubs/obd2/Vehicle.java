/*
 * Stand-in: the simulated vehicle behind the ELM327 stand-in. A caller sets its state (values in the
 * units that OBD-II decodes to); the adapter asks it for the replies of its ECU to OBD requests.
 */
package com.torvivio.stubs.obd2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class Vehicle {
    /** ELM327 protocol number the ECU speaks: 1-5 legacy buses, 6-9 CAN (ISO 15765-4). */
    public volatile int protocol = 6;
    public volatile float rpm = 800f;
    public volatile int speed;                  // km/h
    public volatile float maf = 4f;             // g/s
    public volatile int map = 35;               // kPa
    public volatile int iat = 25;               // deg C
    public volatile int coolant = 85;           // deg C
    public volatile float load = 25f;           // %
    public volatile float throttle = 12f;       // %
    public volatile float fuelLevel = 60f;      // %
    public volatile float batteryVoltage = 14.2f;
    public volatile int fuelSystem = 2;         // closed loop
    public volatile float timingAdvance = 10f;  // deg
    public volatile int distanceSinceCleared = 1500; // km
    public volatile int fuelType = 1;           // PID 51: 1 gasoline, 4 diesel
    public volatile String vin = "1G1JC5444R7252367";
    public final List<String> storedDtcs = new CopyOnWriteArrayList<>();
    public final List<String> pendingDtcs = new CopyOnWriteArrayList<>();
    public final List<String> permanentDtcs = new CopyOnWriteArrayList<>();
    /** Mode 01 PIDs the ECU answers (besides the 00/20/40 bitmaps). */
    public final Set<Integer> supportedPids = new CopyOnWriteArraySet<>(Arrays.asList(
            0x01, 0x03, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10, 0x11, 0x1C, 0x2F, 0x31));

    boolean isCan() {
        return protocol >= 6;
    }

    /** The ECU's reply messages to one request, or null when it has none (NO DATA). */
    List<byte[]> answer(byte[] req) {
        int mode = req[0] & 0xFF;
        // Only single-PID mode 01 requests are answered, while on CAN a real ECU also answers a
        // request that names up to six PIDs at once; such a request gives NO DATA here.
        if (mode == 0x01 && req.length == 2) {
            int[] data = mode01(req[1] & 0xFF);
            return data == null ? null : List.of(message(0x41, req[1] & 0xFF, data));
        }
        if (mode == 0x03 || mode == 0x07 || mode == 0x0A) {
            return dtcMessages(mode + 0x40, mode == 0x03 ? storedDtcs : mode == 0x07 ? pendingDtcs : permanentDtcs);
        }
        if (mode == 0x04) {
            storedDtcs.clear();
            pendingDtcs.clear();
            distanceSinceCleared = 0;
            return List.of(new byte[] { 0x44 });
        }
        // Mode 09 answers only PID 02 (VIN), while a real ECU also answers the 09 00 support
        // bitmap and other info PIDs such as calibration IDs.
        if (mode == 0x09 && req.length == 2 && req[1] == 0x02) {
            return vinMessages();
        }
        // Other modes, such as 02 (freeze frame) and 06 (test results), give NO DATA here, while
        // OBD-II ECUs answer them.
        return null;
    }

    private int[] mode01(int pid) {
        if (pid == 0x00 || pid == 0x20 || pid == 0x40) {
            return supportBitmap(pid);
        }
        if (!supportedPids.contains(pid)) {
            return null;
        }
        switch (pid) {
        case 0x01: return new int[] { (storedDtcs.isEmpty() ? 0 : 0x80) | storedDtcs.size(), fuelType == 4 ? 0x08 : 0, 0, 0 };
        case 0x03: return new int[] { fuelSystem, 0 };
        case 0x04: return new int[] { pct(load) };
        case 0x05: return new int[] { coolant + 40 };
        case 0x06: case 0x07: return new int[] { 128 };
        case 0x0A: return new int[] { 100 };
        case 0x0B: return new int[] { map };
        case 0x0C: return word(Math.round(rpm * 4));
        case 0x0D: return new int[] { speed };
        case 0x0E: return new int[] { Math.round((timingAdvance + 64) * 2) };
        case 0x0F: return new int[] { iat + 40 };
        case 0x10: return word(Math.round(maf * 100));
        case 0x11: case 0x45: case 0x49: return new int[] { pct(throttle) };
        case 0x13: return new int[] { 0x03 };
        case 0x14: case 0x15: return new int[] { 90, 0xFF };
        case 0x1C: return new int[] { 6 };
        // Run time since engine start is fixed at 600 s, and distance with the MIL on (0x21) is
        // fixed at 20 km whenever any code is stored, while a real ECU counts both up as the
        // engine runs.
        case 0x1F: return word(600);
        case 0x21: return word(storedDtcs.isEmpty() ? 0 : 20);
        case 0x23: return word(500);
        case 0x24: return new int[] { 0x60, 0x00, 0x60, 0x00 };
        case 0x2F: return new int[] { pct(fuelLevel) };
        case 0x31: return word(distanceSinceCleared);
        case 0x33: return new int[] { 101 };
        case 0x42: return word(Math.round(batteryVoltage * 1000));
        case 0x43: return word(Math.round(load * 255 / 100));
        case 0x44: return word(32768);
        case 0x46: return new int[] { 20 + 40 };
        case 0x51: return new int[] { fuelType };
        case 0x5C: return new int[] { coolant + 45 };
        default: return null;
        }
    }

    /** Bit 31 of base 0x00 is PID 01; the last bit says the next bitmap is there. */
    private int[] supportBitmap(int base) {
        if (base > 0 && supportedPids.stream().noneMatch(p -> p > base)) {
            return null;
        }
        long bits = 0;
        for (int pid : supportedPids) {
            if (pid > base && pid <= base + 0x20) {
                bits |= 1L << (32 - (pid - base));
            } else if (pid > base + 0x20) {
                bits |= 1;
            }
        }
        return word32(bits);
    }

    private List<byte[]> dtcMessages(int responseMode, List<String> dtcs) {
        List<byte[]> out = new ArrayList<>();
        if (isCan()) {
            // one message: mode, count, two bytes a code
            int[] data = new int[1 + dtcs.size() * 2];
            data[0] = dtcs.size();
            for (int i = 0; i < dtcs.size(); i++) {
                int code = encodeDtc(dtcs.get(i));
                data[1 + i * 2] = code >> 8;
                data[2 + i * 2] = code & 0xFF;
            }
            out.add(message(responseMode, -1, data));
            return out;
        }
        // legacy buses: three codes a message, padded with 0000
        for (int i = 0; i == 0 || i < dtcs.size(); i += 3) {
            int[] data = new int[6];
            for (int j = 0; j < 3 && i + j < dtcs.size(); j++) {
                int code = encodeDtc(dtcs.get(i + j));
                data[j * 2] = code >> 8;
                data[j * 2 + 1] = code & 0xFF;
            }
            out.add(message(responseMode, -1, data));
        }
        return out;
    }

    /** "P0133" -> 0x0133: the letter and first digit give the top nibble (P0-P3, C0-C3, B0-B3, U0-U3). */
    static int encodeDtc(String dtc) {
        int top = "PCBU".indexOf(dtc.charAt(0)) * 4 + (dtc.charAt(1) - '0');
        return (top << 12) | Integer.parseInt(dtc.substring(2), 16);
    }

    private List<byte[]> vinMessages() {
        byte[] chars = vin.getBytes();
        if (isCan()) {
            int[] data = new int[1 + chars.length];
            data[0] = 1;
            for (int i = 0; i < chars.length; i++) data[1 + i] = chars[i];
            return List.of(message(0x49, 0x02, data));
        }
        // legacy buses: five messages of 4 bytes, the first padded with zeros
        int[] padded = new int[20];
        for (int i = 0; i < chars.length; i++) padded[20 - chars.length + i] = chars[i];
        List<byte[]> out = new ArrayList<>();
        for (int n = 0; n < 5; n++) {
            out.add(message(0x49, 0x02, new int[] { n + 1, padded[n * 4], padded[n * 4 + 1], padded[n * 4 + 2], padded[n * 4 + 3] }));
        }
        return out;
    }

    private static byte[] message(int mode, int pid, int[] data) {
        int head = pid < 0 ? 1 : 2;
        byte[] m = new byte[head + data.length];
        m[0] = (byte) mode;
        if (pid >= 0) m[1] = (byte) pid;
        for (int i = 0; i < data.length; i++) m[head + i] = (byte) data[i];
        return m;
    }

    private static int pct(float value) {
        return Math.round(value * 255 / 100);
    }

    private static int[] word(int v) {
        return new int[] { (v >> 8) & 0xFF, v & 0xFF };
    }

    private static int[] word32(long v) {
        return new int[] { (int) (v >> 24) & 0xFF, (int) (v >> 16) & 0xFF, (int) (v >> 8) & 0xFF, (int) v & 0xFF };
    }
}
