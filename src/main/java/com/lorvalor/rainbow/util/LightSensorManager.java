/*
 * Turns light readings into one callback per dark period: the listener fires onNightDetected on
 * the first reading under NIGHT_LUX and stays quiet until a reading at or above it clears the
 * flag. lightSensor is null when the device has no sensor manager or no light sensor.
 */
package com.lorvalor.rainbow.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/** Watches the light sensor and reports once when the surroundings turn dark. The caller registers lightSensorListener. */
public class LightSensorManager {

    public interface EnvironmentChangedListener {
        void onNightDetected();
    }

    /** Below this many lux the surroundings count as dark. */
    public static final float NIGHT_LUX = 10f;

    public final SensorManager sensorManager;
    public final Sensor lightSensor;
    public EnvironmentChangedListener environmentChangedListener;
    private boolean nightReported;

    public final SensorEventListener lightSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // An event with no values counts as bright and clears the flag; e.g. readings 50, 8,
            // 5, 20, 3 report at 8 and at 3 only.
            boolean night = event.values.length > 0 && event.values[0] < NIGHT_LUX;
            // With no listener set, nightReported stays false, so a later dark reading still
            // reports once a listener is attached.
            if (night && !nightReported && environmentChangedListener != null) {
                nightReported = true;
                environmentChangedListener.onNightDetected();
            } else if (!night) {
                nightReported = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public LightSensorManager(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
    }

    /**
     * Unregisters and drops the listener but leaves nightReported as it is.
     */
    public void disable() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(lightSensorListener);
        }
        environmentChangedListener = null;
    }
}
