/*
 * Holds today's step count in memory and in PreferenceStore, and moves it into a per-day record
 * when the date changes. Every source of steps goes through checkDayAndStep: the step counter
 * sensor here, the accelerometer listener and the one-shot helper. That method checks the date,
 * adds the steps and writes day and today_count back each time. requestDayWalkCount answers the
 * app-only count request, and editTodayWalkCount reloads a count written to the store from
 * outside.
 */
package counter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.Calendar;

import prefs.PreferenceStore;

/**
 * 歩数計センサーで歩数を数えるクラス (hardware mode, Sensor.TYPE_STEP_COUNTER).
 * It also keeps the day counts in PreferenceStore: today's count under "today_count" for the day
 * "day" (yyyyMMdd), and each past day's under "count_yyyyMMdd". PedometerListener and
 * StepCounterHelper count through it too.
 */
public class WalkCounter implements SensorEventListener {

    /** The answer to REQUEST_DAY_WALK_COUNT, with today's count in EXTRA_DAY_WALK_COUNT. */
    public static final String ACTION_DAY_WALK_COUNT = "com.lorsaria.tau.pedometer.DAY_WALK_COUNT";
    public static final String EXTRA_DAY_WALK_COUNT = "DAY_WALK_COUNT";

    private final Context context;
    private final PreferenceStore store;
    private final SensorManager sensorManager;
    private long day;
    private long count;

    public WalkCounter(Context context) {
        this.context = context;
        this.store = new PreferenceStore(context);
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Day and count come from the store, so a new instance continues a day already in
        // progress. A first run starts at today with a count of 0.
        this.day = store.getLong("day", today());
        editTodayWalkCount();
    }

    public void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    public void close() {
        checkDayAndStep(0, 0);
    }

    /**
     * The sensor counts from boot, so each reading adds its difference from the last one. The
     * first reading only sets that base; a reading below the last means a reboot, and then the
     * whole reading is new.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long reading = (long) event.values[0];
        long last = store.getLong("last_reading", -1L);
        // The base is stored rather than kept in a field, so it survives new instances and mode
        // switches. Example: 100 sets the base, 130 adds 30, then a reading of 5 after a reboot
        // adds 5.
        store.putLong("last_reading", reading);
        if (last >= 0) {
            checkDayAndStep(0, (int) (reading >= last ? reading - last : reading));
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * 日付が変わっていれば前日の歩数を保存して新しい日を始め、歩数を加える。
     * steps come from the accelerometer, sensorSteps from the step counter sensor.
     */
    public void checkDayAndStep(int steps, int sensorSteps) {
        long today = today();
        // This is a single rollover: the stored count goes under the old day's key and counting
        // restarts at 0, however many days have passed.
        if (day != today) {
            store.putLong("count_" + day, count);
            day = today;
            count = 0;
        }
        count += steps + sensorSteps;
        // Written on every call, even when nothing was added, so the store always matches the
        // fields.
        store.putLong("day", day);
        store.putLong("today_count", count);
    }

    public void requestDayWalkCount() {
        // Rolls the day over first, so a request after midnight answers 0 instead of yesterday's
        // count.
        checkDayAndStep(0, 0);
        Intent intent = new Intent(ACTION_DAY_WALK_COUNT);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_DAY_WALK_COUNT, count);
        context.sendBroadcast(intent);
    }

    /** Counting goes on from the count that an editor wrote to the store. */
    public void editTodayWalkCount() {
        count = store.getLong("today_count", 0L);
    }

    private static long today() {
        Calendar calendar = Calendar.getInstance();
        // MONTH is zero-based, hence the +1. The resulting yyyyMMdd number also sorts like the
        // date.
        return calendar.get(Calendar.YEAR) * 10000L + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
