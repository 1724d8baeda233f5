/*
 * Registers a one-shot step counter listener that feeds its first reading into a new WalkCounter
 * and reports the raw reading through Callback. The listener unregisters itself on that first
 * event, so each start yields at most one result or one failure. The singleton keeps only a
 * SensorManager taken from the application context.
 */
package stepcounter;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import counter.WalkCounter;
import stepresult.StepCounterResult;
import util.SensorSupport;

/** Takes one reading of the step counter sensor into today's count. */
public class StepCounterHelper {

    public interface Callback {
        void onResult(StepCounterResult result);

        void onFailure(Exception e);
    }

    private static StepCounterHelper instance;
    private final SensorManager sensorManager;

    private StepCounterHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static boolean isStepCounterSupported(Context context) {
        return SensorSupport.hasStepCounter(context);
    }

    public static synchronized StepCounterHelper getInstance(Context context) {
        if (instance == null)
            instance = new StepCounterHelper(context.getApplicationContext());
        return instance;
    }

    /** False when the sensor can't be registered; otherwise the callback gets the first reading. */
    public boolean start(Context context, Callback callback) {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        WalkCounter counter = new WalkCounter(context);
        SensorEventListener listener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Unregistered first, so further sensor events no longer reach this listener.
                sensorManager.unregisterListener(this);
                // An exception from the counter, or from onResult itself, ends up in onFailure.
                try {
                    counter.onSensorChanged(event);
                    // The result carries the since-boot reading, not the steps added to today's
                    // count.
                    callback.onResult(new StepCounterResult((long) event.values[0]));
                } catch (Exception ex) {
                    callback.onFailure(ex);
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // A missing sensor short-circuits before registerListener, and then no callback ever runs.
        return sensor != null && sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
