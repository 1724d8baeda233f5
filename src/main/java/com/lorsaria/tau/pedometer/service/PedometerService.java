/*
 * Runs as a foreground service that counts steps through one of two back ends: a WalkCounter when
 * hardware saving is on and a step counter sensor exists, otherwise a PedometerListener configured
 * from PreferenceStore. onCreate shows the notification, sets up the wake lock, starts the chosen
 * back end, schedules an hourly repeating alarm and registers one receiver whose action filter
 * depends on the mode. The receiver forwards each broadcast to the back end that hardwareSaving
 * selects, and a CHANGE_SAVING_MODE broadcast can swap back ends at run time. onDestroy stops
 * counting and undoes the registrations.
 */
package com.lorsaria.tau.pedometer.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.lorsaria.tau.pedometer.MainActivity;
import com.lorsaria.tau.pedometer.R;
import com.lorsaria.tau.pedometer.util.PedometerListener;

import analytics.Analytics;
import counter.WalkCounter;

import util.PendingIntents;
import util.SensorSupport;
import util.StepRecorder;
import time.TimeUtils;
import prefs.PreferenceStore;

/**
 * 歩数の測定を行うサービスクラス
 */
public class PedometerService extends Service {

    /**
     * Valid only while hardwareSaving is false; in hardware mode it is null or a closed instance.
     */
    protected PedometerListener listener;
    /**
     * Created once in acquireWakeLock during onCreate; acquireLock and releaseLock dereference it
     * and need that call to have run first.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * True selects walkCounter and false selects listener; it is forced to false when the device
     * has no step counter sensor.
     */
    private boolean hardwareSaving;
    private WalkCounter walkCounter;

    @Override
    public IBinder onBind(Intent intent) {

        Log.d(getClass().getName(), "onBind");
        // LocalBinder declares no members, so a bound client gets the connection but no service
        // methods of its own through it.
        return new PedometerService.LocalBinder();
    }

    /**
     * このサービスへの結合を行うクラス。
     */
    public class LocalBinder extends Binder {
    }

    @Override
    public void onCreate() {

        Log.d(getClass().getName(), "onCreate start");

        try {
            Analytics.init(getApplicationContext());
            Analytics.getInstance().logEvent("start_service");
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception", ex);
        }

        showForegroundNotification();

        PreferenceStore store = new PreferenceStore(this);

        this.hardwareSaving = store.getBoolean("hardware_saving", false);
        if (SensorSupport.hasStepCounter(this) == false)
            this.hardwareSaving = false;

        // The lock object is always created, but it is held only in software mode or when
        // isHuaweiMarshmallow is true.
        acquireWakeLock();
        if (hardwareSaving == false || isHuaweiMarshmallow() == true)
            acquireLock();

        boolean energySaving = store.getBoolean("energy_saving", false);
        // Energy saving reads its own sensitivity key; both keys default to 50.
        int sensitivity = 0;
        if (energySaving) {
            sensitivity = (int) store.getLong("sensitivity_saving", 50L);
        } else {
            sensitivity = (int) store.getLong("sensitivity", 50L);
        }

        boolean sleep = store.getBoolean("sleep", false);
        int sleepMax = (int) store.getLong("sleep_max_interval", 20L);
        boolean sleepCorrection = store.getBoolean("sleep_correction", true);
        // AlarmReceiver.isSleepDisabled overrides the stored sleep choice; applySavingMode applies
        // the same override.
        if (AlarmReceiver.isSleepDisabled() == true)
            sleep = false;

        if (hardwareSaving) {
            this.walkCounter = new WalkCounter(this);
            walkCounter.start();
        } else {
            startListener(energySaving, sensitivity, sleep, sleepCorrection, sleepMax);
        }
        scheduleHourlyAlarm();

        registerActionReceiver(hardwareSaving);

        // Sent only after the back end, alarm and receiver are set up, so a receiver of
        // COMPLETE_SERVICE_START finds the service running.
        Intent intent = new Intent();
        intent.setAction("com.lorsaria.tau.pedometer.COMPLETE_SERVICE_START");
        sendBroadcast(intent);

        Log.d(getClass().getName(), "onCreate end");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed; recreation runs
        // onCreate again and rebuilds all state from preferences, so the intent itself is not
        // used.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        // Counting stops while hardwareSaving still names the active back end, before the receiver
        // and the hourly alarm are removed.
        stopCounting();

        unregisterReceiver(actionReceiver);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Rebuilt with the same request code and action as in scheduleHourlyAlarm, so it matches
        // the scheduled alarm and cancel removes it.
        PendingIntent pendingIntent = PendingIntents.getBroadcast(this, 3053, new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE"));
        alarmManager.cancel(pendingIntent);

        releaseLock();

        stopForegroundNotification();

        try {
            Analytics.getInstance().logEvent("stop_service");
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception", ex);
        }

        Log.d(getClass().getName(), "onDestroy");
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);

        try {
            Analytics.getInstance().logEvent("remove_service");
        } catch (Exception ex) {
            Log.e(getClass().getName(), "Exception", ex);
        }

        Log.d(getClass().getName(), "onTaskRemoved");
    }




