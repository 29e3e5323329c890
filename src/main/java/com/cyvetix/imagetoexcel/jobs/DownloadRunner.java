/*
 * Downloads the converted files queued by the poller, updates the matching conversion records and
 * notifies the user of each result. The constructor reads the download queue and the conversion
 * list once. processDownloads walks the downloads, checks storage permission and that the job
 * still exists, calls FileHelper.downloadFile, and then calls updateDownloadStatus followed by a
 * success or failure notification. updateDownloadStatus stores the matching conversion's index in
 * lastIndex, which both notification methods use as the broadcast request code, so it must run
 * before them. enqueueDownloadWork schedules a delayed DownloadWorker request.
 */
package com.cyvetix.imagetoexcel.jobs;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.cyvetix.imagetoexcel.R;
import com.cyvetix.imagetoexcel.activities.MainActivity;
import com.cyvetix.imagetoexcel.model.AppSettings;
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
import java.util.concurrent.TimeUnit;

/**
 * Class to handle downloading and saving of finished conversions
 */

public class DownloadRunner {

    private Context context;
    private ConversionDao dao;
    /**
     * Searched by updateDownloadStatus. Its indexes, not the download indexes, become lastIndex.
     */
    private ArrayList<ConversionItem> conversions;
    /**
     * Indexed by i in processDownloads. Rows are deleted from the store but never from this list,
     * so indexes stay stable for the whole run.
     */
    private ArrayList<ConversionItem> downloads;
    private FirebaseAnalytics firebaseAnalytics;
    private FileHelper fileHelper;

    /**
     * Index into conversions of the last item matched by updateDownloadStatus. It starts at 0 and
     * keeps its previous value when no conversion matches.
     */
    private int lastIndex;

