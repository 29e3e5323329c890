/*
 * A shared base for the job tests. Before each test it starts a local HTTP server that answers
 * from the files map and records every request path, and its helpers add database rows that point
 * at that server. The run helpers move Robolectric's main looper and WorkManager forward the way
 * the system would. After each test, leftover work is drained and the WorkManager and AppSettings
 * singletons are cleared. A typical test puts bodies into files, adds rows, runs a job, then reads
 * state back through ConversionDao.
 */
package com.cyvetix.imagetoexcel;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;

import com.cyvetix.imagetoexcel.jobs.OnePollJob;
import com.cyvetix.imagetoexcel.model.AppSettings;
import com.cyvetix.imagetoexcel.model.ConversionDao;
import com.cyvetix.imagetoexcel.model.ConversionItem;
import com.cyvetix.imagetoexcel.model.ConversionUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the jobs as Android does, against a conversion server on 127.0.0.1 that serves {@link #files}.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobsTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to a response body; a path with no entry gets 404. A concurrent map,
     * because the server thread reads it while the test writes to it.
     */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every path requested, in order, including those answered with 404.
     */
    protected final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 asks the system for a free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 tells HttpServer that the 404 has no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    /** Work left enqueued runs to its end here, so that none of it reaches the next test. */
    @After
    public void stop() throws Exception {
        // Drained before the server stops, so leftover work still reaches a live server.
        runWork();
        server.stop(0);
        // Clears WorkManager's static instances, so the next test's application can initialize its
        // own.
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        // Without this, AppSettings would keep the preferences of this test's application.
        ReflectionHelpers.setStaticField(AppSettings.class, "instance", null);
    }

    protected String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    protected SQLiteDatabase db() {
        return new ConversionDao(app).getWritableDatabase();
    }

    /** A row for scan{jobId}.jpg, whose output lies at /{jobId}/scan{jobId}.xlsx on the server. */
    protected void addRow(String table, String jobId, int state, long startTime) {
        // For jobId "1" the row gets file_name scan1.jpg and server_url .../1/scan1.xlsx.
        String serverUrl = url("/" + jobId + "/scan" + jobId + ".xlsx");
        boolean download = table.equals("downloads");
        // Only downloads rows get a download URL, equal to the server URL, and a saved path under
        // the app's files folder; rows in the other tables leave both NULL.
        db().execSQL("INSERT INTO " + table + " (job_id, file_name, state, start_time, server_url, download_url, saved_path)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{jobId, "scan" + jobId + ".jpg", state, startTime, serverUrl,
                download ? serverUrl : null, download ? new File(app.getFilesDir(), "scan" + jobId + ".xlsx").getPath() : null});
    }

    /** A conversion still polled on the server, which answers its status with the given one. */
    protected void addActive(String jobId, String status, int state, long startTime) {
        // The row goes into both conversions and active_conversions;
        // missingOrCancelledItemsOnlyLoseTheirActiveRow calls addRow directly to add an active row
        // alone.
        addRow("conversions", jobId, state, startTime);
        addRow("active_conversions", jobId, state, startTime);
        // Served at /{jobId}/status, the path that countReadyConversions derives from the server
        // URL; the trailing newline is trimmed when it is read.
        files.put("/" + jobId + "/status", (status + "\n").getBytes());
    }

    protected ConversionItem conversion(String jobId) {
        // Loads a new list on every call, so it sees what the jobs wrote; returns null when the id
        // is absent.
        return ConversionUtils.findByJobId(jobId, new ConversionDao(app).getConversions());
    }

    /**
     * Runs the main looper's queue, moving its clock on by the given time. Robolectric hands its one
     * instance of a manifest receiver the pending result of the newest ordered broadcast, so two that
     * are queued together finish one result twice, which Android never does: that error is passed over.
     */
    public static void idleMainLooper(Duration time) {
        try {
            // Only the "Broadcast already finished" error is swallowed. The queue is then run
            // again without moving the clock, and the same handling applies if the error recurs.
            shadowOf(Looper.getMainLooper()).idleFor(time);
        } catch (IllegalStateException e) {
            if (!"Broadcast already finished".equals(e.getMessage()))
                throw e;
            idleMainLooper(Duration.ZERO);
        }
    }

    /** Moves the main looper, as Android's would, until the condition holds. */
    public static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 500 rounds of 50 ms looper time plus 20 ms real sleep: about 25 s of looper time
        // and at least 10 s of wall time before it fails.
        for (int i = 0; i < 500; i++) {
            idleMainLooper(Duration.ofMillis(50));
            if (done.call()) {
                // One more zero-time pass runs callbacks posted by whatever made the condition
                // true.
                idleMainLooper(Duration.ZERO);
                return;
            }
            // Real sleep gives background threads, such as the server and WorkManager's executors,
            // time to run; idling the looper does not.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Starts the poll job as JobScheduler does and waits until it reports finished; the main looper stays still. */
    public static void runPollJob() throws Exception {
        OnePollJob service = Robolectric.setupService(OnePollJob.class);
        // onStartJob must return true, which tells the scheduler the job goes on asynchronously.
        assertTrue("the pass runs on after onStartJob", service.onStartJob(null));
        // Polls up to 500 times at 20 ms, about 10 s. Unlike runUntil, it neither idles the looper
        // nor fails on timeout, so the test then checks whatever state was reached.
        for (int i = 0; i < 500 && !shadowOf(service).getIsJobFinished(); i++)
            Thread.sleep(20);
    }

    /** Lets WorkManager run what is enqueued until nothing is left to run. */
    public static void runWork() throws Exception {
        // Work that is enqueued, running or blocked counts as pending; succeeded, failed and
        // cancelled work does not.
        WorkQuery pending = WorkQuery.Builder.fromStates(Arrays.asList(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING, WorkInfo.State.BLOCKED)).build();
        // The query future is awaited on each round, and runUntil keeps the looper moving while
        // workers run.
        runUntil(() -> WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfos(pending).get().isEmpty());
    }

    protected List<android.app.Notification> notifications() {
        // Runs queued main-looper tasks first, so notifications posted through them are counted.
        idleMainLooper(Duration.ZERO);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }
}
