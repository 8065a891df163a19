/*
 * Turns raw accelerometer readings into numbered shake events for one listener. Each reading is
 * reduced to a g-force magnitude. A reading above the threshold is timed against the last counted
 * shake and then either ignored, counted on, or counted from 1 again. The timestamp and count
 * persist between calls, and nothing happens until a listener is set.
 */
package com.selnetix.chiefpos_trk.ShakeDetector;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer listener that reports a shake when the g-force passes a threshold. Shakes closer
 * together than SHAKE_SLOP_TIME_MS count once; after SHAKE_COUNT_RESET_TIME_MS without a shake the
 * count starts again from 1.
 */
public class ShakeDetector implements SensorEventListener {

    private static final float SHAKE_THRESHOLD_GRAVITY = 2.7F;
    private static final int SHAKE_SLOP_TIME_MS = 500;
    private static final int SHAKE_COUNT_RESET_TIME_MS = 3000;

    private OnShakeListener mListener;
    /**
     * Time of the last counted shake. It starts at 0, so the first strong reading passes the slop
     * check and resets the count, giving 1.
     */
    private long mShakeTimestamp;
    private int mShakeCount;

    public interface OnShakeListener {
        void onShake(int count);
    }

    public ShakeDetector() {
    }

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;

        // gForce is 1 when the phone lies still.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        // Example: a reading of (0, 0, 29.4) m/s² gives about 3.0 g and counts, while (0, 0, 24.5)
        // gives about 2.5 g and does not.
        if (gForce > SHAKE_THRESHOLD_GRAVITY) {
            long now = System.currentTimeMillis();
            // ignore shake events too close to each other
            if (mShakeTimestamp + SHAKE_SLOP_TIME_MS > now) {
                // Ignored readings do not move the timestamp. With a counted shake at t, a reading
                // at t+300 is dropped, one at t+600 gives count 2, and one at t+4000 would give 1.
                return;
            }
            // reset the count after a pause
            if (mShakeTimestamp + SHAKE_COUNT_RESET_TIME_MS < now) {
                mShakeCount = 0;
            }
            mShakeTimestamp = now;
            mShakeCount++;

            mListener.onShake(mShakeCount);
        }
    }
}
