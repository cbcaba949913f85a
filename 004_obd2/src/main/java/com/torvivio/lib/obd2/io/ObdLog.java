/*
 * Formats log lines as "[tag] message" for the log4j logger named "obd", with callers passing a
 * short tag such as "obd-io" to name the source.
 */
package com.torvivio.lib.obd2.io;

import org.apache.log4j.Logger;

/**
 * Logging facility.
 * Only errors are written to the logger; the other levels build the message and drop it.
 */
public final class ObdLog {
    /**
     * Public so callers can query its level, as ObdCommunicator does with isTraceEnabled before
     * building a trace line.
     */
    public static final Logger logger = Logger.getLogger("obd");

    public static void info(String tag, String msg) {
        new StringBuilder("[").append(tag).append("] ").append(msg);
    }

    public static void debug(String tag, String msg) {
        new StringBuilder("[").append(tag).append("] ").append(msg);
    }

    public static void verbose(String tag, String msg) {
        new StringBuilder("[").append(tag).append("] ").append(msg);
    }

    public static void warn(String tag, String msg) {
        new StringBuilder("[").append(tag).append("] ").append(msg);
    }

    public static void error(String tag, String msg) {
        logger.error(new StringBuilder().append("[").append(tag).append("] ").append(msg).toString());
    }

    /**
     * Passes the throwable on to log4j so its stack trace is logged along with the message.
     */
    public static void errorWithCause(String tag, String msg, Throwable t) {
        logger.error(new StringBuilder().append("[").append(tag).append("] ").append(msg).toString(), t);
    }
}
