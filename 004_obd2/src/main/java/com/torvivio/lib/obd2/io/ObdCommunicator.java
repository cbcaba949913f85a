/*
 * Talks to an adapter over a pair of buffered streams. A command is written with a carriage
 * return, and the reply is collected until the '>' prompt arrives, polling every 10 ms.
 * sendCommand combines the two steps and retries once after a read timeout unless
 * ScanOptions.retryDisabled is set. The static flags traceEnabled, maxReadAttempts and noDataMode
 * change how every call behaves. drainInput and sendCommand are synchronized on the class, so
 * calls from different threads do not interleave on the streams.
 */
package com.torvivio.lib.obd2.io;

import android.text.TextUtils;

import com.torvivio.lib.obd2.engine.ScanOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class ObdCommunicator {
    public static final class MalfunctionException extends IOException {
        public MalfunctionException(String message) {
            super(message);
        }

    }

    public static final class ReadTimeoutException extends IOException {
        /**
         * True when nothing at all was read before the limit; sendCommand uses it to decide how a
         * second timeout is reported.
         */
        final boolean bufferEmpty;

        public ReadTimeoutException(String message, boolean bufferEmpty) {
            super(message);
            this.bufferEmpty = bufferEmpty;
        }
    }

    /**
     * Debug option to show the elapsed time of all commands.
     */
    public static boolean traceEnabled = false;
    
    /**
     * Each attempt sleeps 10 ms before reading, so 200 attempts give the 2 seconds; the retry in
     * sendCommand uses 100 attempts, about 1 second.
     */
    public static int maxReadAttempts = 200; // 2 seconds


    /**
     * Debug option for no data receiving mode.
     */
    public static boolean noDataMode = false;

    /**
     * Drain the input stream.
     */
    public static synchronized void drainInput(BufferedInputStream input) throws IOException {
        // Discards only bytes already buffered and returns without waiting for late ones.
        while (input.available() > 0) {
            input.read();
        }
    }

    /**
     * Send command and return the response.
     * 
     * @param command
     * @param output
     * @param input
     * @throws IOException
     * @throws InterruptedException
     */
    public static synchronized String sendCommand(String command, BufferedOutputStream output,
            BufferedInputStream input) throws IOException, InterruptedException {
        writeCommand(command, output);

        try {
            return readResponse(command, input, maxReadAttempts);
        } catch (IOException e) {
            if (!ScanOptions.retryDisabled && e instanceof ReadTimeoutException) {
                // Resend once and read with a shorter limit; its response is returned, and a
                // second timeout rethrows the original one
                writeCommand(command, output);
                try {
                    return readResponse(command, input, 100);
                } catch (InterruptedException interrupt) {
                    // An interrupt during the retry read propagates like one in the first read.
                    throw interrupt;
                } catch (final ReadTimeoutException innerTimeout) {
                    // If the retry times out with an empty buffer, a plain IOException carrying
                    // the retry's message is thrown. Otherwise the first read's timeout is thrown
                    // below. A MalfunctionException from the retry propagates directly.
                    if (innerTimeout.bufferEmpty) {
                        throw new IOException(innerTimeout.getMessage());
                    }
                }
            }
            throw e;
        }
    }

    private static void writeCommand(String command, BufferedOutputStream output) throws IOException {
        output.write((command + "\r").getBytes());
        output.flush();
    }

    private static String readResponse(String command, BufferedInputStream input, int limit)
            throws IOException, InterruptedException {
        StringBuilder response = new StringBuilder();
        int ch = -1;
        int attempts = 0;
        final long startNs = traceEnabled ? System.nanoTime(): 0;
        while (attempts++ < limit) {
            Thread.sleep(10);
            // Reading stops at '>', which is consumed but not added. ch keeps its last value
            // across polls, so the check below ends the loop only once the prompt has been read.
            while (input.available() > 0 && (ch = input.read()) != '>') {
                response.append((char) ch);
            }
            if (ch == '>') {
                break;
            }
        }

        String res = response.toString();
        // Applied after reading, so the real reply is still consumed from the stream before it is
        // replaced.
        if (noDataMode) {
            res = "NO DATA";
        }

        if (traceEnabled && ObdLog.logger.isTraceEnabled()) {
            final long endNs = System.nanoTime();
            ObdLog.debug("obd-io", String.format(Locale.KOREA, "%s,%s,%d,%d", command, res.replace("\r", "\\r"), (endNs - startNs) / 1000000, attempts));
        }

        if (attempts >= limit) {
            ObdLog.error("obd-io", "# ReadTimeoutException(): buffer=" + res);
            throw new ReadTimeoutException("Read timeout: buffer=" + res, TextUtils.isEmpty(res));
        } 
        
        // These replies are not retried, because sendCommand retries only ReadTimeoutException.
        if (res.startsWith("STOPPED") ||
                res.startsWith("LV RESET") || res.startsWith("LP ALERT")) {
            throw new MalfunctionException("Malfunction: " + res);
        }

        // Spaces are stripped but carriage returns are kept, so "41 0C 1A F8\r" becomes
        // "410C1AF8\r".
        res = res.replace(" ", "");
        return res;
    }
}
