/*
 * Forwards the referrer string carried in a received broadcast to AnalyticsTracker as a "referer"
 * event.
 */
package garmerio.vpn.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import garmerio.vpn.utils.AnalyticsTracker

/**
 * 用于收集GA 的渠道的Receiver
 * 统计到GA 中
 */
class GaRefererBroadcastReceiver:BroadcastReceiver(){

    private val extraName = "referrer"

    override fun onReceive(context: Context?, intent: Intent?) {

        val referrer = intent?.getStringExtra(extraName)
        // Broadcasts without the extra, or with a null intent, log nothing.
        if (referrer != null) {
            AnalyticsTracker.logEvent("referer",referrer)
        }
    }
}
