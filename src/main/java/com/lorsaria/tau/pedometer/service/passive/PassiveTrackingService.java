/*
 * A bound service that sets up the app environment when created and hands each caller a new binder
 * wrapping this service, which exposes a worker pool built with the argument 4.
 */
package com.lorsaria.tau.pedometer.service.passive;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Objects;

import unnamed.AppEnvironment;
import unnamed.PassiveTrackingBinder;
import unnamed.WorkerPool;

public final class PassiveTrackingService
        extends Service {
    public final WorkerPool workerPool = new WorkerPool(4);

    @Override
    public IBinder onBind(Intent intent) {
        // A null intent throws here, before any binder is made.
        Objects.requireNonNull(intent);

        return new PassiveTrackingBinder(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppEnvironment.ensureInitialized(
                getApplicationContext()
        );
    }
}
