package garmerio.vpn.activity

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.MobileAds
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import garmerio.vpn.App
import garmerio.vpn.ad.AdManager2
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.PrefsStore
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Shared steps of the quota, free-traffic, invitation and subscription tests. The app's
 * singletons and the in-process database outlive a test, so each test starts as a new device:
 * a user id of its own (so database keys of its own) and no stored code, check-in or premium.
 */
object TrafficTestSupport {
    private var users = 0

    fun freshUser() {
        val prefs = PrefsStore.obtain(App.context)
        prefs.setUserId("test-user-${++users}-${System.nanoTime()}")
        prefs.setInvitationCode("")
        prefs.setDailyCheckinDate("")
        prefs.unsubscribeVpn()
        MobileAds.setLoadError(null)
        MobileAds.getRewardedVideoAdInstance(App.context).destroy(App.context)
        AdManager2.getInstance()?.release()
        FirebaseTrafficManager.getInstance().reset()
    }

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T : Activity> open(screen: Class<T>): T {
        val activity = Robolectric.buildActivity(screen).setup().get()
        idle()
        return activity
    }

    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        val x = view.width / 2f
        val y = view.height / 2f
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    fun trafficKey() = FirebaseTrafficManager.getInstance().getTrafficKey()

    /** The value stored under a database key, read as the app reads it. */
    fun read(key: String): String? {
        var value: String? = null
        val ref = FirebaseDatabase.getInstance().getReference(key)
        ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                ref.removeEventListener(this)
                value = snapshot.getValue(String::class.java)
            }

            override fun onCancelled(error: DatabaseError) = Unit
        })
        idle()
        return value
    }

    fun write(key: String, value: String) = FirebaseDatabase.getInstance().getReference(key).setValue(value)

    fun assertToast(resId: Int) = assertEquals(App.context.getString(resId), ShadowToast.getTextOfLatestToast())

    /** Every text shown in a dialog or view, joined. */
    fun texts(dialog: Dialog): String = texts(dialog.window!!.decorView)

    private fun texts(view: View): String = when (view) {
        is TextView -> view.text.toString() + "\n"
        is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }
}
