// Stand-in for the Crashlytics crash-log service (not served by Maven Central): it writes to the Android log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
