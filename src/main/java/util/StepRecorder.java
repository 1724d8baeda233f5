/*
 * Schedules a single delayed sensor check after the screen goes off and interprets its outcome.
 * onScreenOff posts a runnable on the main looper. After CHECK_TIME, that runnable broadcasts
 * NOTIFY_FINISH_SENSOR_CHECK to the app's own receivers. onSensorCheckFinished turns the
 * listener's result code into a restart decision.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorsaria.tau.pedometer.util.PedometerListener;

/**
 * 画面オフ後のセンサーチェック. Some devices stop sending accelerometer events once the screen is
 * off; the check tells the service, after CHECK_TIME, whether the sensor must be restarted.
 */
public class StepRecorder {

    private static final long CHECK_TIME = 10 * 1000L;
    private static StepRecorder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingCheck;

    public static synchronized StepRecorder getInstance() {
        if (instance == null)
            instance = new StepRecorder();
        return instance;
    }

    public void onScreenOff(Context context) {
        // Cancels any earlier check, so repeated screen-off events leave only one pending.
        cancel();
        pendingCheck = new Runnable() {

            public void run() {
                // Cleared first, so a later cancel does not touch a runnable that has already run.
                pendingCheck = null;
                Intent intent = new Intent("com.lorsaria.tau.pedometer.NOTIFY_FINISH_SENSOR_CHECK");
                intent.setPackage(context.getPackageName());
                intent.putExtra("SENSOR_CHECK_TYPE", true);
                context.sendBroadcast(intent);
            }
        };
        handler.postDelayed(pendingCheck, CHECK_TIME);
    }

    public void cancel() {
        if (pendingCheck != null)
            handler.removeCallbacks(pendingCheck);
        pendingCheck = null;
    }

    /** True when the sensor must be restarted: no event came during the check. */
    public boolean onSensorCheckFinished(Context context, int reason, boolean accelerometer) {
        return reason == PedometerListener.CHECK_NO_EVENTS;
    }
}
