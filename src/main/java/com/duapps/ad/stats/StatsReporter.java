/*
 * Keeps stats events in a memory queue and POSTs them as one JSON array to the configured server.
 * report adds an event and calls flush. flush copies the queue and sends the copy on TaskExecutor,
 * with at most one send at a time. After a 200 reply the sent events leave the queue, and flush
 * runs again if more arrived. After a failure they stay, until the next report or init.
 */
package com.duapps.ad.stats;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.duapps.ad.AdConfig;
import com.duapps.ad.AdLog;
import com.duapps.ad.Protocol;
import com.duapps.ad.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends stats events to the ad server ("/stats", a JSON array of {category, data}). Events wait in
 * memory until a send succeeds; at most MAX_PENDING are kept.
 */
public class StatsReporter {
    private static final String TAG = "stats";
    /**
     * When full, the oldest event is dropped to make room.
     */
    private static final int MAX_PENDING = 100;
    private static StatsReporter instance;
    private final Context context;
    private final List<JSONObject> pending = new ArrayList<>();
    /**
     * Guarded by the pending lock; true while a batch is in flight, so a second flush returns.
     */
    private boolean sending;

    private StatsReporter(Context context) {
        this.context = context;
    }

    public static synchronized StatsReporter getInstance(Context context) {
        if (instance == null) {
            instance = new StatsReporter(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Sets up the reporter and sends what waits.
     */
    public static void init(Context context) {
        // Sends whatever is queued; after a failed send, only this or a new report retries.
        getInstance(context).flush();
    }

    /**
     * Queues an event when level is within AdConfig's report level, and sends the queue.
     */
    public void report(String category, String json, int level) {
        // Higher levels are less important: with report level 2, an event of level 3 is dropped
        // and 2 is kept.
        if (level > AdConfig.getReportLevel(context)) {
            return;
        }
        try {
            // json must parse as a JSON object; otherwise the event is logged, dropped, and no
            // flush happens.
            JSONObject event = new JSONObject().put("category", category).put("data", new JSONObject(json));
            synchronized (pending) {
                // With 100 queued, the event at index 0, the oldest, is removed before the new one
                // is added.
                if (pending.size() >= MAX_PENDING) {
                    pending.remove(0);
                }
                pending.add(event);
            }
        } catch (Exception e) {
            AdLog.error(TAG, "bad stats event", e);
            return;
        }
        flush();
    }

    void flush() {
        final String address = AdConfig.getServerAddress(context);
        // With no server address, events stay queued and nothing is sent.
        if (TextUtils.isEmpty(address)) {
            return;
        }
        final List<JSONObject> batch;
        synchronized (pending) {
            if (sending || pending.isEmpty()) {
                return;
            }
            sending = true;
            // A snapshot, so events reported during the send are added to pending, not to this
            // batch.
            batch = new ArrayList<>(pending);
        }
        // Network work runs off the calling thread.
        TaskExecutor.post(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                HttpURLConnection connection = null;
                try {
                    // The address is used as the authority, so "host:port" works; the path is
                    // always "/stats".
                    String url = new Uri.Builder().scheme(Protocol.getScheme()).encodedAuthority(address)
                            .path("/stats").build().toString();
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream out = connection.getOutputStream();
                    out.write(new JSONArray(batch).toString().getBytes("UTF-8"));
                    out.close();
                    // Only a 200 reply counts as sent; any other code keeps the batch queued.
                    sent = connection.getResponseCode() == 200;
                } catch (Exception e) {
                    AdLog.error(TAG, "stats not sent", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                boolean more;
                synchronized (pending) {
                    if (sent) {
                        // Removes only the sent events; those reported during the send stay
                        // queued.
                        pending.removeAll(batch);
                    }
                    // Cleared before the next flush, or that flush would return at once.
                    sending = false;
                    // No retry after a failure, which avoids looping against a server that is
                    // down.
                    more = sent && !pending.isEmpty();
                }
                if (more) {
                    // Sends the events that arrived while this batch was in flight.
                    flush();
                }
            }
        });
    }
}
