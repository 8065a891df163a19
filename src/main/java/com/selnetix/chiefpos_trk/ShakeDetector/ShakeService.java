/*
 * A service that listens for shakes on the default accelerometer for as long as it exists. It
 * registers the ShakeDetector in onCreate and unregisters it in onDestroy. Binding returns a
 * binder whose getService gives clients the service instance and so its public mShakeDetector. The
 * listener installed here ignores every shake.
 */
package com.selnetix.chiefpos_trk.ShakeDetector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.IBinder;

public class ShakeService extends Service {

    public SensorManager mSensorManager;
    public ShakeDetector mShakeDetector;

    public class ServiceBinder extends Binder {
        public ShakeService getService() {
            return ShakeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, and each one points at this same service.
        return new ServiceBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // On a device without an accelerometer this returns null.
        Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
            }
        });
        // SENSOR_DELAY_UI sets a sampling rate suited to user-interface updates.
        mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        mSensorManager.unregisterListener(mShakeDetector);
        super.onDestroy();
    }
}
