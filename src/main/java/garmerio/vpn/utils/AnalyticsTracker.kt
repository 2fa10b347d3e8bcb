package garmerio.vpn.utils

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import garmerio.vpn.activity.MainApplication

object AnalyticsTracker {

    fun logEvent(event: String, action: String?) {
        // A null action is sent as an empty string rather than left out.
        val mAction = action ?: ""
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance().applicationContext!!)
        val params = Bundle()
        params.putString("Event", event)
        params.putString("action", mAction)
        mFirebaseAnalytics.logEvent(event, params)
        SystemInfo.isBlocked()
    }

    fun logEvent(event: String, action: String?, extras: String?) {
        val mAction = action ?: ""
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance().applicationContext!!)
        val params = Bundle()
        params.putString("Event", event)
        params.putString("action", mAction)
        // Unlike action, a null extras goes into the bundle as null.
        params.putString("extras", extras)
        mFirebaseAnalytics.logEvent(event, params)
        SystemInfo.isBlocked()
    }
}
