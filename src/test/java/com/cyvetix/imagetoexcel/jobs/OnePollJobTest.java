/*
 * Runs one OnePollJob pass against the local server for each way a polled item can end. Each test
 * adds rows with addActive or addRow, runs the pass with runPollJob, then checks the state codes,
 * the rows left in the conversions, active_conversions and downloads tables, and the notifications
 * and toasts. Storage permission and media state are set per test, and the WorkManager and
 * AppSettings singletons are reset between tests by JobsTestBase.
 */
package com.cyvetix.imagetoexcel.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.os.Environment;

import com.cyvetix.imagetoexcel.JobsTestBase;
import com.cyvetix.imagetoexcel.R;
import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class OnePollJobTest extends JobsTestBase {

    @Test
    public void fullAndTrialItemsAreFinished() throws Exception {
        // Storage is needed for the output file; without it, the item fails, as
        // missingPermissionOrStorageFailsTheItem shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both items start in state 2 with the current time, so their age plays no part.
        addActive("1", "FULL", 2, System.currentTimeMillis());
        addActive("2", "TRIAL", 2, System.currentTimeMillis());

        runPollJob();

        for (String jobId : new String[]{"1", "2"}) {
            ConversionItem item = conversion(jobId);
            // FULL and TRIAL both end in state 3, with a saved file named after the server URL's
            // last segment, a download URL equal to the server URL, and a completion time.
            assertEquals(3, item.getState());
            assertTrue(item.getSavedPath().endsWith("/scan" + jobId + ".xlsx"));
            assertTrue(new File(item.getSavedPath()).exists());
            assertEquals(url("/" + jobId + "/scan" + jobId + ".xlsx"), item.getDownloadUrl());
            assertTrue(item.getCompletedTime() > 0);
        }
        ConversionDao dao = new ConversionDao(app);
        assertEquals(0, dao.getActiveConversions().size());
        // Finishing moves each item from active_conversions to downloads.
        assertEquals(2, dao.getDownloads().size());
    }

    @Test
    public void failedAndStuckItemsFailButYoungRunningItemWaits() throws Exception {
        long now = System.currentTimeMillis();
        addActive("1", "FAILED", 2, now);
        // Item 2 started 180 minutes ago and is expected to fail while still RUNNING; item 3,
        // started 10 minutes ago, is expected to keep waiting.
        addActive("2", "RUNNING", 2, now - 180 * 60 * 1000);
        addActive("3", "RUNNING", 2, now - 10 * 60 * 1000);

        runPollJob();

        assertEquals(5, conversion("1").getState());
        assertEquals(5, conversion("2").getState());
        assertEquals(2, conversion("3").getState());
        // Only the waiting item keeps its active row.
        assertEquals("3", new ConversionDao(app).getActiveConversions().get(0).getJobId());
        // One failure notification each for items 1 and 2.
        assertEquals(2, notifications().size());
    }

    @Test
    public void missingOrCancelledItemsOnlyLoseTheirActiveRow() throws Exception {
        // Item 1 reports FULL but is in state 7; it is expected to keep that state and get no
        // saved path or download row.
        addActive("1", "FULL", 7, System.currentTimeMillis());
        addRow("active_conversions", "2", 2, System.currentTimeMillis());
        // Item 2 has an active row but no conversions row, and its status body has no newline; the
        // reader returns the line anyway.
        files.put("/2/status", "FULL".getBytes());

        runPollJob();

        ConversionDao dao = new ConversionDao(app);
        // Both active rows are removed, and only item 1's conversions row remains.
        assertEquals(0, dao.getActiveConversions().size());
        assertEquals(1, dao.getConversions().size());
        assertEquals(7, conversion("1").getState());
        assertNull(conversion("1").getSavedPath());
        assertEquals(0, dao.getDownloads().size());
    }

    @Test
    public void oneUnansweredStatusLeavesEveryRow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addActive("1", "FULL", 2, System.currentTimeMillis());
        addActive("2", "FAILED", 2, System.currentTimeMillis());
        // Item 2's status now answers 404, so countReadyConversions counts 1 of 2.
        files.remove("/2/status");

        runPollJob();

        // Even item 1, whose FULL status was read, stays in state 2, and no notification is
        // posted.
        assertEquals(2, conversion("1").getState());
        assertEquals(2, conversion("2").getState());
        assertEquals(2, new ConversionDao(app).getActiveConversions().size());
        assertEquals(0, notifications().size());
    }

    @Test
    public void missingPermissionOrStorageFailsTheItem() throws Exception {
        // No permission is granted and the storage state is left at its default, so the first pass
        // is expected to fail the item with one notification and a permission_denied toast.
        addActive("1", "FULL", 2, System.currentTimeMillis());
        runPollJob();
        assertEquals(5, conversion("1").getState());
        assertEquals(1, notifications().size());
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Second pass: the permission is granted but the media is reported removed, and item 2 is
        // expected to fail as well.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        addActive("2", "FULL", 2, System.currentTimeMillis());
        runPollJob();
        assertEquals(5, conversion("2").getState());
        // The text starts with the file name, as createFailedNotification builds it.
        assertTrue(notifications().get(0).extras.getString(Notification.EXTRA_TEXT).startsWith("scan2.jpg"));
        // Two toasts across both passes.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, new ConversionDao(app).getDownloads().size());
    }
}
