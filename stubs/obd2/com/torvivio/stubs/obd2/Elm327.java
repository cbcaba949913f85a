/*
 * Stand-in: an ELM327 OBD-II adapter. It reads the commands written to the host's output stream
 * (each ending in CR), answers AT commands from its own settings and OBD requests from its Vehicle,
 * framed for the vehicle's protocol (ISO-TP on CAN, one line a message on the legacy buses), and
 * ends each reply with the '>' prompt. ShadowElm327Socket hands its streams to the Bluetooth socket.
 */
package com.torvivio.stubs.obd2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class Elm327 {
    public final Vehicle vehicle;
    public volatile String version = "ELM327 v1.5";
    /** A silent adapter takes commands and never answers. */
    public volatile boolean silent;
    /** Every command received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();

    private boolean echo = true, spaces = true, headers, linefeeds;
    private int protocol;          // 0: automatic
    private boolean auto = true;
    private int found;             // protocol of the open bus, 0 when closed
    private final List<Link> links = new CopyOnWriteArrayList<>();

    public Elm327(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    /** Opens a connection to the adapter: the host's input and output streams. */
    public Link open() {
        Link link = new Link();
        links.add(link);
        return link;
    }

    /** Drops every open connection: their streams fail from now on. */
    public void hangUp() {
        for (Link link : links) link.broken = true;
        links.clear();
    }

    synchronized String reply(String raw) {
        String cmd = raw.replace(" ", "").toUpperCase(Locale.US);
        received.add(cmd);
        if (silent) return "";
        List<String> lines = new ArrayList<>();
        if (cmd.startsWith("AT")) {
            lines.add(at(cmd.substring(2)));
        } else {
            obd(cmd, lines);
        }
        String eol = linefeeds ? "\r\n" : "\r";
        StringBuilder sb = new StringBuilder(echo ? raw + "\r" : "");
        for (String line : lines) sb.append(line).append(eol);
        return sb.append(eol).append('>').toString();
    }

    private String at(String cmd) {
        if (cmd.equals("Z")) {
            echo = spaces = true;
            headers = linefeeds = false;
            found = 0;
            return version;
        }
        if (cmd.equals("I")) return version;
        if (cmd.equals("RV")) return String.format(Locale.US, "%.1fV", vehicle.batteryVoltage);
        if (cmd.equals("DPN")) return (auto ? "A" : "") + Integer.toHexString(found != 0 ? found : protocol).toUpperCase(Locale.US);
        if (cmd.equals("PC")) {
            found = 0;
            return "OK";
        }
        if (cmd.startsWith("SP") && cmd.length() >= 3) {
            auto = cmd.charAt(2) == 'A' || cmd.endsWith("P0");
            protocol = Character.digit(cmd.charAt(cmd.length() - 1), 16);
            found = 0;
            return protocol < 0 ? "?" : "OK";
        }
        if (cmd.matches("[ELHS][01]")) {
            boolean on = cmd.charAt(1) == '1';
            switch (cmd.charAt(0)) {
            case 'E': echo = on; break;
            case 'L': linefeeds = on; break;
            case 'H': headers = on; break;
            default: spaces = on;
            }
            return "OK";
        }
        // Any AT command not handled above answers "?" here, so settings a real ELM327 accepts,
        // such as ATSH (header), ATST (timeout), ATWS or ATD, are refused.
        return cmd.matches("M[01]|AT[012]") ? "OK" : "?";
    }

    private void obd(String cmd, List<String> lines) {
        if (!cmd.matches("([0-9A-F]{2})+")) {
            lines.add("?");
            return;
        }
        if (found == 0) {
            if (auto) {
                lines.add("SEARCHING...");
                // The automatic search always settles on the vehicle's protocol, while a real
                // adapter answers UNABLE TO CONNECT when no ECU responds on any protocol.
                found = vehicle.protocol;
            } else if (protocol == vehicle.protocol) {
                found = protocol;
            } else {
                lines.add(protocol >= 6 ? "CAN ERROR" : "BUS INIT: ...ERROR");
                return;
            }
        }
        byte[] req = new byte[cmd.length() / 2];
        for (int i = 0; i < req.length; i++) req[i] = (byte) Integer.parseInt(cmd.substring(i * 2, i * 2 + 2), 16);
        List<byte[]> messages = vehicle.answer(req);
        if (messages == null) {
            lines.add("NO DATA");
            return;
        }
        for (byte[] m : messages) {
            if (found < 6) {
                // Headers 48 6B 10 are used for every legacy protocol here, while on a real
                // adapter the header bytes differ by protocol, as J1850 PWM and KWP2000 frames
                // carry other format and address bytes.
                lines.add(headers ? hex(0x48, 0x6B, 0x10) + sep() + hex(m) + sep() + hex(checksum(m)) : hex(m));
            } else if (m.length <= 7) {
                // Every CAN reply comes from ID 7E8 here, even on protocols 7 and 9, where a real
                // adapter shows 29-bit headers such as 18 DA F1 10, and where several ECUs may
                // answer one request.
                lines.add((headers ? "7E8" + sep() + hex(m.length) + sep() : "") + hex(m));
            } else {
                isoTp(m, lines);
            }
        }
    }

    /** A long CAN message: first frame of 6 bytes, then consecutive frames of 7, padded with 00. */
    private void isoTp(byte[] m, List<String> lines) {
        if (!headers) lines.add(String.format("%03X", m.length));
        for (int off = 0, n = 0; off < m.length; n++) {
            int size = n == 0 ? 6 : 7;
            byte[] frame = new byte[size];
            System.arraycopy(m, off, frame, 0, Math.min(size, m.length - off));
            off += size;
            String pci = n == 0 ? hex(0x10 | (m.length >> 8), m.length & 0xFF) : hex(0x20 | (n & 0x0F));
            lines.add((headers ? "7E8" + sep() + pci + sep() : Integer.toHexString(n & 0x0F).toUpperCase(Locale.US) + ":" + sep()) + hex(frame));
        }
    }

    private static int checksum(byte[] m) {
        int sum = 0x48 + 0x6B + 0x10;
        for (byte b : m) sum += b & 0xFF;
        return sum & 0xFF;
    }

    private String sep() {
        return spaces ? " " : "";
    }

    private String hex(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return hex(b);
    }

    private String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            if (sb.length() > 0) sb.append(sep());
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** One connection: what the host writes goes to the adapter, its replies wait to be read. */
    public final class Link {
        volatile boolean broken, closed;
        private final StringBuilder command = new StringBuilder();
        private final StringBuilder pending = new StringBuilder();

        public final InputStream in = new InputStream() {
            @Override
            public int available() throws IOException {
                synchronized (Link.this) {
                    check();
                    return pending.length();
                }
            }

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                synchronized (Link.this) {
                    while (pending.length() == 0 && !closed) {
                        check();
                        try {
                            Link.this.wait(50);
                        } catch (InterruptedException e) {
                            throw new IOException(e);
                        }
                    }
                    if (closed) return -1;
                    int n = Math.min(len, pending.length());
                    for (int i = 0; i < n; i++) b[off + i] = (byte) pending.charAt(i);
                    pending.delete(0, n);
                    return n;
                }
            }

            @Override
            public void close() {
                Link.this.close();
            }
        };

        public final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                String answer = null;
                synchronized (Link.this) {
                    check();
                    if (b == '\r') {
                        answer = reply(command.toString());
                        command.setLength(0);
                    } else {
                        command.append((char) b);
                    }
                }
                if (answer != null) {
                    synchronized (Link.this) {
                        pending.append(answer);
                        Link.this.notifyAll();
                    }
                }
            }

            @Override
            public void close() {
                Link.this.close();
            }
        };

        synchronized void close() {
            closed = true;
            links.remove(this);
            notifyAll();
        }

        private void check() throws IOException {
            if (broken) throw new IOException("Bluetooth link lost");
            if (closed) throw new IOException("socket closed");
        }
    }
}