    /**
     * Replaces listener with a new instance started with the given settings; only onCreate calls
     * it.
     */
    private void startListener(boolean energySaving, int sensitivity,
                               boolean sleep, boolean sleepCorrection, int sleepMax) {

            listener = new PedometerListener(this);
            listener.start(energySaving, sensitivity, sleep, sleepCorrection, sleepMax);
    }

    /**
     * Must run before hardwareSaving changes, because the flag decides which back end is stopped
     * and closed.
     */
    private void stopCounting() {

        if (hardwareSaving) {
            walkCounter.stop();
            walkCounter.close();
        } else {
            listener.stopSensor();
            StepRecorder.getInstance().cancel();
            listener.close();
        }
    }

    /**
     * フォアグランドサービスとして起動時に、Notification を表示する
     */
    @SuppressLint("NewApi")
    private void showForegroundNotification() {

        String channelId = "Pedometer Service";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Notification.Builder builder = new Notification.Builder(this);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String channelName = getResources().getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_NONE;               // 表示しない
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.createNotificationChannel(channel);
                // On API 26 and up the builder is replaced with one bound to the channel, so only
                // older versions get a content title.
                builder = new Notification.Builder(this, channelId);
            }else {
                builder.setContentTitle(getResources().getString(R.string.app_name));
            }

