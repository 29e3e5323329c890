/*
 * Robolectric tests of the notification that the poll job posts for a failed conversion. The
 * @Before method seeds one active conversion "1" in state FAILED. Each test runs the poll job and
 * then checks what was posted. One test checks the channel, text and tap target. The other shows
 * that a higher-priority receiver of the ordered show-notification broadcast can suppress the
 * notification.
 */
package com.cyvetix.imagetoexcel.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cyvetix.imagetoexcel.JobsTestBase;
import com.cyvetix.imagetoexcel.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;

public class NotificationReceiverTest extends JobsTestBase {

    @Before
    public void addFailedConversion() {
        addActive("1", "FAILED", 2, System.currentTimeMillis());
    }

    @Test
    public void failedConversionIsPostedOnConversionsChannel() throws Exception {
        runPollJob();

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Conversions", notification.getChannelId());
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).startsWith("scan1.jpg "));
        // The saved intent inside the shadowed PendingIntent must open MainActivity when the
        // notification is tapped.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void broadcastCancelledByEarlierReceiverPostsNothing() throws Exception {
        IntentFilter filter = new IntentFilter("com.cyvetix.imagetoexcel.ACTION_SHOW_NOTIFICATION");
        // Priority 100 runs this receiver ahead of lower-priority receivers of the ordered
        // broadcast, so they see its cancelled result code; the test expects that to leave no
        // notification.
        filter.setPriority(100);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setResultCode(Activity.RESULT_CANCELED);
            }
        }, filter);

        runPollJob();

        assertEquals(0, notifications().size());
    }
}
