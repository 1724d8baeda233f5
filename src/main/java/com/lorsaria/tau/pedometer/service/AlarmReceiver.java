/*
 * Forwards the sleep alarm as an app-only ALARM_SLEEP_SENSOR broadcast. It also records, for the
 * whole process, when alarms arrive too late for sleeping to work.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Takes the sensor sleep alarm and hands it on to PedometerService. An alarm that comes later than
 * the longest sleep allows means the system holds alarms back, and sleep is then disabled.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final String EXTRA_TRIGGER_TIME = "TRIGGER_TIME";
    private static final long MAX_SLEEP = 30 * 1000L;

    /**
     * Static, so PedometerListener reads it through isSleepDisabled. In the shown code it is only
     * ever set to true.
     */
    private static boolean sleepDisabled;

    public static boolean isSleepDisabled() {
        return sleepDisabled;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long triggerTime = intent.getLongExtra(EXTRA_TRIGGER_TIME, SystemClock.elapsedRealtime());
        // Example: an alarm due at T that arrives at T+45 s is 15 s past MAX_SLEEP. A missing
        // extra defaults to now and never trips this.
        if (SystemClock.elapsedRealtime() - triggerTime > MAX_SLEEP)
            sleepDisabled = true;

        Intent wake = new Intent("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
        wake.setPackage(context.getPackageName());
        context.sendBroadcast(wake);
    }
}
