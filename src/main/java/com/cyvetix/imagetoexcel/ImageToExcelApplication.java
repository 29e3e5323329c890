/*
 * Sets up process-wide services once, when the application starts: WorkManager with a default
 * configuration, and the "Conversions" notification channel that the jobs' failure notifications
 * are built on.
 */
package com.cyvetix.imagetoexcel;

import android.app.Application;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Starts WorkManager and creates the notification channel that the jobs post on
 */
public class ImageToExcelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // WorkManager is initialized explicitly here, before any activity or worker asks for an
        // instance.
        WorkManager.initialize(this, new Configuration.Builder().build());
        // The id "Conversions" must match the channel id the notifications are built with, or they
        // are not shown on Android 8 and later.
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder("Conversions", NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName("Conversions")
                        .build());
    }
}
