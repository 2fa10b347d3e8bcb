/*
 * Process-wide singleton that, on its first successful init, wires up install tracking. It may
 * register a package-added receiver, starts DownloadMonitor with a listener, and initialises stats
 * reporting and the image loader. The listener checks whether a downloaded package is installed
 * and reports the result. It then refreshes PackageInstallTracker by package name, or by title
 * when there is no package name.
 */
package com.duapps.ad;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.duapps.ad.base.PackageAddReceiver;
import com.duapps.ad.stats.StatsReporter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Install package monitor
 *
 */
public class PackageInstallMonitor {
    private static PackageInstallMonitor instance;

    public final static String TAG = "ec";

    private PackageInstallMonitor() {
    }

    public static PackageInstallMonitor getInstance() {
        // Double-checked creation: the lock is taken only while instance is still null.
        if (null == instance) {
            synchronized (PackageInstallMonitor.class) {
                if (null == instance) {
                    instance = new PackageInstallMonitor();
                }
            }
        }
        return instance;

    }

    volatile boolean initialized = false;
    public volatile boolean started = false;

    public Context context;

    /**
     * init package install monitor
     */
    public final void init(Context context, int source) {
        if (context == null) {
            return;
        }
        // initialized is set before the work begins, so a second call returns at once; a thrown
        // exception resets it so that a later init can retry.
        if (initialized) {
            return;
        }

        initialized = true;
        // The application context is kept so that the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();

        try {
            PageConfigManager.getLicense(context.getApplicationContext());
            // The receiver is registered at runtime only when targetsOreo reports true, and a
            // registration failure does not stop init.
            if (CommonUtils.targetsOreo(context)) {
                try {
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
                    filter.addDataScheme("package");
                    this.context.registerReceiver(new PackageAddReceiver(), filter);
                } catch (Exception e) {
                    // the receiver is optional
                }
            }
            DownloadMonitor monitor = DownloadMonitor.getInstance(context);
            monitor.start();
            monitor.setPackageListener(packageListener);
            // init StatsReporter
            StatsReporter.init(context);
            if (!ImageLoader.getInstance().isInited()) {
                ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
            }
            AdStatsReporter.reportInit(context, source);
        } catch (Exception e) {
            initialized = false;
        }
    }

    /**
     * Built together with the instance, so it is ready by the time init hands it to
     * DownloadMonitor.
     */
    private final ResultCallback packageListener = new ResultCallback() {
        @Override
        public void onResult(String packageName, String adSource, String title) {
            boolean isInstalled = CommonUtils.isPackageInstalled(context, packageName);
            AdStatsReporter.reportInstallCheck(context, adSource, isInstalled, packageName, title);
            if (!TextUtils.isEmpty(packageName)) {
                // Only a package that is not yet installed is refreshed in the tracker; an empty
                // package name falls back to matching by title.
                if (!isInstalled) {
                    PackageInstallTracker.getInstance(context).refresh(packageName, false, true);
                }
            } else {
                PackageInstallTracker.getInstance(context).refreshByTitle(title);
            }
        }
    };
}
