/*
 * Drives the main screen's navigation drawer and the About screen under Robolectric, and checks
 * what each one starts. Each test builds a fresh MainActivity through startMain, fires drawer
 * items by id, and reads back the intents the activity queued through its shadow. The About test
 * turns on the debug flag in PrefsStore and then feeds a status to the main screen's OpenVPN
 * callback to see the debug text. The @After hook turns the flag off again after each test.
 */
package garmerio.vpn.misc

import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.google.android.material.navigation.NavigationView
import garmerio.vpn.activity.AboutActivity
import garmerio.vpn.misc.MiscTestSupport.idle
import garmerio.vpn.misc.MiscTestSupport.opened
import garmerio.vpn.misc.MiscTestSupport.startMain
import garmerio.vpn.utils.PrefsStore
import net.marsvpn.vpn.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The drawer's contact and rate items, and the About screen (version, terms link, debug mode). */
@RunWith(RobolectricTestRunner::class)
class DrawerAboutTest {

    /**
     * JUnit runs this after every test, even one that fails, so debug mode turned on by the About
     * test does not carry into later tests that read PrefsStore.
     */
    @After
    fun restore() = PrefsStore.obtain(RuntimeEnvironment.getApplication()).disableDebug()

    @Test
    fun contactWritesAnEmailAndRateOpensTheStorePage() {
        val main = startMain()
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        // The second argument is the flags value; 0 runs the item's action as a tap would.
        menu.performIdentifierAction(R.id.nav_contactus, 0)
        // nextStartedActivity takes the oldest queued intent off the queue, so the mail chooser
        // must be read here, before the rate item queues its own intent.
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The mail intent is wrapped in a chooser, and the real intent sits in EXTRA_INTENT; the
        // !! fails the test if it is missing.
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals(Uri.parse("mailto:" + main.getString(R.string.contact_us_email)), mail.data)

        // The rate item shows a MaterialDialog first; idle() runs the pending main-thread work so
        // getLatestDialog can find that dialog.
        menu.performIdentifierAction(R.id.nav_ratting, 0)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + main.packageName, store.dataString)
    }

    @Test
    fun aboutShowsVersionOpensTermsAndTurnsOnDebugMode() {
        val main = startMain()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_app_about, 0)
        // opened asserts that the queued intent targets AboutActivity, then builds that activity
        // from the intent.
        val about = opened(main, AboutActivity::class.java)
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.version).text.toString())

        val privacy = about.findViewById<TextView>(R.id.privacy_item)
        val text = privacy.text as Spanned
        val links = text.getSpans(0, text.length, ClickableSpan::class.java)
        // Exactly one clickable span must exist, and it must cover just the link words rather than
        // the whole text.
        assertEquals(1, links.size)
        assertEquals("Terms & Privacy", text.substring(text.getSpanStart(links[0]), text.getSpanEnd(links[0])))
        // Calling onClick on the span with its TextView does what a tap on the link does, which
        // queues a view intent on the About activity.
        links[0].onClick(privacy)
        assertEquals("https://vpn-terms.example/terms/Terms_of_Service.html", shadowOf(about).nextStartedActivity.dataString)

        val logo = about.findViewById<View>(R.id.networkzoo)
        // Five taps leave debug mode off and the sixth turns it on, so the count that matters is
        // exactly six.
        repeat(5) { logo.performClick() }
        assertTrue(!PrefsStore.obtain(about).isDebug())
        logo.performClick()
        assertTrue(PrefsStore.obtain(about).isDebug())
        // In debug mode the main screen shows the raw OpenVPN status.
        main.openVpnServiceCallback.newStatus(null, "AUTH", "waiting for server", null)
        idle()
        // In debug mode the timer text is the state and the message joined by '|'. For example,
        // AUTH and "waiting for server" give "AUTH|waiting for server".
        assertEquals("AUTH|waiting for server", main.findViewById<TextView>(R.id.timer_tv).text.toString())
    }
}
