/*
 * Marks an app as installed when the system reports a new package, reporting the install the first
 * time.
 */
package com.duapps.ad.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.duapps.ad.PackageInstallTracker;

/**
 * Marks a tracked app installed when the system reports the package added.
 */
public class PackageAddReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Uri data = intent.getData();
        // Other actions and intents without data are ignored.
        if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) || data == null) {
            return;
        }
        // For "package:com.example.app" the scheme-specific part is "com.example.app".
        String packageName = data.getSchemeSpecificPart();
        PackageInstallTracker tracker = PackageInstallTracker.getInstance(context);
        // Untracked packages are left out of the tracker.
        if (tracker.isTracked(packageName)) {
            tracker.refresh(packageName, true, true);
        }
    }
}
