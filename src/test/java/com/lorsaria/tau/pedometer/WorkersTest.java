/*
 * Tests the app's background pieces: RecordingWorker adding the step-counter difference to today's
 * count, the watchdog worker restarting PedometerService only while tracking is on, and the binder
 * returned by PassiveTrackingService. run enqueues a one-time request on the test WorkManager. It
 * idles the main looper so the worker reaches the point where it waits, calls a hook that can feed
 * it a sensor event, idles again so the worker can finish, and then returns the request's final
 * WorkInfo. Preferences are seeded through PreferenceStore before each run.
 */
package com.lorsaria.tau.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.lorsaria.tau.pedometer.service.PedometerService;
import com.lorsaria.tau.pedometer.service.RecordingWorker;
import com.lorsaria.tau.pedometer.service.ServiceWatchdogWorker;
import com.lorsaria.tau.pedometer.service.passive.PassiveTrackingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import prefs.PreferenceStore;
import unnamed.PassiveTrackingBinder;
import unnamed.TrackingSettings;

@RunWith(RobolectricTestRunner.class)
public class WorkersTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    /**
     * The first idle must come before whileRunning, so that a worker waiting for a sensor reading
     * has registered its listener when the event is sent. The second idle lets it finish and
     * record its state.
     */
    private WorkInfo run(Class<? extends ListenableWorker> worker, Runnable whileRunning) throws Exception {
        OneTimeWorkRequest request = OneTimeWorkRequest.from(worker);
        // Waits on the enqueue result so the request is stored before the looper is idled.
        WorkManager.getInstance(app).enqueue(request).getResult().get();
        shadowOf(Looper.getMainLooper()).idle();
        whileRunning.run();
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    @Test
    public void recordingWorkerTakesOneStepCounterReading() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        store.putLong("today_count", 5);
        // No step counter has been added yet, so the worker still has to succeed and leave the
        // stored count of 5 unchanged.
        WorkInfo info = run(RecordingWorker.class, () -> { });
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(5, store.getLong("today_count", 0));

        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        // With last_reading at 100, the reading of 112 gives a difference of 12, and 5 + 12 = 17
        // is the expected new count.
        store.putLong("last_reading", 100);
        info = run(RecordingWorker.class, () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepCounter).setTimestamp(1).setValues(new float[] {112}).build()));
        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals(17, store.getLong("today_count", 0));

        // Android 8 to 11 take the worker's own notification, which needs a channel there.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // The worker is built directly rather than enqueued, so only its foreground info is
            // taken. Its channel id must name a channel that is already registered with the
            // NotificationManager.
            Notification notification = TestListenableWorkerBuilder.from(app, RecordingWorker.class).build()
                    .getForegroundInfoAsync().get().getNotification();
            assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        } finally {
            // Runs even when the assertion fails, setting SDK_INT to 35 so later code does not see
            // the forced level of 30.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void watchdogRestartsTheEngineOnlyWhileTrackingIsOn() throws Exception {
        // With the tracking flag unset, the worker still reports success but starts no service.
        assertEquals(WorkInfo.State.SUCCEEDED, run(ServiceWatchdogWorker.class, () -> { }).getState());
        assertNull(shadowOf(app).getNextStartedService());

        store.putBoolean(TrackingSettings.KEY_TRACKING, true);
        run(ServiceWatchdogWorker.class, () -> { });
        assertEquals(PedometerService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The test passes only if a NullPointerException escapes. A real intent yields a binder whose
     * getService returns this same service instance, and a null intent is expected to throw.
     */
    @Test(expected = NullPointerException.class)
    public void passiveTrackingServiceBindsOnlyWithAnIntent() {
        PassiveTrackingService service = Robolectric.buildService(PassiveTrackingService.class).create().get();
        assertSame(service, ((PassiveTrackingBinder) service.onBind(new Intent())).getService());
        service.onBind(null);
    }
}
