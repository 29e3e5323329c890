/*
 * Entry point for WorkManager: it runs one DownloadRunner.processDownloads pass on the worker's
 * background thread.
 */
package com.cyvetix.imagetoexcel.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyvetix.imagetoexcel.jobs.DownloadRunner;

/**
 * Background work that downloads every finished conversion
 */
public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        new DownloadRunner(getApplicationContext()).processDownloads();
        // Success is returned unconditionally, so WorkManager never schedules a retry of this
        // work.
        return Result.success();
    }
}
