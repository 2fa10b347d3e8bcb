/*
 * Checks the invitation flow against the in-process database, where a code's key holds its owner's
 * traffic key and that traffic key holds a count in KB. Each test starts from freshUser, opens
 * screens with the shared helpers and drives them by clicks. It then reads database values, toasts
 * and dialog texts to see what the screens wrote. The first two tests cover this device's code on
 * the show screen, and the third redeems codes and follows both balances through one credit.
 */
package garmerio.vpn.activity

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.chaos.view.PinView
import garmerio.vpn.activity.TrafficTestSupport.assertToast
import garmerio.vpn.activity.TrafficTestSupport.freshUser
import garmerio.vpn.activity.TrafficTestSupport.idle
import garmerio.vpn.activity.TrafficTestSupport.open
import garmerio.vpn.activity.TrafficTestSupport.read
import garmerio.vpn.activity.TrafficTestSupport.texts
import garmerio.vpn.activity.TrafficTestSupport.trafficKey
import garmerio.vpn.activity.TrafficTestSupport.write
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Invitation codes: this device's own code, and redeeming a friend's. */
@RunWith(RobolectricTestRunner::class)
class InvitationTest {
    @Before
    fun setUp() = freshUser()

    @Test
    fun ownCodeIsReservedShownCopiedAndShared() {
        // Opening the main screen is what reserves the code, so the stored code and its database
        // entries are checked only after this.
        open(MainActivity::class.java)
        val code = PrefsStore.obtain(org.robolectric.RuntimeEnvironment.getApplication()).getInvitationCode()
        assertEquals(6, code.length)
        // Two links are checked. The device's invitation key holds the code, and the code's own
        // key holds this device's traffic key, which is how a redeemer finds whose balance to
        // credit.
        assertEquals(code, read(FirebaseTrafficManager.getInstance().getInvitationKey()))
        assertEquals(trafficKey(), read(code))

        val show = open(InvitationCodeShowActivity::class.java)
        assertEquals(code, show.findViewById<TextView>(R.id.invitation_code).text.toString())
        show.findViewById<View>(R.id.copy_btn).performClick()
        assertToast(R.string.copied_invitation_code)
        val clipboard = show.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text)
        show.findViewById<View>(R.id.invitation_friends).performClick()
        // The share button starts a chooser, and the shared text travels inside it as the
        // EXTRA_INTENT extra.
        val chooser = shadowOf(show).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    @Test
    fun codeKeptInTheDatabaseIsShown() {
        // A code already stored under the invitation key is used instead of a new one, because it
        // is written before the main screen runs.
        write(FirebaseTrafficManager.getInstance().getInvitationKey(), "QW12ER")
        open(MainActivity::class.java)
        val show = open(InvitationCodeShowActivity::class.java)
        assertEquals("QW12ER", show.findViewById<TextView>(R.id.invitation_code).text.toString())
    }

    @Test
    fun friendsCodeCreditsBothOnceAndOtherCodesAreRefused() {
        // Sets up a friend the way the app does: the code's key names the friend's traffic key,
        // which holds 1000 KB.
        write("FRND42", "friend_trafic")
        write("friend_trafic", "1000")
        var input = open(InputInvitationCodeActivity::class.java)
        // Types into the PIN field, commits, and runs the looper so the database answer and the
        // toast arrive before the asserts.
        fun redeem(code: String) {
            input.findViewById<PinView>(R.id.pingview).setText(code)
            input.findViewById<View>(R.id.commit).performClick()
            idle()
        }

        redeem("ZZZZZZ")
        assertToast(R.string.illegal_invitation_code)
        // This device's own code is refused like an unknown one, and the balance stays at the
        // initial 512000 KB.
        redeem(FirebaseTrafficManager.getInstance().getInvitationCode()!!)
        assertToast(R.string.illegal_invitation_code)
        assertEquals("512000", read(trafficKey()))

        // Lower case still matches FRND42. The 102400 KB credit goes both ways: this device gets
        // 512000 + 102400 = 614400 and the friend gets 1000 + 102400 = 103400. The dialog shows
        // the credit converted to bytes.
        redeem("frnd42")
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains(DeviceUtils.formatFileSize(102400L * 1024)))
        assertEquals("614400", read(trafficKey()))
        assertEquals("103400", read("friend_trafic"))
        assertEquals(614400L, FirebaseTrafficManager.getInstance().getRemainingTraffic())

        // A new input screen stands for a later visit: a second redemption is refused and adds no
        // traffic.
        input = open(InputInvitationCodeActivity::class.java)
        redeem("FRND42")
        assertToast(R.string.err_aleady_input_invitation_code)
        assertEquals("614400", read(trafficKey()))
    }
}
