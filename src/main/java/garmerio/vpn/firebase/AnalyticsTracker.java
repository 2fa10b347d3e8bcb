/*
 * Keeps one process-wide tracker that sends Firebase Analytics events tagged with an action and
 * the current user id. setContext must be given a non-null Context before any event is sent, and
 * update sets the id attached to later events.
 */
package garmerio.vpn.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    /**
     * volatile makes the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile AnalyticsTracker instance = null;
    private Context context;
    private String userId;

    private AnalyticsTracker() {}

    public static AnalyticsTracker getInstance() {
        if (instance == null) {
            synchronized (AnalyticsTracker.class) {
                if (instance == null) {
                    instance = new AnalyticsTracker();
                }
            }
        }
        return instance;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
    }

    /**
     * The id of the user the following events are sent for.
     */
    public void update(String userId) {
        this.userId = userId;
    }

    public void logEvent(String eventName, String action) {
        // Events logged while no context is set are dropped without error.
        if (context != null) {
            Bundle params = new Bundle();
            params.putString("action", action);
            // Null until update is first called.
            params.putString("user_id", userId);
            FirebaseAnalytics.getInstance(context)
                .logEvent(eventName, params);
        }
    }

    public void logEventWithExtras(String eventName, String action, String extras) {
        if (context != null) {
            Bundle params = new Bundle();
            params.putString("action", action);
            params.putString("extras", extras);
            params.putString("user_id", userId);
            FirebaseAnalytics.getInstance(context)
                .logEvent(eventName, params);
        }
    }
}
