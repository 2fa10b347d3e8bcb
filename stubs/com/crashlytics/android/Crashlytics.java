// Stand-in for Crashlytics (not served here): logException writes the non-fatal exception to the
// log instead of reporting it.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
