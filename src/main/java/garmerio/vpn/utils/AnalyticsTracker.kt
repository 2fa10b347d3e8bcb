/*
 * Sends named events to Firebase Analytics with the event name and action as bundle parameters, a
 * null action becoming an empty string; the second overload also attaches an extras string. Each
 * call fetches the Firebase instance from the application context, then calls SystemInfo.isBlocked
 * and ignores any result.
 */
package garmerio.vpn.utils

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import garmerio.vpn.activity.MainApplication

object AnalyticsTracker {

    fun logEvent(event: String, action: String?) {
        val actionText = action ?: ""
        val analytics = FirebaseAnalytics.getInstance(MainApplication.getInstance().applicationContext!!)
        val params = Bundle()
        params.putString("Event", event)
        params.putString("action", actionText)
        analytics.logEvent(event, params)
        SystemInfo.isBlocked()
    }

    fun logEvent(event: String, action: String?, extras: String?) {
        val actionText = action ?: ""
        val analytics = FirebaseAnalytics.getInstance(MainApplication.getInstance().applicationContext!!)
        val params = Bundle()
        params.putString("Event", event)
        params.putString("action", actionText)
        params.putString("extras", extras)
        analytics.logEvent(event, params)
        SystemInfo.isBlocked()
    }
}
