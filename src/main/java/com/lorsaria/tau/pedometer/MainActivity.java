/*
 * Gates the app on consent, then keeps step tracking running while it shows today's count.
 * onCreate sends a user without consent to PrivacyPolicyActivity and ends there. Otherwise it
 * starts the step service, schedules a periodic watchdog worker and loads the preference screen.
 * While the screen is in front, countReceiver takes the app-only DAY_WALK_COUNT broadcast and
 * writes the count into the today_count preference's summary. onResume asks for that broadcast
 * right after registering the receiver.
 */
package com.lorsaria.tau.pedometer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.lorsaria.tau.pedometer.service.ServiceWatchdogWorker;

import java.util.concurrent.TimeUnit;

import counter.WalkCounter;
import unnamed.AppEnvironment;
import unnamed.StepEngine;
import unnamed.TrackingSettings;

/**
 * The launcher: the consent screen until tracking is on, then today's step count and the settings.
 */
public class MainActivity extends PreferenceActivity {

    /**
     * Registered only between onResume and onPause. An intent without the extra shows 0.
     */
    private final BroadcastReceiver countReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            long count = intent.getLongExtra(WalkCounter.EXTRA_DAY_WALK_COUNT, 0L);
            findPreference("today_count").setSummary(String.valueOf(count));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppEnvironment.ensureInitialized(this);

        if (!TrackingSettings.getInstance(this).isTrackingEnabled()) {
            startActivity(new Intent(this, PrivacyPolicyActivity.class));
            finish();
            return;
        }

        StepEngine.getInstance(this).ensureRunning(this);
        // KEEP leaves an already scheduled watchdog and its timing alone, so each launch does not
        // reschedule it. Fifteen minutes is the shortest period WorkManager allows.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("service_watchdog",
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ServiceWatchdogWorker.class, 15, TimeUnit.MINUTES).build());
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextCompat.registerReceiver(this, countReceiver,
                new IntentFilter(WalkCounter.ACTION_DAY_WALK_COUNT), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sent after registering, so the answer cannot arrive before the receiver listens.
        sendBroadcast(new Intent("com.lorsaria.tau.pedometer.REQUEST_DAY_WALK_COUNT").setPackage(getPackageName()));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(countReceiver);
        super.onPause();
    }
}
