/*
 * A single stopwatch shared by all callers through static fields, measured with System.nanoTime
 * and logged in milliseconds.
 */
package com.torvivio.lib.blackbox.extra;

import com.torvivio.lib.blackbox.log.Log;

public class ExecutionTime {
    static final String TAG = "excutiontime";

    private static long startTime = 0;
    private static long elapsedTime = 0;
    private static long currentTime = 0;

    public static void start() {
        startTime = System.nanoTime();
    }

    public static long stop() {
        elapsedTime = System.nanoTime() - startTime;
        Log.w(TAG, String.format("elapsed Time : %d", elapsedTime / (1000 * 1000)));

        return elapsedTime;
    }

    /**
     * Lap timing: returns the nanoseconds since the last start or reset and restarts the count
     * from now.
     */
    public static long reset() {
        currentTime = System.nanoTime();
        elapsedTime = currentTime - startTime;
        startTime = currentTime;
        Log.w(TAG, String.format("elapsed Time : %d", elapsedTime / (1000 * 1000)));

        return elapsedTime;
    }
}
