/*
 * Settles each active conversion that a poll finds finished, failed or stuck, and runs on the
 * background thread of the poll job. The caller passes in a list through setConversions and then
 * hands index values into that list, so every index-based method reads and writes the same shared
 * list while saving changes through one ConversionDao. A finished result is saved to storage,
 * moved from the active set into the download queue and followed by an enqueued DownloadWorker
 * request. Every failure path instead sets state 5, deletes the active row, clears the in-progress
 * flag and broadcasts a failure notification. scheduleJob arranges for OnePollJob to run these
 * steps.
 */
package com.cyvetix.imagetoexcel.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.imagetoexcel.R;
import com.cyvetix.imagetoexcel.activities.MainActivity;
import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;
import com.cyvetix.imagetoexcel.model.ConversionUtils;
import com.cyvetix.imagetoexcel.workers.DownloadWorker;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import storage.files.helper.util.FileHelper;

import java.util.ArrayList;

/**
 * Class to handle pending conversions checked by the poll job
 */

public class ConversionPoller {

    private Context context;
    private ConversionDao dao;
    /**
     * Indexes passed to dropIfCancelled, markFailed, finishConversion and markStuck refer to this
     * list. The constructor fills it from the active store, and setConversions replaces it so that
     * the caller's loop and these methods index the same items.
     */
    private ArrayList<ConversionItem> conversions;
    /**
     * Built once per poller, tagged "downloader", and enqueued after each successful save in
     * finishConversion.
     */
    private OneTimeWorkRequest downloadWorker =
            new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .addTag("downloader")
                    .build();
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Reads the active conversions at once, so building a poller always costs one DAO query, even
     * when setConversions later replaces the list. Fabric.with is given the context alone, with no
     * kit instances.
     */
    public ConversionPoller(Context context) {
        this.context = context;

        this.dao = new ConversionDao(this.context);

        this.conversions = dao.getActiveConversions();
        Fabric.with(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Every caller in this class is a failure path, so the intent always carries intent_status
     * "failed". The id is the list index and is passed on as REQUEST_CODE. The broadcast is
     * ordered and tied to the PRIVATE permission, so only receivers holding that permission get
     * it, one at a time in priority order, starting from RESULT_OK.
     */
    private void broadcastNotification(int id, Notification notification) {
        final Intent intent = new Intent("com.cyvetix.imagetoexcel.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", id);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.cyvetix.imagetoexcel.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Schedules OnePollJob under job id 1, so a new call replaces any pending job with that id
     * instead of adding a second one. The job needs no network, may start after 500 ms and must
     * start by 1000 ms, and setPersisted keeps it across a reboot. If the JobScheduler service is
     * null, nothing is scheduled and no error is reported.
     */
    public static void scheduleJob(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName component = new ComponentName(context, OnePollJob.class);

        JobInfo info = new JobInfo.Builder(1, component)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setMinimumLatency(500)
                .setOverrideDeadline(1000)
                .setPersisted(true)
                .build();

        if (jobScheduler != null)
            jobScheduler.schedule(info);
    }

    /**
     * Call this before the index-based methods when the caller iterates its own list. The list is
     * stored by reference, so state changes made here show up in the caller's items.
     */
    public void setConversions(ArrayList<ConversionItem> conversions) {
        this.conversions = conversions;
    }

    /**
     * Returns true, after deleting the active row, when the item at i has no job-id match in
     * dao.getConversions() or any match has state 7; otherwise it returns false and changes
     * nothing. For example, a single match with state 2 gives false, and no match at all gives
     * true. The whole stored list is scanned, so every entry with that job id is checked.
     */
    public boolean dropIfCancelled(int i) {

        // See if conversion is already running
        boolean cancelled = false;

        ArrayList<ConversionItem> queuedItems = dao.getConversions();
        boolean running = false;

        for (int j = 0; j < queuedItems.size(); j++) {
            if (conversions.get(i).getJobId().equals(queuedItems.get(j).getJobId())) {
                running = true;
                if (queuedItems.get(j).getState() == 7) {
                    cancelled = true;
                }
            }
        }

        // A missing stored record counts as cancelled, so an active row whose conversion entry is
        // gone is removed instead of being processed.
        if (!running)
            cancelled = true;

        if (cancelled) {
            dao.deleteActiveConversion(conversions.get(i));
            return true;
        }

        return false;
    }

    /**
     * Builds its own red error notification that opens MainActivity when tapped, then runs the
     * shared failure bookkeeping. It logs failure reason "Conversion" and a "Server output"
     * failure to both Answers and Firebase, and logs them again under the paid events when
     * dao.isPaidUser() is true.
     */
    public void markFailed(int i) {
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "Conversions")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setColor(this.context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setTicker(this.context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(this.context.getString(R.string.conversion_failed_c))
                .setContentText(conversions.get(i).getFileName() + " " + this.context.getString(R.string.failed_to_convert))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        broadcastNotification(i, notificationBuilder.build());

        // State 5 is set on the in-memory item before updateConversion, so the saved record
        // carries it. The active row is deleted in the same step, so the next poll no longer sees
        // this item.
        this.conversions.get(i).setState(5);
        this.dao.deleteActiveConversion(conversions.get(i));
        this.dao.updateConversion(conversions.get(i));
        this.dao.setConversionInProgress(false);

        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
        // Firebase parameter names use underscores where Answers keys use spaces, because Firebase
        // accepts only letters, digits and underscores in parameter names. The trailing nulls in
        // createBundle calls below fill the slot of an unused second attribute.
        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Conversion"));

        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Fail"));
        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Server_Output", "Fail",null,null));

        if (dao.isPaidUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion"));
            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Conversion"));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Server output", "Fail"));
            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Server_Output", "Fail",null,null));
        }
    }

    /**
     * Logs a server-side success first, then tries to save the converted file. On API 23 and later
     * this needs WRITE_EXTERNAL_STORAGE granted at runtime; older releases grant it at install, so
     * the save is tried directly. A non-null path from ConversionUtils.saveFile means success. A
     * null path ends in the state 5 failure bookkeeping with reason "Storage not available", and a
     * missing permission ends there with reason "Storage permission".
     */
    public void finishConversion(int i) {
        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Server output", "Success"));
        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Server_Output", "Success",null,null));

        if (dao.isPaidUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Server output", "Success"));
            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Server_Output", "Success",null,null));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                String filename = conversions.get(i).getFileName();
                // Only the text after the last dot is dropped before the output extension is
                // added. So "scan.jpg" becomes "scan", "notes.v2.png" becomes "notes.v2", and a
                // name with no dot is kept whole.
                if (filename.contains(".")) {
                    filename = filename.substring(0, filename.lastIndexOf('.'));
                }
                String path = ConversionUtils.saveFile(filename + FileHelper.getOutputExtension(conversions.get(i)), conversions.get(i), context);
                if (path != null) {
                    conversions.get(i).setSavedPath(path);
                    // The server URL is stored as downloadUrl before addDownload below puts this
                    // item in the download queue.
                    conversions.get(i).setDownloadUrl(conversions.get(i).getServerUrl());
                    conversions.get(i).setState(3);
                    long currentTime = System.currentTimeMillis();
                    // The start time comes from the matching entry in the full conversions store,
                    // not from the active item. Elapsed time is logged in whole seconds, so a
                    // start 95,700 ms ago gives 95. If no entry matches, no timing is logged and
                    // completedTime stays unset.
                    ConversionItem batchItem = ConversionUtils.findByJobId(conversions.get(i).getJobId(), dao.getConversions());
                    if(batchItem != null) {
                        Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (currentTime - batchItem.getStartTime()) / 1000));
                        Bundle bundle = new Bundle();
                        bundle.putLong("Conversion_time", (currentTime - batchItem.getStartTime()) / 1000);
                        firebaseAnalytics.logEvent("A_Time_Frames", bundle);
                        conversions.get(i).setCompletedTime(System.currentTimeMillis());
                    }

                    // The record is updated, the active row deleted, and then the item added to
                    // downloads, which moves it from the poll set to the queue that DownloadRunner
                    // reads through getDownloads. A UI-refresh broadcast and the DownloadWorker
                    // request follow only after these writes.
                    dao.updateConversion(this.conversions.get(i));
                    dao.deleteActiveConversion(this.conversions.get(i));
                    dao.addDownload(conversions.get(i));

                    Crashlytics.log("PollService converted file:" + conversions.get(i).getFileName());
                    context.sendBroadcast(new Intent("com.cyvetix.imagetoexcel.ACTION_REFRESH_UI"), "com.cyvetix.imagetoexcel.PRIVATE");
                    WorkManager.getInstance().enqueue(downloadWorker);

                } else {
                    // File could not be saved
                    new Handler(context.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                        }
                    });
                    // This failure notification comes from
                    // ConversionUtils.createFailedNotification, and the list index i is its
                    // broadcast request code.
                    Notification notification = ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(), context.getString(R.string.failed_to_convert));
                    broadcastNotification(i, notification);

