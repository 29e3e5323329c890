/*
 * Each launch schedules the poll job and enqueues the download work, so conversions left pending
 * from earlier runs are picked up again.
 */
package com.cyvetix.imagetoexcel.activities;

import android.app.Activity;
import android.os.Bundle;

import com.cyvetix.imagetoexcel.jobs.ConversionPoller;
import com.cyvetix.imagetoexcel.jobs.DownloadRunner;

/**
 * The launcher: opening the app goes on with pending conversions and downloads
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MainActivityTest expects this to leave a pending JobScheduler job with id 1 served by
        // OnePollJob.
        ConversionPoller.scheduleJob(this);
        // MainActivityTest expects this to leave one WorkManager item tagged download_worker.
        new DownloadRunner(this).enqueueDownloadWork();
    }
}