    /**
     * Fabric.with is given a Crashlytics kit here, so the Crashlytics.log calls in this class have
     * a kit registered.
     */
    public DownloadRunner(Context context) {
        this.context = context;

        dao = new ConversionDao(this.context);
        downloads = dao.getDownloads();
        conversions = dao.getConversions();

        fileHelper = new FileHelper(context);
        Fabric.with(context, new Crashlytics());
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The text comes from downloads.get(i), but the broadcast request code is lastIndex, a
     * conversions index. updateDownloadStatus must therefore have run for this item first.
     */
    private void showFailedNotification(int i) {
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        // Failure notifications target MainActivity with request code 0 and success ones with 1,
        // so FLAG_UPDATE_CURRENT never gives one kind the other's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "Conversions")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setColor(this.context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setTicker(this.context.getString(R.string.download_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(this.context.getString(R.string.download_failed_c))
                .setContentText(this.downloads.get(i).getFileName() + " " + this.context.getString(R.string.failed_to_download))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        Crashlytics.log("DownloadFileService send notification for failed download, filename" + this.downloads.get(i).getFileName());
        broadcastFailureNotification(this.lastIndex, notificationBuilder.build());
    }

    /**
     * Sends the same ordered, permission-restricted broadcast as broadcastFailureNotification. The
     * only difference is that it has no intent_status extra.
     */
    private void broadcastNotification(int id, Notification notification) {
        final Intent intent = new Intent("com.cyvetix.imagetoexcel.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", id);
        intent.putExtra("NOTIFICATION", notification);
        context.sendOrderedBroadcast(intent, "com.cyvetix.imagetoexcel.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }

    /**
     * Finds the first conversion with the download's job id. If the download succeeded and
     * AppSettings shows no download cancellation, it sets state 4 and copies the download path,
     * checksum and output URI; otherwise it sets state 9. For example, a successful download while
     * isDownloadCancelled() is true still ends in state 9. The download row is deleted whether or
     * not a conversion matched.
     */
    private void updateDownloadStatus(boolean complete, int i) {
        for (int j = 0; j < this.conversions.size(); j++) {
            if (this.conversions.get(j).getJobId().equals(this.downloads.get(i).getJobId())) {
                if (complete && !AppSettings.getInstance(this.context).isDownloadCancelled()) {
                    this.conversions.get(j).setState(4);
                    this.conversions.get(j).setDownloadPath(this.downloads.get(i).getDownloadPath());
                    this.conversions.get(j).setChecksum(this.downloads.get(i).getChecksum());
                    this.conversions.get(j).setOutputUri(this.downloads.get(i).getOutputUri());
                } else {
                    this.conversions.get(j).setState(9);
                }
                this.lastIndex = j;
                this.dao.updateConversion(conversions.get(j));
                break;
            }
        }

        this.dao.deleteDownload(this.downloads.get(i));
    }

    /**
     * The tap intent carries SUCCESSFUL_NOTIFICATION=true and request code 1, while the broadcast
     * id again comes from lastIndex.
     */
    private void showSuccessNotification(int i) {
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        notificationIntent.putExtra("SUCCESSFUL_NOTIFICATION", true);
        PendingIntent contentIntent = PendingIntent.getActivity(this.context, 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "Conversions")
                .setSmallIcon(R.drawable.ic_check_circle_white_24dp)
                .setColor(this.context.getResources().getColor(R.color.light_green))
                .setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_launcher))
                .setTicker(this.context.getString(R.string.conversion_complete))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(this.context.getString(R.string.conversion_complete))
                .setContentText(this.downloads.get(i).getFileName() + " " + this.context.getString(R.string.is_ready))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        Crashlytics.log("DownloadFileService send notification for successful download, filename" + this.downloads.get(i).getFileName());
        broadcastNotification(this.lastIndex, notificationBuilder.build());
    }

    private void broadcastFailureNotification(int id, Notification notification) {
        final Intent intent = new Intent("com.cyvetix.imagetoexcel.ACTION_SHOW_NOTIFICATION");
        intent.putExtra("REQUEST_CODE", id);
        intent.putExtra("NOTIFICATION", notification);
        intent.putExtra("intent_status", "failed");
        context.sendOrderedBroadcast(intent, "com.cyvetix.imagetoexcel.PRIVATE", null, null, Activity.RESULT_OK, null, null);
    }
    /**
     * Iterate over downloadable items
     */
    public void processDownloads() {

        // With an empty queue nothing is broadcast and the in-progress flag is left as it is.
        if (downloads.size() == 0)
            return;

        for (int i = 0; i < downloads.size(); i++) {
            // Progress is reset and a "0" progress broadcast for this job id is sent before any
            // check, so the UI sees every item start even if it is then skipped.
            AppSettings.getInstance(context).setDownloadProgress(0);

            // Let the UI know about the status of the download
            final Intent intent = new Intent("com.cyvetix.imagetoexcel.ACTION_DOWNLOAD_PROGRESS");
            intent.putExtra("progress_status_download", "0");
            intent.putExtra("progress_job_id", downloads.get(i).getJobId());
            this.context.sendBroadcast(intent, "com.cyvetix.imagetoexcel.PRIVATE");

            // On API 23 and later without storage permission, only a toast is shown. The download
            // row is neither deleted nor attempted, so it stays in the store.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.permission_denied_download), Toast.LENGTH_LONG).show();
                    }
                });
            } else {
                // Reads the stored conversions again instead of using the constructor's list. A
                // conversion removed after this runner was built therefore has its download row
                // deleted without downloading.
                ArrayList<ConversionItem> queuedItems = dao.getConversions();
                boolean itemFound = false;

                for (int j = 0; j < queuedItems.size(); j++) {
                    if (downloads.get(i).getJobId().equals(queuedItems.get(j).getJobId())) {
                        itemFound = true;
                        break;
                    }
                }

                if (!itemFound) {
                    dao.deleteDownload(downloads.get(i));
                } else {
                    Crashlytics.log("DownloadFileService starting download, filename:" + downloads.get(i).getFileName());

                    boolean downloadedSuccessfully = fileHelper.downloadFile(downloads.get(i));
                    Crashlytics.log("DownloadFileService download of: " + downloads.get(i).getFileName() + " | status: " + downloadedSuccessfully);

                    // This must come before the notification calls, because they read the
                    // lastIndex set here.
                    updateDownloadStatus(downloadedSuccessfully, i);
                    if (downloadedSuccessfully) {
                        showSuccessNotification(i);

                        // log user conversion
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Success"));
                        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Success",null,null));

                        //log paid user conversion
                        if (dao.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Success"));
                            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Success",null,null));
                        }
                    } else {
                        showFailedNotification(i);

                        // log user conversion
                        Answers.getInstance().logCustom(new CustomEvent("Conversions").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Download"));
                        firebaseAnalytics.logEvent("A_Conversions", ConversionUtils.createBundle("Output", "Fail","Failure_reason","Download"));

                        //log paid user conversion
                        if (dao.isPaidUser()) {
                            Answers.getInstance().logCustom(new CustomEvent("Conversions Paid").putCustomAttribute("Output", "Fail").putCustomAttribute("Failure reason", "Download"));
                            firebaseAnalytics.logEvent("A_Conversions_Paid", ConversionUtils.createBundle("Output", "Fail","Failure_reason", "Download"));
                        }
                    }
                }
            }
            // Runs after every item, whichever branch was taken, so the in-progress flag is false
            // once a non-empty queue has been walked.
            this.dao.setConversionInProgress(false);
        }
    }

    /**
     * Initialise and enqueue the download
     */
    public void enqueueDownloadWork() {
        // Builds a new request on each call, delayed 500 ms and tagged "download_worker". Two
        // calls therefore enqueue two independent requests.
        OneTimeWorkRequest downloadWorker =
                new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInitialDelay(500, TimeUnit.MILLISECONDS)
                        .addTag("download_worker")
                        .build();

        WorkManager.getInstance().enqueue(downloadWorker);
    }
}
