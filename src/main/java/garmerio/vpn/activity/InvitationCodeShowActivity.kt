/*
 * Shows the user's invitation code and lets them copy it to the clipboard or share it. onCreate
 * fills in the code from FirebaseTrafficManager and writes the scaled invite reward into two HTML
 * texts. This activity handles the close and copy clicks in onClick, while the share button has
 * its own listener. A native ad requested shortly after creation is held until onDestroy releases
 * it.
 */
package garmerio.vpn.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.ShareHelper
import garmerio.vpn.widget.CustomToast
import net.marsvpn.vpn.R

class InvitationCodeShowActivity : BaseActivity(), View.OnClickListener {
    /**
     * Set by onNativeAdLoaded only while the activity is alive; it stays null if no ad is
     * delivered.
     */
    private var nativeAd: AdEntry? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invitation_code)

        findViewById<View>(R.id.close_title).setOnClickListener(this)

        findViewById<View>(R.id.copy_btn).setOnClickListener(this)

        val code: TextView = findViewById<TextView>(R.id.invitation_code)
        // Read once at creation. Sharing later uses this displayed text, while copying reads the
        // code from the manager again.
        code.setText(FirebaseTrafficManager.getInstance().getInvitationCode())

        val invitationRewardLabel: TextView =
            findViewById<TextView>(R.id.invitation_friends_for_flow)
        // The configured invite reward is multiplied by 1024 as a Long, so 512 becomes 524288
        // before DeviceUtils formats it.
        invitationRewardLabel.setText(
            Html.fromHtml(
                resources.getString(
                    R.string.invitationf_friend_step_2,
                    DeviceUtils.formatFileSize(
                        FirebaseConfig.instance.friendsInviteTraffic() * 1024.toLong()
                    )
                )
            ),
            TextView.BufferType.SPANNABLE
        )

        // The native ad is requested 10 ms later. The delivered ad is kept so that onDestroy can
        // release it; one delivered after onDestroy is released at once.
        App.handler.postDelayed(
            object : Runnable {
                public override fun run() {
                    val manager: AdManager? = AdManager.obtain(this@InvitationCodeShowActivity)
                    manager?.displayNativeAd(
                        "show_invitation_code_ad_config",
                        findViewById(R.id.native_ad_container),
                        object : AdManager.NativeAdLoadListener {
                            public override fun onNativeAdLoaded(nativeAd: AdEntry) {
                                if (isDestroyed) {
                                    nativeAd.releaseAds()
                                    return
                                }
                                this@InvitationCodeShowActivity.nativeAd = nativeAd
                            }
                        }
                    )
                }
            },
            10L
        )

        val invitationFriendsBtn: Button = findViewById<Button>(R.id.invitation_friends)
        invitationFriendsBtn.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                // The share is logged before the share sheet is opened.
                AnalyticsTracker.logEvent(
                    "page_show_invitation_code",
                    "shareVPN"
                )
                ShareHelper.shareText(
                    this@InvitationCodeShowActivity,
                    code.getText().toString()
                )
            }
        })
        // The button label carries the same scaled reward as the label above.
        invitationFriendsBtn.setText(
            Html.fromHtml(
                resources.getString(
                    R.string.get_more_data_by_invitation_friends,
                    DeviceUtils.formatFileSize(
                        FirebaseConfig.instance.friendsInviteTraffic() * 1024.toLong()
                    )
                )
            ),
            TextView.BufferType.SPANNABLE
        )
    }

    /**
     * Only close_title and copy_btn are routed here; any other id falls through without effect.
     */
    public override fun onClick(view: View) {
        when (view.id) {
            R.id.close_title -> {
                finish()
            }

            R.id.copy_btn -> {
                AnalyticsTracker.logEvent("page_show_invitation_code", "copy")
                // The confirming toast is shown before the clipboard is written.
                CustomToast.factory.makeText(
                    this@InvitationCodeShowActivity,
                    R.string.copied_invitation_code,
                    Toast.LENGTH_SHORT
                ).show()
                copyToClipboard(FirebaseTrafficManager.getInstance().getInvitationCode()!!)
                return
            }
        }
    }

    private fun copyToClipboard(text: String?) {
        // Builds a plain-text clip and sets it as the primary clip, replacing whatever the
        // clipboard held.
        val clip: ClipData = ClipData.newPlainText("", text)
        val clipboard: ClipboardManager =
            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(clip)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        if (this.nativeAd != null) {
            this.nativeAd!!.releaseAds()
        }
    }
}
