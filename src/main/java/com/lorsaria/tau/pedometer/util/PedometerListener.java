/*
 * Turns accelerometer samples into steps for WalkCounter and powers the sensor down while the
 * phone is still. Each event computes the acceleration beyond gravity and counts a step on the
 * rising edge of a peak. Once no step has come for longer than IDLE_NANOS, goSleep unregisters the
 * listener, releases the service's lock and sets a wakeup alarm. AlarmReceiver or the screen
 * turning on then reaches onSleepAlarm, which force-restarts the sensor. The service also routes
 * day changes, count requests, edits and the screen-off check through this object.
 */
package com.lorsaria.tau.pedometer.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

import com.lorsaria.tau.pedometer.service.AlarmReceiver;
import com.lorsaria.tau.pedometer.service.PedometerService;

import counter.WalkCounter;
import util.PendingIntents;

/**
 * 加速度センサーで歩数を数えるクラス (software mode). A step is a peak of the acceleration beyond
 * gravity that passes the sensitivity's threshold. While sleep is on and no step comes, the sensor
 * sleeps until the sleep alarm or the screen wakes it.
 */
public class PedometerListener implements SensorEventListener {

    /** finishSensorCheck: events came during the check. */
    public static final int CHECK_EVENTS = 0;
    /** finishSensorCheck: no event came during the check. */
    public static final int CHECK_NO_EVENTS = 1;

    private static final long MIN_STEP_NANOS = 250 * 1000000L;    // 1 秒に 4 歩まで
    private static final long IDLE_NANOS = 5 * 1000000000L;       // 歩数なしでスリープまで

    private final PedometerService service;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private WalkCounter counter;

    private boolean energySaving;
    private double threshold;
    private boolean sleep;
    private boolean sleepCorrection;
    private int sleepMax;
    /**
     * Reset to 5 on every step, so that with correction the next sleep doubles to 10 s.
     */
    private int sleepSeconds = 5;

    private boolean sleeping;
    private boolean forceRestart;
    /**
     * Set while the force stays above the threshold, and cleared only when it falls below half of
     * the threshold.
     */
    private boolean peak;
    private long lastStep = -1;
    private long idleSince = -1;
    private int checkEvents;

    public PedometerListener(PedometerService service) {
        this.service = service;
        this.sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Must run before any other call, because the counter the other methods use is null until
     * then.
     */
    public void start(boolean energySaving, int sensitivity, boolean sleep, boolean sleepCorrection, int sleepMax) {
        counter = new WalkCounter(service);
        updateSettings(energySaving, sensitivity, sleep, sleepCorrection, sleepMax);
    }

    /** Takes new settings; a running sensor restarts at the new rate, a sleeping one on waking. */
    public void updateSettings(boolean energySaving, int sensitivity, boolean sleep, boolean sleepCorrection, int sleepMax) {
        // With sensitivity 50 the threshold is 0.5 + 50 × 0.04 = 2.5 m/s².
        this.energySaving = energySaving;
        // Sensitivity 100 counts peaks of 0.5 m/s² beyond gravity, 0 only peaks of 4.5 m/s².
        this.threshold = 0.5 + (100 - sensitivity) * 0.04;
        this.sleep = sleep;
        this.sleepCorrection = sleepCorrection;
        this.sleepMax = sleepMax;
        restartSensor();
    }

    public void stopSensor() {
        sensorManager.unregisterListener(this);
    }

    public void setForceRestart(boolean forceRestart) {
        this.forceRestart = forceRestart;
    }

    /** A sleeping sensor stays off until it wakes, unless the restart is forced. */
    public void restartSensor() {
        if (sleeping && !forceRestart)
            return;
        forceRestart = false;
        sleeping = false;
        // The lock is taken before registering, matching its release in goSleep. The sleep test
        // checks that it is held again after the alarm.
        service.acquireLock();
        stopSensor();
        sensorManager.registerListener(this, accelerometer,
                energySaving ? SensorManager.SENSOR_DELAY_NORMAL : SensorManager.SENSOR_DELAY_GAME);
        // Gives a fresh event count for the screen-off check and a fresh idle timer. Without the
        // reset, an old idleSince would put the sensor straight back to sleep.
        checkEvents = 0;
        idleSince = -1;
    }

    public void close() {
        stopSensor();
        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(sleepAlarm(0));
        counter.close();
    }

    public void onScreenOn() {
        onSleepAlarm();
    }

    public void onSleepAlarm() {
        if (sleeping) {
            setForceRestart(true);
            restartSensor();
        }
    }

    public int finishSensorCheck(boolean accelerometer) {
        // Reports no events only when the check concerns the accelerometer and checkEvents is
        // still 0 since the last restart.
        return accelerometer && checkEvents == 0 ? CHECK_NO_EVENTS : CHECK_EVENTS;
    }

    public void onTimeChanged() {
        counter.checkDayAndStep(0, 0);
    }

    public void onHourAlarm() {
        counter.checkDayAndStep(0, 0);
    }

    public void requestDayWalkCount() {
        counter.requestDayWalkCount();
    }

    public void editTodayWalkCount() {
        counter.editTodayWalkCount();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        checkEvents++;
        float[] v = event.values;
        // The length of the acceleration vector minus standard gravity, so a phone at rest gives
        // about 0.
        double force = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) - SensorManager.GRAVITY_EARTH;
        if (idleSince < 0)
            idleSince = event.timestamp;

        // One step a peak: the force must fall back below half the threshold before the next.
        if (force > threshold) {
            // Example at 50 Hz: samples 20 ms apart that stay above the threshold count once,
            // because peak is already set from the second sample on. A new peak within 250 ms of
            // the last step is passed over but still sets peak.
            if (!peak && (lastStep < 0 || event.timestamp - lastStep >= MIN_STEP_NANOS)) {
                lastStep = event.timestamp;
                idleSince = event.timestamp;
                sleepSeconds = 5;
                counter.checkDayAndStep(1, 0);
            }
            peak = true;
        } else if (force < threshold / 2) {
            peak = false;
        }

        // Example: with sleep on, more than 5 s of event time without a step sends the sensor to
        // sleep. Once AlarmReceiver has flagged late alarms, the sensor stays awake.
        if (sleep && !AlarmReceiver.isSleepDisabled() && event.timestamp - idleSince > IDLE_NANOS)
            goSleep();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Sleep correction: the sleeps after a step start at 10 s and double up to sleepMax, so a phone
     * just put down wakes sooner. Without it every sleep lasts sleepMax.
     */
    private void goSleep() {
        // With sleepMax 30, the sleeps after a step last 10, 20, 30 and then 30 s.
        sleepSeconds = sleepCorrection ? Math.min(sleepSeconds * 2, sleepMax) : sleepMax;
        stopSensor();
        sleeping = true;
        service.releaseLock();
        long triggerTime = SystemClock.elapsedRealtime() + sleepSeconds * 1000L;
        ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, sleepAlarm(triggerTime));
    }

    private PendingIntent sleepAlarm(long triggerTime) {
        Intent intent = new Intent(service, AlarmReceiver.class);
        intent.setAction("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
        intent.putExtra(AlarmReceiver.EXTRA_TRIGGER_TIME, triggerTime);
        // FLAG_UPDATE_CURRENT replaces the extras of the pending alarm intent, so each new sleep
        // carries its own trigger time.
        return PendingIntents.getBroadcast(service, 3054, intent);
    }
}
