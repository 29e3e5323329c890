/*
 * Robolectric tests of the download step that follows a finished conversion. Tests seed conversion
 * and download rows and serve sheet bytes from the base class's files map, keyed as "/id/name".
 * They then run the poll job or enqueue DownloadRunner work, and drain WorkManager with runWork.
 * They check the final conversion state, the saved file with its checksum and URI, that the
 * downloads table empties, and the notification or toast shown. The cases are success, a failed
 * fetch, a cancelled download, a download with no conversion row, and a missing storage
 * permission.
 */
package com.cyvetix.imagetoexcel.workers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.net.Uri;
import android.os.Environment;

import androidx.work.WorkManager;

import com.cyvetix.imagetoexcel.JobsTestBase;
import com.cyvetix.imagetoexcel.R;
import com.cyvetix.imagetoexcel.jobs.DownloadRunner;
import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class DownloadWorkerTest extends JobsTestBase {

    @Before
    public void mountStorage() {
        // Storage is reported as mounted so that the saved sheet can be written and then read back
        // from getDownloadPath.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void finishedConversionIsDownloaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        byte[] sheet = "spreadsheet bytes".getBytes();
        addActive("1", "FULL", 2, System.currentTimeMillis());
        files.put("/1/scan1.xlsx", sheet);

        runPollJob();
        // The poll job alone does not download; runWork executes the work it queued for the FULL
        // conversion.
        runWork();

        ConversionItem item = conversion("1");
        // A completed download leaves state 4, while both failure cases expect 9.
        assertEquals(4, item.getState());
        assertArrayEquals(sheet, Files.readAllBytes(new File(item.getDownloadPath()).toPath()));
        assertEquals("00949ee4d61fb5bddc1cb707c1d64023", item.getChecksum());
        assertEquals(Uri.fromFile(new File(item.getDownloadPath())).toString(), item.getOutputUri());
        assertEquals(0, new ConversionDao(app).getDownloads().size());
        assertEquals(app.getString(R.string.conversion_complete), title(notifications().get(0)));
    }

    @Test
    public void failedOrCancelledDownloadGivesState9() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // No file is put under "/1/", so the fetch has nothing to return and the download ends at
        // state 9.
        addRow("conversions", "1", 3, 0);
        addRow("downloads", "1", 3, 0);

        new DownloadRunner(app).enqueueDownloadWork();
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("download_worker").get().size());
        runWork();

        assertEquals(9, conversion("1").getState());
        assertEquals(app.getString(R.string.download_failed_c), title(notifications().get(0)));

        // With download_cancelled set in the "settings" preferences, the second download ends at
        // state 9 even though its file is served, and its row is still removed.
        app.getSharedPreferences("settings", 0).edit().putBoolean("download_cancelled", true).commit();
        addRow("conversions", "2", 3, 0);
        addRow("downloads", "2", 3, 0);
        files.put("/2/scan2.xlsx", "spreadsheet bytes".getBytes());
        new DownloadRunner(app).enqueueDownloadWork();
        runWork();

        assertEquals(9, conversion("2").getState());
        assertEquals(0, new ConversionDao(app).getDownloads().size());
    }

    @Test
    public void downloadWithoutConversionIsDroppedUnfetched() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only a downloads row exists, so with no matching conversion the row is dropped and
        // requests stays empty, meaning nothing was fetched.
        addRow("downloads", "1", 3, 0);
        files.put("/1/scan1.xlsx", "spreadsheet bytes".getBytes());

        new DownloadRunner(app).enqueueDownloadWork();
        runWork();

        assertEquals(0, new ConversionDao(app).getDownloads().size());
        assertEquals(0, requests.size());
    }

    @Test
    public void withoutPermissionTheDownloadWaits() throws Exception {
        addRow("conversions", "1", 3, 0);
        addRow("downloads", "1", 3, 0);

        new DownloadRunner(app).enqueueDownloadWork();
        runWork();

        // Without WRITE_EXTERNAL_STORAGE the row is kept, the state stays 3, nothing is requested
        // and a toast is shown instead.
        assertEquals(1, new ConversionDao(app).getDownloads().size());
        assertEquals(3, conversion("1").getState());
        assertEquals(0, requests.size());
        assertEquals(app.getString(R.string.permission_denied_download), ShadowToast.getTextOfLatestToast());
    }
}
