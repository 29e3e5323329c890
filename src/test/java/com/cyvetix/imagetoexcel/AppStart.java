/*
 * Seeds the real database from an SQL file, grants storage, launches MainActivity, runs the
 * scheduled poll job and all enqueued WorkManager work to completion, then prints what the jobs
 * left behind. It asserts nothing; the printed lines are its result. It reuses JobsTestBase's
 * static looper helpers without extending it, so no local server is started, and the seed's URLs
 * decide what the jobs reach.
 */
package com.cyvetix.imagetoexcel;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.Toast;

import com.cyvetix.imagetoexcel.activities.MainActivity;
import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, its host here: mvn -q test -Dtest=AppStart -Dseed=conversions.sql
 * The seed's SQL stands in for the part of the app that adds conversions. The user grants storage,
 * the app is opened, the poll job runs as JobScheduler would run it and WorkManager runs what was
 * enqueued; then the conversions, notifications and toasts are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opening the database runs ConversionDao.onCreate first, so the seed can insert into
        // tables that already exist.
        SQLiteDatabase db = new ConversionDao(app).getWritableDatabase();
        // Splits on every semicolon, so a semicolon inside a string literal in the seed would
        // break that statement. Blank pieces, such as the one after the last semicolon, are
        // skipped.
        for (String statement : new String(Files.readAllBytes(Paths.get(System.getProperty("seed"))), "UTF-8").split(";"))
            if (!statement.trim().isEmpty())
                db.execSQL(statement);
        // Granted before launch; OnePollJobTest shows that without this permission a finished item
        // fails instead of being saved.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Robolectric.buildActivity(MainActivity.class).setup();
        // Finds the pending job with id 1, the one MainActivity schedules, and starts its service
        // class by name, as JobScheduler would.
        String jobService = app.getSystemService(JobScheduler.class).getPendingJob(1).getService().getClassName();
        JobService service = (JobService) Robolectric.setupService(Class.forName(jobService).asSubclass(JobService.class));
        // onStartJob gets null parameters, as in JobsTestBase.runPollJob.
        service.onStartJob(null);
        // Moves the main looper until the service has called jobFinished.
        JobsTestBase.runUntil(() -> shadowOf(service).getIsJobFinished());
        // Then drains WorkManager, which runs the download work enqueued at launch and any work
        // enqueued since.
        JobsTestBase.runWork();

        // A new DAO reads the rows as the jobs left them.
        for (ConversionItem item : new ConversionDao(app).getConversions())
            System.out.println("conversion " + item.getJobId() + ": status " + item.getStatus() + ", state " + item.getState()
                    + ", saved path " + item.getSavedPath() + ", download path " + item.getDownloadPath() + ", checksum " + item.getChecksum());
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.getString(Notification.EXTRA_TEXT));
        for (Toast toast : shadowOf(app).getShownToasts())
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
    }
}
