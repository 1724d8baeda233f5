/*
 * Tells whether the device has a step counter sensor; StepCounterHelper uses it to report support.
 */
package util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

public final class SensorSupport {

    private SensorSupport() {
    }

    public static boolean hasStepCounter(Context context) {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }
}
