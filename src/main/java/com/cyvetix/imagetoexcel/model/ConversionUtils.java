/*
 * Static helpers with no state between calls. The failure notification they build posts on the
 * "Conversions" channel created in ImageToExcelApplication, and tapping it opens MainActivity,
 * which schedules the poll job and the download work again.
 */
package com.cyvetix.imagetoexcel.model;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.app.NotificationCompat;

import com.cyvetix.imagetoexcel.R;
import com.cyvetix.imagetoexcel.activities.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Helpers shared by the background jobs
 */
public class ConversionUtils {

    /**
     * Analytics bundle of one or two string values; the second pair is left out when its key is null.
     */
    public static Bundle createBundle(String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        // key1 is always written, even when value1 is null.
        bundle.putString(key1, value1);
        if (key2 != null)
            bundle.putString(key2, value2);
        return bundle;
    }

    /**
     * Creates the empty output file in the public documents folder and returns its path, or null
     * when external storage is not mounted or the file can't be made.
     */
    public static String saveFile(String name, ConversionItem item, Context context) {
        // Checked first, so no folder or file creation is tried when external storage is not
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            return null;

        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(folder, name);
        try {
            // Short-circuits: the folder is created only if it is missing, and an existing file is
            // kept as it is, so two calls with the same name return the same path.
            if ((folder.isDirectory() || folder.mkdirs()) && (file.exists() || file.createNewFile()))
                return file.getAbsolutePath();
        } catch (IOException e) {
            // An IOException from createNewFile gives the same null as any other failure.
            return null;
        }
        // Reached when mkdirs fails to create the missing folder.
        return null;
    }

    public static ConversionItem findByJobId(String jobId, ArrayList<ConversionItem> items) {
        // Linear scan that returns the first match; null when no item has the id, so callers must
        // check the result.
        for (ConversionItem item : items) {
            if (item.getJobId().equals(jobId))
                return item;
        }
        return null;
    }

    /**
     * The notification for a conversion that failed: red error icon, opens MainActivity.
     */
    public static Notification createFailedNotification(Context context, String fileName, String text) {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every failure notification shares one
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setDefaults only takes effect before Android 8; from then on the channel's settings
        // apply. The text is the file name, a space and the given reason, so for "scan2.jpg" it
        // starts with "scan2.jpg ", which OnePollJobTest checks.
        return new NotificationCompat.Builder(context, "Conversions")
                .setSmallIcon(R.drawable.ic_error_white_24dp)
                .setColor(context.getResources().getColor(R.color.red))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setTicker(context.getString(R.string.conversion_failed_c))
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentTitle(context.getString(R.string.conversion_failed_c))
                .setContentText(fileName + " " + text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
    }
}
