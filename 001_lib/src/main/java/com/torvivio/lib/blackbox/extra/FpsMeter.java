/*
 * Counts frames through static state shared by all callers and logs frames per second once per
 * window of at least one second. reset starts a window, and update is called once per frame.
 */
package com.torvivio.lib.blackbox.extra;

import com.torvivio.lib.blackbox.log.Log;

import java.text.DecimalFormat;

public class FpsMeter {
    static final String TAG = "bbengine-fpsmeter";

    static float fps = 0;
    static long frameCount;
    static long startTime;
    static long lastTime;
    static long elapsedTime;

    static DecimalFormat twoPlaces = new DecimalFormat("0.00");

    private static void init() {
        fps = 0;
        frameCount = 0;
        startTime = System.nanoTime();
        lastTime = 0;
        elapsedTime = 0;
    }

    public static void reset() {
        init();
    }

    public static void update() {
        lastTime = System.nanoTime();
        elapsedTime = lastTime - startTime;
        frameCount++;
        measure();
    }

    public static void measure() {
        if (elapsedTime >= 1000 * 1000 * 1000) {
            // Scales the frame count to one second, so 45 frames over 1.5e9 ns give 30.00 fps. The
            // next window starts at this frame's time.
            fps = frameCount * (1000f * 1000 * 1000) / elapsedTime;
            startTime = lastTime;
            frameCount = 0;
            Log.i(TAG, String.format("fps : %s", twoPlaces.format(fps)));
        }
    }
}
