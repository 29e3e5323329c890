/*
 * Gives the whole process one shared instance over the private "settings" preferences file,
 * holding the download-cancelled flag and the download progress value.
 */
package com.cyvetix.imagetoexcel.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in SharedPreferences
 */
public class AppSettings {

    /**
     * Created lazily by getInstance; JobsTestBase resets it to null by reflection after each test.
     */
    private static AppSettings instance;
    private SharedPreferences preferences;

    private AppSettings(Context context) {
        // The application context is used, so the cached instance does not keep the caller's
        // activity alive.
        preferences = context.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized, so two threads calling first cannot build two instances; later calls ignore
     * the context they pass.
     */
    public static synchronized AppSettings getInstance(Context context) {
        if (instance == null)
            instance = new AppSettings(context);
        return instance;
    }

    public boolean isDownloadCancelled() {
        // Reads as false when the key was never written.
        return preferences.getBoolean("download_cancelled", false);
    }

    public void setDownloadProgress(int progress) {
        // apply() writes to disk asynchronously, but reads in this process see the new value at
        // once.
        preferences.edit().putInt("download_progress", progress).apply();
    }
}
