/*
 * A background worker that makes sure the app environment is set up and, if tracking is turned on
 * in the settings, asks the step engine to make sure it is running. Errors from either step are
 * logged or reported but never stop the run.
 */
package com.lorsaria.tau.pedometer.service;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import unnamed.AppEnvironment;
import unnamed.StepEngine;
import unnamed.TrackingSettings;

public class ServiceWatchdogWorker extends Worker {


    public ServiceWatchdogWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        final Context context = getApplicationContext();

        // A setup failure is only logged, so the tracking check below still runs.
        try {
            AppEnvironment.ensureInitialized(context);
        }catch (Exception ex) {
            Log.e(getClass().getName(), "Exception", ex);
        }

        // Check if tracking is enabled
        var isTrackingEnabled = TrackingSettings.getInstance(context).isTrackingEnabled();

        if(isTrackingEnabled){
            try {
                StepEngine.getInstance(context).ensureRunning(context);
            } catch (Exception ex) {
                AppEnvironment.errorReporter.report(getClass().getName(), ex);
            }
        }

        // Success is returned even after a caught error, so WorkManager does not retry this run.
        return Result.success();
    }
}
