package com.duapps.ad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.duapps.adserver.AdServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared set-up of the SDK tests: fresh SDK singletons (Robolectric keeps statics between tests),
 * the network permission, and the ad-server stand-in on a local port.
 */
final class SdkTestSupport {
    private static final String[] SINGLETONS = {
            "com.duapps.ad.AdFactory", "com.duapps.ad.AdRequestManager", "com.duapps.ad.AdDiskCache",
            "com.duapps.ad.CacheManager", "com.duapps.ad.ChannelConfigManager", "com.duapps.ad.DownloadMonitor",
            "com.duapps.ad.PackageInstallMonitor", "com.duapps.ad.PackageInstallTracker",
            "com.duapps.ad.PageConfigManager", "com.duapps.ad.UrlMacroReplacer",
            "com.duapps.ad.stats.StatsReporter"};

    private SdkTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AdServer startServer() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        PageConfigManager.license = null;
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        AdServer server = new AdServer(new File("stubs/duapps/inventory.json"));
        server.start();
        AdConfig.setServerAddress(app(), server.getAddress());
        return server;
    }

    /**
     * Runs the main looper, 50 ms of clock at a time, until done answers true (at most 20 s).
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            if (done.call()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
