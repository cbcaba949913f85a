/*
 * Routes all library logging to one log4j Logger named blackbox, with methods named after the
 * level they use: d for debug, i for info, w for warn, e for error and t for trace. Each message
 * is prefixed with its tag in square brackets, so i("sens", "x") logs [sens] x. The overloads that
 * take a Throwable pass it on to log4j along with the message.
 */
package com.torvivio.lib.blackbox.log;

import org.apache.log4j.Logger;

public class Log {
    public static final String TAG = "blackbox";
    public static final Logger logger = Logger.getLogger(TAG);

    public static void d(String tag, String msg) {
        logger.debug("[" + tag + "] " + msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        logger.debug("[" + tag + "] " + msg, tr);
    }

    public static void i(String tag, String msg) {
        logger.info("[" + tag + "] " + msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        logger.info("[" + tag + "] " + msg, tr);
    }

    public static void w(String tag, String msg) {
        logger.warn("[" + tag + "] " + msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        logger.warn("[" + tag + "] " + msg, tr);
    }

    public static void e(String tag, String msg) {
        logger.error("[" + tag + "] " + msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        logger.error("[" + tag + "] " + msg, tr);
    }

    public static void t(String tag, String msg) {
        logger.trace("[" + tag + "] " + msg);
    }

}
