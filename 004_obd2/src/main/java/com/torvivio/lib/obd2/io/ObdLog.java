package com.torvivio.lib.obd2.io;

import org.apache.log4j.Logger;

/**
 * Logging facility.
 * Only errors are written to the logger; the other levels build the message and drop it.
 */
public final class ObdLog {
    /**
     * Only error and errorWithCause write here. ObdCommunicator also checks its trace level before
     * tracing.
     */
    public static final Logger logger = Logger.getLogger("obd");

    public static void info(String key, String msg) {
        // The built message is discarded, so this call has no logging effect.
        new StringBuilder("[").append(key).append("] ").append(msg);
    }

    public static void debug(String key, String msg) {
        new StringBuilder("[").append(key).append("] ").append(msg);
    }

    public static void verbose(String key, String msg) {
        new StringBuilder("[").append(key).append("] ").append(msg);
    }

    public static void warn(String key, String msg) {
        new StringBuilder("[").append(key).append("] ").append(msg);
    }

    public static void error(String key, String msg) {
        logger.error(new StringBuilder().append("[").append(key).append("] ").append(msg).toString());
    }

    public static void errorWithCause(String key, String msg, Throwable t) {
        logger.error(new StringBuilder().append("[").append(key).append("] ").append(msg).toString(), t);
    }
}
