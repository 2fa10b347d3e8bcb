package garmerio.vpn.misc

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import garmerio.vpn.activity.MainActivity
import garmerio.vpn.ad.AdManager
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** Steps the tests of settings, drawer, reminders, receivers and ads share. */
object MiscTestSupport {
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun startMain(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return main
    }

    /** The screen [from] started last comes up with the intent it was given. */
    fun <T : Activity> opened(from: Activity, screen: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(screen, intent).setup().get()
        idle()
        return activity
    }

    /** Starts the ad manager and waits until it has stored the ad placements from FirebaseConfig. */
    fun adsReady() {
        val context = RuntimeEnvironment.getApplication()
        AdManager.obtain(context)
        val deadline = System.currentTimeMillis() + 5000
        while (PrefsStore.obtain(context).getString("country_list_banner_ad_config", "").isNullOrEmpty() &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
        }
    }

    /** The ad units of the interstitials shown so far (the last digits of each AdMob unit id). */
    fun interstitialsShown(): List<String> =
        ShadowLog.getLogsForTag("InterstitialAd").map { it.msg.substringAfterLast('/') }

    /** The headline of the native ad rendered into the container, which the stand-in sets to its unit. */
    fun nativeAdIn(root: View): String? {
        val container = root.findViewById<ViewGroup>(R.id.native_ad_container)
        if (container.visibility != View.VISIBLE || container.childCount == 0) return null
        return container.findViewById<TextView>(R.id.ad_headline)?.text?.toString()?.substringAfterLast('/')
    }
}
