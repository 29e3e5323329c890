/*
 * Checks that launching MainActivity schedules the poll job under id 1 and enqueues one download
 * work item tagged download_worker, without running either.
 */
package com.cyvetix.imagetoexcel;

import static org.junit.Assert.assertEquals;

import android.app.job.JobScheduler;

import androidx.work.WorkManager;

import com.cyvetix.imagetoexcel.activities.MainActivity;
import com.cyvetix.imagetoexcel.jobs.OnePollJob;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends JobsTestBase {

    @Test
    public void launchSchedulesPollJobAndEnqueuesDownloads() throws Exception {
        // setup() drives the activity through onCreate, where both are scheduled.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(OnePollJob.class.getName(), app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("download_worker").get().size());
    }
}
