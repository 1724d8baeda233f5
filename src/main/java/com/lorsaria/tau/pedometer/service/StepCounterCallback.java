/*
 * Passes step counter helper outcomes to the WorkManager future from RecordingWorker.startWork,
 * and both a result and a failure complete it with Result.success.
 */
package com.lorsaria.tau.pedometer.service;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.ListenableWorker;

import stepcounter.StepCounterHelper;

import stepresult.StepCounterResult;

class StepCounterCallback implements StepCounterHelper.Callback
{

    final RecordingWorker worker;
    final CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer;

    StepCounterCallback(
            RecordingWorker worker,
            CallbackToFutureAdapter.Completer<ListenableWorker.Result> completer)
    {
        this.worker = worker;
        this.completer = completer;
    }

    @Override
    public void onResult(StepCounterResult result) {
        completer.set(ListenableWorker.Result.success());
    }

    @Override
    public void onFailure(Exception e) {
        // The exception does not reach WorkManager, and the work ends as successful, just as in
        // onResult.
        completer.set(ListenableWorker.Result.success());
    }
}
