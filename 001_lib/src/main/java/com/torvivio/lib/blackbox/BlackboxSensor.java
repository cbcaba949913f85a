/*
 * Watches the default accelerometer for sudden jolts and reports them to one listener. run
 * registers this object at the fastest sensor rate and stop unregisters it. Each reading updates a
 * low-pass gravity estimate, and what remains is compared per axis with the threshold chosen by
 * setLevel. A hit calls onDetected, and further hits are held off for a second.
 */
package com.torvivio.lib.blackbox;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.torvivio.lib.blackbox.log.Log;

public class BlackboxSensor implements SensorEventListener {
    final String TAG = "sens";

    public interface OnDetectedListener {
        void onDetected(float magnitude, float threshold);
    }

    private static final float G = 9.81f; // m/s^2

    /**
     * Per-axis limits in m/s^2; the default, 1.2 * 9.81, is 11.772.
     */
    private static final float THRESHOLD_VERY_LOW = 0.4f * G;
    private static final float THRESHOLD_LOW = 0.8f * G;
    private static final float THRESHOLD_NORMAL = 1.2f * G;
    private static final float THRESHOLD_HIGH = 1.6f * G;
    private static final float THRESHOLD_VERY_HIGH = 2.0f * G;

    /**
     * Nanoseconds, the unit of SensorEvent.timestamp, so this is one second.
     */
    private static final int BLOCK_DETECT_DELAY = 1000000000;

    private final SensorManager mSM;
    private float mThreshold = THRESHOLD_NORMAL;

    private float[] mGravity = new float[3];
    private float[] mLinearAcceleration = new float[3];

    /**
     * Timestamp of the first reading or of the last hit; it stays zero until a reading arrives.
     */
    private long mDetectTime;

    private OnDetectedListener mOnDetectedListener;

    public BlackboxSensor(Context context) {
        mSM = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setOnDetectedListener(OnDetectedListener listener) {
        mOnDetectedListener = listener;
    }

    public void run() {
        Sensor accSensor = mSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSM.registerListener(this, accSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    public void stop() {
        Sensor accSensor = mSM.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSM.unregisterListener(this, accSensor);
    }

    /**
     * Higher levels give lower thresholds: VERY_LOW gets 2.0 G (19.62 m/s^2), VERY_HIGH gets 0.4 G
     * (3.924), and any other value gets NORMAL.
     */
    public void setLevel(BlackboxConst.BlackboxSensorLevel level) {
        switch (level) {
            default:
            case NORMAL:
                mThreshold = THRESHOLD_NORMAL;
                break;
            case VERY_LOW:
                mThreshold = THRESHOLD_VERY_HIGH;
                break;
            case LOW:
                mThreshold = THRESHOLD_HIGH;
                break;
            case HIGH:
                mThreshold = THRESHOLD_LOW;
                break;
            case VERY_HIGH:
                mThreshold = THRESHOLD_VERY_LOW;
                break;
        }

        Log.i(TAG, "blackbox sensor threshold: " + mThreshold);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        final float alpha = 0.8f;

        // Keeps 80% of the old estimate and adds 20% of the reading. Starting from zero, a resting
        // z of 9.81 first gives gravity 1.962 and linear 7.848, and that gap shrinks by a factor
        // of 0.8 per sample.
        mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
        mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
        mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

        mLinearAcceleration[0] = event.values[0] - mGravity[0];
        mLinearAcceleration[1] = event.values[1] - mGravity[1];
        mLinearAcceleration[2] = event.values[2] - mGravity[2];

        // The first reading only sets the baseline, so nothing is reported for a second while the
        // filter settles.
        if (mDetectTime == 0) {
            mDetectTime = event.timestamp;
            return;
        }

        if ((event.timestamp - mDetectTime) > BLOCK_DETECT_DELAY) {
            float gx = Math.abs(mLinearAcceleration[0]);
            float gy = Math.abs(mLinearAcceleration[1]);
            float gz = Math.abs(mLinearAcceleration[2]);
            boolean detect = (gx > mThreshold) || (gy > mThreshold)
                    || (gz > mThreshold);
            if (detect) {
                mDetectTime = event.timestamp;
                // Reports the largest axis, so axis values 3.1, 12.4 and 9.0 give 12.4.
                float magnitude = Math.max(gx, gy);
                magnitude = Math.max(magnitude, gz);
                if (mOnDetectedListener != null) {
                    mOnDetectedListener.onDetected(magnitude, mThreshold);
                }
                Log.e(TAG, String.format(">>> detected: Gx=%f, Gy=%f, Gz=%f",
                        Math.abs(mLinearAcceleration[0]),
                        Math.abs(mLinearAcceleration[1]),
                        Math.abs(mLinearAcceleration[2])));
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
