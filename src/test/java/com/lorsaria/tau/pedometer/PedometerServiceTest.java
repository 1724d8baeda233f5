/*
 * Robolectric tests that drive PedometerService only through fake sensor events, broadcasts and
 * stored preferences. They then check the stored count, the answered count, sensor registrations,
 * alarms and the wake lock. The helpers stamp every event 20 ms after the last one and build
 * walking as sine waves around gravity. After each broadcast they run the main looper, so
 * receivers have acted before the asserts.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.lorsaria.tau.pedometer.service.PedometerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

import counter.WalkCounter;
import prefs.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class PedometerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private final PreferenceStore store = new PreferenceStore(app);
    /**
     * Registered with the shadow SensorManager, so getDefaultSensor finds it when the listener is
     * constructed.
     */
    private final Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
    private long time;

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensors).addSensor(sensor);
        return sensor;
    }

    private PedometerService startService() {
        return Robolectric.buildService(PedometerService.class).create().get();
    }

    private void send(Sensor sensor, float... values) {
        // Timestamps are in nanoseconds, as in real sensor events; 20 ms apart gives 50 Hz.
        time += 20 * 1000000L;
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(time).setValues(values).build());
    }

    /** Half-second steps at 50 Hz, each a peak of the given strength beyond gravity. */
    private void walk(int steps, double strength) {
        // 25 samples make one 500 ms sine cycle. Each step thus has one peak of +strength and a
        // trough of -strength that falls below half the threshold.
        for (int i = 0; i < steps * 25; i++)
            send(accelerometer, 0, 0, (float) (SensorManager.GRAVITY_EARTH + strength * Math.sin(i * 2 * Math.PI / 25)));
    }

    /**
     * A force of 0 never passes a threshold. 200 samples span 4 s, under the 5 s idle limit, while
     * 300 samples span 6 s and exceed it.
     */
    private void standStill(int samples) {
        for (int i = 0; i < samples; i++)
            send(accelerometer, 0, 0, SensorManager.GRAVITY_EARTH);
    }

    private void broadcast(Intent intent) {
        // Sent to this package only, like the app's own broadcasts. idle() runs the receivers
        // before returning.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long today() {
        return store.getLong("today_count", 0L);
    }

    private long requestedCount() {
        // Stays -1 if no answer arrives; the array lets the receiver write the value.
        long[] answer = {-1};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = intent.getLongExtra(WalkCounter.EXTRA_DAY_WALK_COUNT, -1L);
            }
        }, new IntentFilter(WalkCounter.ACTION_DAY_WALK_COUNT), Context.RECEIVER_NOT_EXPORTED);
        broadcast(new Intent("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT"));
        return answer[0];
    }

    @Test
    public void softwareModeCountsAWalkAndAnswersAndTakesEdits() {
        PedometerService service = startService();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        walk(10, 4);
        standStill(200);
        // Ten peaks of 4 m/s² count as ten steps.
        assertEquals(10, today());
        assertEquals(10, requestedCount());

        // Writes an edited count the way an editor would, and EDIT_TODAY_WALK_COUNT makes the
        // counter reload it. The next step then gives 101.
        store.putLong("today_count", 100);
        broadcast(new Intent("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT"));
        walk(1, 4);
        assertEquals(101, today());
    }

    @Test
    public void sensitivityDecidesWhichPeaksAreSteps() {
        startService();
        // Sensitivity 0 gives a 4.5 m/s² threshold that peaks of 4 never reach. Sensitivity 100
        // gives 0.5, which peaks of 1 pass.
        Intent change = new Intent("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE").putExtra("SENSITIVITY", 0);
        broadcast(change);
        walk(4, 4);
        assertEquals(0, today());

        broadcast(change.putExtra("SENSITIVITY", 100));
        walk(4, 1);
        assertEquals(4, today());
    }

    @Test
    public void hourAlarmAndTimeChangeSaveTheDayAndStartANewOne() {
        // The step counter sensor must exist for the hardware pass.
        addSensor(Sensor.TYPE_STEP_COUNTER);
        for (String action : new String[] {"com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE", Intent.ACTION_TIME_CHANGED}) {
            // A stored count of 7 for a past day. The broadcast must move it under that day's key
            // and start today at 0.
            store.putLong("day", 20200101);
            store.putLong("today_count", 7);
            ServiceController<PedometerService> service = Robolectric.buildService(PedometerService.class).create();
            broadcast(new Intent(action));
            assertEquals(7, store.getLong("count_20200101", -1L));
            assertEquals(0, today());
            service.destroy();
            // Then the same in hardware mode.
            store.putBoolean("hardware_saving", true);
        }
    }

    @Test
    public void screenOffRestartsTheSensorOnlyWhenTheCheckGotNoEvents() {
        startService();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The check runs 10 s after screen-off. The listener is dropped 500 ms in, so the rest of
        // the wait sees no event and a new listener is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The device drops the listener, as some do once the screen is off.
        sensors.unregisterListener(shadowOf(sensors).getListeners().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(sensors).getListeners().size() == 1);

        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // One event before the drop makes checkEvents 1, so the check reports events and no
        // listener comes back.
        standStill(1);
        sensors.unregisterListener(shadowOf(sensors).getListeners().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void sleepStopsTheSensorUntilItsAlarm() throws Exception {
        store.putBoolean("sleep", true);
        // sleep_max_interval caps the sleep. 300 samples of stillness span 6 s, past the 5 s idle
        // limit.
        store.putLong("sleep_max_interval", 30);
        startService();
        standStill(300);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Firing the wakeup alarm by hand goes through AlarmReceiver to ALARM_SLEEP_SENSOR, which
        // restarts the sensor and retakes the lock.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (alarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP)
                alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(sensors).getListeners().size());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void hardwareModeCountsStepCounterReadingsAcrossModeSwitches() {
        Sensor stepCounter = addSensor(Sensor.TYPE_STEP_COUNTER);
        store.putBoolean("hardware_saving", true);
        startService();
        // The first reading of 100 only sets the base; 130 then adds 30.
        send(stepCounter, 100);
        send(stepCounter, 130);
        assertEquals(30, today());
        assertEquals(30, requestedCount());

        Intent change = new Intent("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE").putExtra("SENSITIVITY", 50);
        broadcast(change);
        // Software mode holds the wake lock while sensing, and switching back to hardware mode
        // releases it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        walk(2, 4);
        broadcast(change.putExtra("HARDWARE_MODE", true));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // The stored base of 130 survived the switch, so 140 adds 10 to the 32 reached after two
        // walked steps: 42.
        send(stepCounter, 140);
        assertEquals(42, today());

        // A reboot starts the sensor from zero again.
        send(stepCounter, 5);
        assertEquals(47, today());
    }
}
