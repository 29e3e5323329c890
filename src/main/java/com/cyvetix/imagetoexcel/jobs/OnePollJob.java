/*
 * Runs one poll of the active conversions when JobScheduler starts the job set up by
 * ConversionPoller.scheduleJob. The work happens on a new thread. Nothing is processed unless
 * FileHelper reports every active conversion as ready. When all are ready, each item's index in
 * the list shared with the poller is passed to the poller method that its status calls for.
 */
package com.cyvetix.imagetoexcel.jobs;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import storage.files.helper.util.FileHelper;

import java.util.ArrayList;

public class OnePollJob extends JobService {
    /**
     * Returns true because the work continues on the new thread. jobFinished(params, false) then
     * ends the job without asking the system to reschedule it.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {

        new Thread(new Runnable() {
            @Override public void run() {

                Fabric.with(OnePollJob.this, new Crashlytics());
                ConversionDao conversionDao = new ConversionDao(OnePollJob.this);
                FileHelper fileHelper = new FileHelper(OnePollJob.this);

                ConversionPoller poller = new ConversionPoller(OnePollJob.this);
                ArrayList<ConversionItem> activeConversions = conversionDao.getActiveConversions();

                // Replaces the list the poller loaded in its constructor with this one, so the
                // indexes used below point at the same items.
                poller.setConversions(activeConversions);
                if (activeConversions.size() > 0) {
                    int readyConversions = fileHelper.countReadyConversions(activeConversions);
                    // All or nothing: if even one active conversion is not ready, for example only
                    // 2 of 3, this run does nothing.
                    if (activeConversions.size() == readyConversions) {
                        int index = 0;

                        // Every branch moves index forward by one, so each item is visited once.
                        // If dropIfCancelled returns true, the poller has already deleted the
                        // active row and the item is skipped.
                        while (index < activeConversions.size()) {
                            if (poller.dropIfCancelled(index)) {
                                index++;
                                continue;
                            }
                            switch (activeConversions.get(index).getStatus()) {
                                case "RUNNING":
                                    // Conversions running for 179 minutes or more are treated as stuck
                                    if (((System.currentTimeMillis() - activeConversions.get(index).getStartTime()) / 1000 / 60) < 179) {
                                        index++;
                                    } else {
                                        poller.markStuck(index);
                                        index++;
                                        continue;

                                    }
                                    break;

                                // Both FULL and TRIAL go through finishConversion to be saved and
                                // queued for download.
                                case "FULL":
                                case "TRIAL":
                                    poller.finishConversion(index);
                                    index++;
                                    continue;

                                case "FAILED":
                                    poller.markFailed(index);
                                    index++;
                                    break;
                                // Any other status is left for a later poll.
                                default:
                                    index++;
                            }
                        }
                    }
                }
                // Reached after the loop, or directly when there are no active conversions or not
                // all are ready.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    /**
     * Returning false tells the system not to reschedule if it stops the job early. The worker
     * thread is not interrupted here.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
