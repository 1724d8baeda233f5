/*
 * Runs step counting as WorkManager work and supplies the notification WorkManager needs to run it
 * in the foreground. startWork returns a future that stays open until it is completed, either
 * directly in startWork or later through a StepCounterCallback, which holds the completer. Every
 * path in this document ends the work with Result.success, so none of them reports a failure or
 * asks for a retry.
 */
package com.lorsaria.tau.pedometer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import stepcounter.StepCounterHelper;

import com.google.common.util.concurrent.ListenableFuture;
import com.lorsaria.tau.pedometer.R;

// Worker that starts step counting through WorkManager
public class RecordingWorker extends ListenableWorker
{
    public RecordingWorker(
            @NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @SuppressLint("RestrictedApi")
    @NonNull
    @Override
    public ListenableFuture<ForegroundInfo>
    getForegroundInfoAsync() {
        // From Android 12 the base implementation is used, and only older versions build the
        // notification below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return super.getForegroundInfoAsync();
        } else {
            // Below Android 12, supply a minimal notification for foreground execution
            SettableFuture<ForegroundInfo> future = SettableFuture.create();
            // Below Android 8 this channel-less builder is the one that is used.
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Android 8 to 11 refuse a foreground notification without a channel.
                NotificationChannel channel = new NotificationChannel("Pedometer Service",
                        this.getApplicationContext().getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
                this.getApplicationContext().getSystemService(NotificationManager.class).createNotificationChannel(channel);
                // The builder is rebuilt with the channel id so the notification goes to the
                // channel just created, so both "Pedometer Service" strings must stay identical.
                builder = new Notification.Builder(this.getApplicationContext(), "Pedometer Service");
            }
            builder.setContentTitle(this.getApplicationContext().getResources().getString(R.string.app_name));
            builder.setSmallIcon(R.drawable.ic_stat_notify);
            // 1568 is the notification id handed to WorkManager, and the future is already
            // complete when it is returned.
            future.set(new ForegroundInfo(
                    1568,
                    builder.build()
            ));
            return future;
        }
    }
    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        // The future completes only when completer.set is called, here or later from
        // StepCounterCallback, so the work stays running while counting is in progress.
        return CallbackToFutureAdapter.getFuture(completer -> {
            if (StepCounterHelper.isStepCounterSupported(this.getApplicationContext())) {
                StepCounterHelper helper = StepCounterHelper.getInstance(this.getApplicationContext());
                // The callback receives the completer, so finishing the work is handed to it, and
                // a false return is treated as the end of the work here.
                boolean success = helper.start(this.getApplicationContext(), new StepCounterCallback(this, completer));
                if (!success) completer.set(Result.success());
            }
            else {
                completer.set(Result.success());
            }
            // The returned string is only a debug label for the future, not its result.
            return "StepCounterWorker";
        });
    }
}