                    this.conversions.get(i).setState(5);
                    this.dao.deleteActiveConversion(conversions.get(i));
                    this.dao.updateConversion(this.conversions.get(i));
                    this.dao.setConversionInProgress(false);

                    Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                    firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage not available"));

                    if (dao.isPaidUser()) {
                        Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                        firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage not available"));

                    }
                }
            } else {

                // Runs when storage permission is not granted. It repeats the failure steps of a
                // failed save but logs reason "Storage permission".
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                Notification notification = ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(), context.getString(R.string.failed_to_convert));
                broadcastNotification(i, notification);

                this.conversions.get(i).setState(5);
                this.dao.deleteActiveConversion(conversions.get(i));
                this.dao.updateConversion(this.conversions.get(i));
                this.dao.setConversionInProgress(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
                firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage permission"));

                if (dao.isPaidUser()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage permission"));
                    firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage permission"));

                }
            }
        } else {
            // Below API 23 storage permission is granted at install, so this branch repeats the
            // save, success and failure steps above without a runtime check.
            String filename = conversions.get(i).getFileName();
            if (filename.contains(".")) {
                filename = filename.substring(0, filename.lastIndexOf('.'));
            }
            String path = ConversionUtils.saveFile(filename + FileHelper.getOutputExtension(conversions.get(i)), conversions.get(i), context);
            if (path != null) {
                conversions.get(i).setSavedPath(path);
                conversions.get(i).setDownloadUrl(conversions.get(i).getServerUrl());
                conversions.get(i).setState(3);
                long currentTime = System.currentTimeMillis();
                ConversionItem batchItem = ConversionUtils.findByJobId(conversions.get(i).getJobId(), dao.getConversions());
                if(batchItem != null) {
                    Answers.getInstance().logCustom(new CustomEvent("Time frames").putCustomAttribute("Conversion time", (currentTime - batchItem.getStartTime()) / 1000));
                    Bundle bundle = new Bundle();
                    bundle.putLong("Conversion_time", (currentTime - batchItem.getStartTime()) / 1000);
                    firebaseAnalytics.logEvent("A_Time_Frames", bundle);
                    conversions.get(i).setCompletedTime(System.currentTimeMillis());
                }

                dao.updateConversion(this.conversions.get(i));
                dao.deleteActiveConversion(this.conversions.get(i));
                dao.addDownload(conversions.get(i));

                Crashlytics.log("PollService converted file:" + conversions.get(i).getFileName());
                context.sendBroadcast(new Intent("com.cyvetix.imagetoexcel.ACTION_REFRESH_UI"), "com.cyvetix.imagetoexcel.PRIVATE");
                WorkManager.getInstance().enqueue(downloadWorker);

            } else {

                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    }
                });
                Notification notification = ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(), context.getString(R.string.failed_to_convert));
                broadcastNotification(i, notification);

                this.conversions.get(i).setState(5);
                this.dao.deleteActiveConversion(conversions.get(i));
                this.dao.updateConversion(this.conversions.get(i));
                this.dao.setConversionInProgress(false);

                Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage not available"));

                if (dao.isPaidUser()) {
                    Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Storage not available"));
                    firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Storage not available"));

                }
            }
        }
    }

    /**
     * Handles a conversion that OnePollJob finds over its running-time limit. It applies the
     * failure bookkeeping with ConversionUtils's failure notification and shows no toast. It also
     * logs whether the user is paying or free under the general "Conversions" event, which the
     * other failure paths do not.
     */
    public void markStuck(int i) {
        Notification notification = ConversionUtils.createFailedNotification(context, conversions.get(i).getFileName(), context.getString(R.string.failed_to_convert));
        broadcastNotification(i, notification);

        this.conversions.get(i).setState(5);
        this.dao.deleteActiveConversion(conversions.get(i));
        this.dao.updateConversion(this.conversions.get(i));
        this.dao.setConversionInProgress(false);
        // Cancellation is by tag, so every WorkManager request tagged "polling" stops, not just
        // one tied to this item.
        WorkManager.getInstance().cancelAllWorkByTag("polling");

        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Conversion stuck"));


        if (dao.isPaidUser()) {
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Paying"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Users", "Paying",null,null));

            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Conversion stuck"));
            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Conversion stuck"));

        } else {
            Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Users", "Free"));
            firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Users", "Free",null,null));
        }
    }
}
