/*
 * Shows the about screen: the app version, a close button that finishes the activity, a privacy
 * line whose link is rebuilt without underline, and a hidden tap counter that turns on debug mode.
 * All setup runs in onCreate, and the tap counter is the only state kept between clicks.
 */
package garmerio.vpn.activity

import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.AppVersion
import garmerio.vpn.utils.PrefsStore
import garmerio.vpn.widget.CustomToast
import garmerio.vpn.widget.URLSpanNoUnderline
import net.marsvpn.vpn.R

public class AboutActivity : BaseActivity() {

    /**
     * Counts taps on the hidden view for this activity instance only; it starts again at 0
     * whenever the activity is created anew.
     */
    private var clickCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AnalyticsTracker.logEvent("page_about", "onCreate")
        setContentView(R.layout.about)
        val version = findViewById<TextView>(R.id.version)
        version.text = resources.getString(
                R.string.version_name, AppVersion.getVersionName()
        )
        version.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {

            }
        })
        findViewById<View>(R.id.close_btn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        val strPrivacy = getString(R.string.garmerio_privacy, "https://vpn-terms.example/terms/Terms_of_Service.html")
        val nolinkText = Html.fromHtml(strPrivacy)
        val s = SpannableString(nolinkText)
        // The formatted string must hold at least one link, because the first URL found here is
        // reused for the new span.
        val urls = s.getSpans(0, nolinkText.length, URLSpan::class.java)
        urls.forEach { s.removeSpan(it) }
        val span = URLSpanNoUnderline(urls[0].url)
        // The link covers only the last 15 characters, so a 60-character text is clickable from
        // index 45 up to 60.
        s.setSpan(span, s.length - 15, s.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        val privacyView = findViewById<TextView>(R.id.privacy_item)
        privacyView.text = s
        privacyView.movementMethod = LinkMovementMethod.getInstance()

        // Tapping this view six times turns on debug mode
        val clickView = findViewById<View>(R.id.networkzoo)
        clickView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                clickCount++
                if (clickCount == 6) {
                    PrefsStore.obtain(this@AboutActivity).enableDebug()
                    CustomToast.factory.makeText(this@AboutActivity, "open debug mode", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

}