            PendingIntent pendingIntent = PendingIntents.getActivity(this, 4050, new Intent(this, MainActivity.class));
            builder.setContentIntent(pendingIntent);
            builder.setVisibility(Notification.VISIBILITY_SECRET);
            builder.setColor(getResources().getColor(R.color.notificationBackground));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setColor(Color.argb(255, 47, 170, 255));	// #2faaff
            }
            builder.setSmallIcon(R.drawable.ic_stat_notify);
            builder.setAutoCancel(false);
            //↓(API level 1)は単純に起動時の時間を渡すだけ.
            builder.setWhen(System.currentTimeMillis());

            Notification notification = builder.build();
            startForeground(1564, notification);
        } else{
            // Before API 21 the compat builder is used, with the launcher icon and a title but
            // without color or visibility settings.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(getResources().getString(R.string.app_name));
            PendingIntent pendingIntent = PendingIntents.getActivity(this, 4050, new Intent(this, MainActivity.class));

            builder.setContentIntent(pendingIntent);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setAutoCancel(false);
            builder.setWhen(System.currentTimeMillis());
            Notification notification = builder.build();
            startForeground(1564, notification);
        }

    }

    private void stopForegroundNotification() {

        // Passing true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    @SuppressLint("InvalidWakeLockTag")
    private void acquireWakeLock() {

        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // On the device matched by isHuaweiMarshmallow the lock gets the tag written here instead
        // of the app's own tag; both are partial wake locks.
        if (isHuaweiMarshmallow())
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationManagerService");
        else
            wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.lorsaria.tau.pedometer:sensor");
    }

    private void scheduleHourlyAlarm() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntents.getBroadcast(this, 3053, new Intent("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE"));
        // Cancelling first keeps a single alarm when this runs again after time changes and count
        // requests.
        alarmManager.cancel(pendingIntent);

        // The first trigger comes from TimeUtils.getNextTriggerTime, later ones repeat hourly, and
        // RTC_WAKEUP wakes the device for each.
        long triggerTime = TimeUtils.getNextTriggerTime(0, 0, 60);
        long intervalTime = AlarmManager.INTERVAL_HOUR;  // 1 時間ごと
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, intervalTime, pendingIntent);
    }

    /**
     * Actions both back ends handle are always listed; the screen, sleep-alarm and sensor-check
     * actions concern only the listener and are added only in software mode. Because the filter
     * depends on the mode, a mode change must unregister and register again.
     */
    private void registerActionReceiver(boolean hardwareSaving) {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE");
        intentFilter.addAction("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT");
        intentFilter.addAction("com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE");
        intentFilter.addAction("com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT");
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);         // 時刻書き換え
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);     // タイムゾーン切り替え

        if (hardwareSaving == false) {
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction("com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR");
            intentFilter.addAction("com.lorsaria.tau.pedometer.NOTIFY_FINISH_SENSOR_CHECK");
        }

        // RECEIVER_NOT_EXPORTED keeps other apps from sending these actions here, while system
        // broadcasts such as screen and time changes still arrive.
        ContextCompat.registerReceiver(this, actionReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            switch (action) {

                case Intent.ACTION_SCREEN_OFF: {
                    if (hardwareSaving == false) {
                        Runnable r = new Runnable() {

                            public void run() {

                                StepRecorder.getInstance().onScreenOff(PedometerService.this);

                                listener.setForceRestart(true);
                                listener.restartSensor();
                            }
                        };

                        Handler handler = new Handler();
                        // The Handler is bound to the thread running onReceive, so the recorder
                        // update and the forced sensor restart run there 500 ms later.
                        handler.postDelayed(r, 500);
                    }
                } break;

                case Intent.ACTION_SCREEN_ON: {
                    if (hardwareSaving == false) {
                        listener.onScreenOn();
                    }
                } break;

                case "com.lorsaria.tau.pedometer.ALARM_SLEEP_SENSOR": {
                    if (hardwareSaving == false) {
                        listener.onSleepAlarm();
                    }
                } break;

                case "com.lorsaria.tau.pedometer.NOTIFY_FINISH_SENSOR_CHECK": {
                    // No hardwareSaving check is made here: the filter lists this action only in
                    // software mode, where listener is set. The listener's reason code and the
                    // sensor type go to StepRecorder, and a true result forces a sensor restart.
                    boolean accelerometer = intent.getExtras().getBoolean("SENSOR_CHECK_TYPE");
                    int reason = listener.finishSensorCheck(accelerometer);
                    if (StepRecorder.getInstance().onSensorCheckFinished(PedometerService.this, reason, accelerometer)) {
                        listener.setForceRestart(true);
                        listener.restartSensor();
                    }
                } break;

                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_TIMEZONE_CHANGED: {
                    // The hourly trigger is computed from wall-clock time, so a clock or zone
                    // change reschedules it before the back end rechecks the day.
                    scheduleHourlyAlarm();

                    if (hardwareSaving == false) {
                        listener.onTimeChanged();
                    } else {
                        walkCounter.checkDayAndStep(0, 0);
                    }
                } break;

                case "com.lorsaria.tau.pedometer.ACTION_HOUR_SERVICE": {
                    if (hardwareSaving == false) {
                        listener.onHourAlarm();
                    } else {
                        walkCounter.checkDayAndStep(0, 0);
                    }
                } break;

                case "com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT": {
                    if (hardwareSaving == false) {
                        listener.requestDayWalkCount();
                    } else {
                        walkCounter.requestDayWalkCount();
                    }
                    scheduleHourlyAlarm();
                } break;

                case "com.lorsaria.tau.pedometer.EDIT_TODAY_WALK_COUNT": {
                    if (hardwareSaving == false) {
                        listener.editTodayWalkCount();
                    } else {
                        walkCounter.editTodayWalkCount();
                    }
                } break;

                case "com.lorsaria.tau.pedometer.CHANGE_SAVING_MODE": {
                    Bundle bundle = intent.getExtras();

                    boolean energySaving = bundle.getBoolean("SAVING_MODE");
                    boolean hardwareMode = bundle.getBoolean("HARDWARE_MODE");

                    int sensitivity = bundle.getInt("SENSITIVITY");
                    boolean sleep = bundle.getBoolean("SENSOR_SLEEP");
                    boolean sleepCorrection = bundle.getBoolean("SENSOR_SLEEP_CORRECTION");
                    int sleepInterval = bundle.getInt("SENSOR_SLEEP_MAX");

                    applySavingMode(hardwareMode, energySaving, sensitivity, sleep, sleepCorrection, sleepInterval);
                }
            }
        }
    };

    /**
     * If the mode stays the same, only the software listener takes the new settings; hardware mode
     * has nothing to update. If it changes, the old back end stops, the receiver is dropped, the
     * flag flips, the new back end starts and the receiver is registered with the matching filter.
     * Example: software to hardware where isHuaweiMarshmallow is false stops the listener,
     * releases the lock, starts a WalkCounter and registers without the screen actions.
     */
    private void applySavingMode(boolean hardwareMode, boolean energySaving, int sensitivity,
                                 boolean sleep, boolean sleepCorrection, int sleepInterval) {

        if (AlarmReceiver.isSleepDisabled() == true)
            sleep = false;

        if (this.hardwareSaving == hardwareMode) {

            if (hardwareMode == false) {
                listener.updateSettings(energySaving, sensitivity, sleep, sleepCorrection, sleepInterval);
            }
        } else {
            // stopCounting reads the old hardwareSaving value, so it must come before the flag is
            // reassigned.
            stopCounting();
            unregisterReceiver(actionReceiver);

            this.hardwareSaving = hardwareMode;
            // The CPU wake lock follows the new mode, as in onCreate.
            if (hardwareSaving == false || isHuaweiMarshmallow() == true)
                acquireLock();
            else
                releaseLock();

            if (hardwareSaving) {
                this.walkCounter = new WalkCounter(this);
                walkCounter.start();
            } else {
                listener = new PedometerListener(this);
                listener.start(energySaving, sensitivity, sleep, sleepCorrection, sleepInterval);
            }

            registerActionReceiver(hardwareSaving);
        }
    }

    /**
     * Wake locks are reference-counted by default, so the isHeld checks keep at most one
     * acquisition and make repeated calls harmless.
     */
    public void acquireLock() {

        if (wakeLock.isHeld() == false)
            wakeLock.acquire();
    }

    public void releaseLock() {

        if (wakeLock.isHeld() == true)
            wakeLock.release();
    }

    /**
     * True only on API level 23 with a Build.MANUFACTURER equal to the given string, ignoring
     * case.
     */
    private static boolean isHuaweiMarshmallow() {

        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
            return false;

        return Build.MANUFACTURER.equalsIgnoreCase("huawei");
    }
}
