/*
 * Posts the Notification carried in a broadcast's NOTIFICATION extra through
 * NotificationManagerCompat, using the broadcast's REQUEST_CODE extra as its id.
 */
package com.cyvetix.imagetoexcel.receivers;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * Posts the notification of each ACTION_SHOW_NOTIFICATION broadcast, unless an earlier receiver
 * of the ordered broadcast changed its result code.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (getResultCode() != Activity.RESULT_OK)
            return;

        Notification notification = intent.getParcelableExtra("NOTIFICATION");
        // The id defaults to 0 when REQUEST_CODE is missing, and two broadcasts with the same code
        // replace each other's notification.
        NotificationManagerCompat.from(context).notify(intent.getIntExtra("REQUEST_CODE", 0), notification);
    }
}
