/*
 * Reports each finished system download to one listener. start registers a receiver once on the
 * application context. For each completion the receiver looks the download up by id, takes its
 * title and, from the local file, the package name, then calls the listener with the source
 * "download". Broadcasts that arrive while no listener is set are dropped.
 */
package com.duapps.ad;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Watches finished downloads: for each, reads the package inside the file (empty when it cannot)
 * and the download's title, and tells the listener with the source "download".
 */
public class DownloadMonitor {
    private static final String TAG = "dm";
    private static DownloadMonitor instance;
    private final Context context;
    private ResultCallback listener;
    private boolean started;

    private DownloadMonitor(Context context) {
        this.context = context;
    }

    public static synchronized DownloadMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadMonitor(context.getApplicationContext());
        }
        return instance;
    }

    public void setPackageListener(ResultCallback listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        // Later calls do nothing, so the receiver is registered at most once.
        if (started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The exported flag exists from API 33; older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // With no id, no download service or no listener, nothing is reported.
            if (id < 0 || manager == null || listener == null) {
                return;
            }
            String title = null;
            // Stays empty when the file cannot be read as a package; the title may stay null.
            String packageName = "";
            Cursor cursor = null;
            try {
                cursor = manager.query(new DownloadManager.Query().setFilterById(id));
                if (cursor != null && cursor.moveToFirst()) {
                    title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    if (local != null) {
                        PackageInfo info = context.getPackageManager()
                                .getPackageArchiveInfo(Uri.parse(local).getPath(), 0);
                        if (info != null) {
                            packageName = info.packageName;
                        }
                    }
                }
            } catch (Exception e) {
                // A failed lookup is only logged; the listener below is still called with what was
                // read.
                AdLog.error(TAG, "download " + id + " unreadable", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            listener.onResult(packageName, "download", title);
        }
    };
}
