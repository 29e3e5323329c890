// Stand-in for Fabric's service start-up (not served by Maven Central): it only logs what it is given.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
        Log.d("Fabric", "with " + context.getPackageName() + ", " + kits.length + " kit(s)");
    }
}
