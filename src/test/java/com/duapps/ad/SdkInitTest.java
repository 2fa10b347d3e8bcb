/*
 * Tests two paths through the server's stats log: PackageInstallMonitor.init reporting once, and
 * an opened ad being tracked until its package installs. hasStat scans every stats event for a
 * data object with the given key whose field, compared as text, equals the value. The second part
 * opens a DownloadAd through AdUpdater and checks the market intent and the tracker. It then
 * installs the package in the shadow package manager and broadcasts PACKAGE_ADDED to drive the
 * install report.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static com.duapps.ad.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.duapps.adserver.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkInitTest {
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean hasStat(String key, String field, Object value) {
        for (JSONObject event : server.getStats()) {
            JSONObject data = event.optJSONObject("data");
            // String.valueOf lets an int such as 3 match the field text "3", since optString reads
            // every field as text.
            if (data != null && key.equals(data.optString("key")) && String.valueOf(value).equals(data.optString(field))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initReportsOnceAndAClickedAdIsTrackedUntilInstalled() throws Exception {
        PackageInstallMonitor.getInstance().init(app(), 3);
        // A second init with source 4 must not report again; only the first source, 3, shows in
        // the stats.
        PackageInstallMonitor.getInstance().init(app(), 4);
        await(() -> hasStat("init", "source", 3));
        assertFalse(hasStat("init", "source", 4));

        AdInfo info = new AdInfo();
        info.id = 42;
        info.packageName = "com.example.tracked";
        info.title = "Tracked";
        info.url = "market://details?id=com.example.tracked";
        // Opening the ad is expected to start an activity for the market URL and begin tracking
        // the package as not yet installed.
        new AdUpdater(app()).open(new DownloadAd(info, "offerwall"));
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse(info.url), opened.getData());
        PackageInstallTracker tracker = PackageInstallTracker.getInstance(app());
        assertTrue(tracker.isTracked("com.example.tracked"));
        assertFalse(tracker.isInstalled("com.example.tracked"));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.tracked";
        shadowOf(app().getPackageManager()).installPackage(installed);
        // The package is added to the package manager first, then the PACKAGE_ADDED broadcast with
        // its package: URI is sent; an install stat and isInstalled returning true are expected to
        // follow.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.tracked")));
        await(() -> hasStat("install", "pkg", "com.example.tracked"));
        assertTrue(tracker.isInstalled("com.example.tracked"));
    }
}
