/*
 * Takes an invitation code typed into a PinView and submits it for a traffic reward. Typing
 * enables the commit button once every box is filled. A tap uppercases the code and passes it to
 * FirebaseTrafficManager.redeemInvitationCode with this activity as the ValueCallback. The result
 * comes back in onValue, which shows an error toast or a reward dialog. The activity registers
 * with the traffic manager in onCreate and unregisters in onDestroy. A submitting flag stops a
 * second request while one is pending, and a native ad loaded 10 ms after creation is released on
 * destroy.
 */
package garmerio.vpn.activity

import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.chaos.view.PinView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.firebase.UserDataListener
import garmerio.vpn.firebase.ValueCallback
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.ShareHelper
import garmerio.vpn.widget.CustomToast
import net.marsvpn.vpn.R

/**
 * Acts as the ValueCallback passed to redeemInvitationCode, and is also passed itself to
 * addCallback and removeCallback on the traffic manager.
 */
class InputInvitationCodeActivity : BaseActivity(), ValueCallback, UserDataListener {
    private var pinView: PinView? = null
    private var cardParent: View? = null
    /**
     * Native ad delivered by AdManager, kept so onDestroy can release it; it stays null if none
     * arrives.
     */
    private var nativeAd: AdEntry? = null
    /**
     * Set when a code is sent and cleared only by the error branches of onValue; while it is true,
     * further commit taps send nothing.
     */
    private var submitting: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.input_invitation_code)
        // This registration is paired with removeCallback in onDestroy.
        FirebaseTrafficManager.getInstance().addCallback(this)
        findViewById<View>(R.id.close_title).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                finish()
            }
        })

        //전면 광고 표시
        AdManager.obtain(this@InputInvitationCodeActivity)
            ?.showAd("input_invitation_interstial_ad_config")

        cardParent = findViewById(R.id.card_parent)
        pinView = findViewById<View>(R.id.pingview) as PinView
        hideSoftInput(pinView)

        //결과 처리 후 표시할 광고를 미리 불러옴
        AdManager.obtain(this@InputInvitationCodeActivity)
            ?.prefetchAds("input_invitation_code_result_ok_ad_config")

        //코드 입력 후 확인 버튼
        val commitView: Button = findViewById(R.id.commit)
        // The button starts disabled; the watcher below enables it only when the entry fills every
        // box.
        commitView.setEnabled(false)
        pinView!!.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    // With itemCount 6, five characters keep the button disabled and six enable
                    // it; deleting a character disables it again.
                    commitView.setEnabled(editable.toString().length >= pinView!!.itemCount)
                }
            })

        // The configured invite reward is multiplied by 1024 as a Long before formatting, so a
        // value of 512 becomes 524288 in the HTML text.
        val aboutView = findViewById<TextView>(R.id.about_invitation_friends_tv)
        aboutView.setText(
            Html.fromHtml(
                resources.getString(
                    R.string.invitation_friends_about_someting,
                    DeviceUtils.formatFileSize(FirebaseConfig.instance.friendsInviteTraffic() * 1024.toLong())
                )
            ),
            TextView.BufferType.SPANNABLE
        )

        //초대 코드를 친구들과 공유
        findViewById<View>(R.id.invitation_friends)
            .setOnClickListener(object : View.OnClickListener {
                public override fun onClick(view: View) {
                    // Shares this user's own invitation code from the manager, not the code typed
                    // into the field.
                    ShareHelper.shareText(
                        this@InputInvitationCodeActivity,
                        FirebaseTrafficManager.getInstance().getInvitationCode()!!
                    )
                }
            })

        commitView.setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                val inputCode: String?
                if (TextUtils.isEmpty(pinView!!.text.toString())) {
                    // An empty field shows a hint toast, and nothing is logged or sent.
                    CustomToast.factory.makeText(
                        this@InputInvitationCodeActivity,
                        R.string.input_invitation_code_hint,
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }

                // The code is uppercased, so input such as ab12cd is logged and redeemed as
                // AB12CD.
                inputCode = pinView!!.text.toString().uppercase()
                // The click is logged and the keyboard hidden before the submitting check, so taps
                // made while a request is pending are still logged.
                AnalyticsTracker.logEvent("page_input_invitation_code", "click_commit", inputCode)
                hideSoftInput(view)
                // Blocks a second redemption while one is pending.
                if (submitting) {
                    return
                }
                submitting = true
                // The result arrives through onValue on this activity.
                FirebaseTrafficManager.getInstance().redeemInvitationCode(
                    inputCode,
                    this@InputInvitationCodeActivity
                )
            }
        })

        //네이티브 광고 띄움
        App.handler.postDelayed(object : Runnable {
                // Runs 10 ms after onCreate posts it and loads the native ad into
                // native_ad_container.
                public override fun run() {
                    AdManager.obtain(this@InputInvitationCodeActivity)?.displayNativeAd(
                        "input_invitation_code_ad_config",
                        findViewById(R.id.native_ad_container),
                        object : AdManager.NativeAdLoadListener {
                            public override fun onNativeAdLoaded(nativeAd: AdEntry) {
                                // An ad that arrives after destruction is released here, because
                                // onDestroy has already run and will not see it.
                                if (isDestroyed) {
                                    nativeAd.releaseAds()
                                    return
                                }
                                this@InputInvitationCodeActivity.nativeAd = nativeAd
                            }
                        })
                }
            }, 10L)

        val decor: View = window.decorView
        decor.getViewTreeObserver()
            .addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                public override fun onPreDraw(): Boolean {
                    // The listener removes itself first, so the sizing runs only on the first
                    // pre-draw, when the PinView already has its laid-out width.
                    window.decorView.getViewTreeObserver().removeOnPreDrawListener(this)

                    // 칸 사이 간격을 뺀 너비를 칸 수로 나눠 각 칸의 너비를 정합니다.
                    val width: Int = pinView!!.getWidth()
                    val spacing: Int = pinView!!.itemSpacing
                    val defaultItemCount: Int = pinView!!.itemCount
                    val spacingCount: Int = defaultItemCount - 1
                    val value: Int = width - (spacing * spacingCount)
                    // This is integer division. For a width of 600, spacing of 20 and 6 items, the
                    // 5 gaps take 100, leaving 500, and each box gets 83.
                    val size: Int = value / defaultItemCount
                    pinView!!.setItemWidth(size)
                    // Returning true lets this frame draw.
                    return true
                }
            })
    }

    /**
     * Traffic and check-in changes are not shown on this screen, so both listener methods are
     * empty.
     */
    public override fun onLeftTrafficChanged(leftTraffic: Long) {
    }

    public override fun onDailyCheckinChanged(checkedIn: Boolean) {
    }

    /**
     * Error code 1 shows the illegal-code toast and 2 shows the already-entered toast, and both
     * then show the prefetched result ad. Code 0 opens the reward dialog with reward. Any other
     * value does nothing and leaves submitting set.
     */
    public override fun onValue(errCode: Int, reward: Long) {
        if (errCode == 1) {
            // The flag is cleared so the user can correct the code and submit again.
            this.submitting = false
            CustomToast.factory.makeText(
                this@InputInvitationCodeActivity,
                R.string.illegal_invitation_code,
                Toast.LENGTH_SHORT
            ).show()
            AdManager.obtain(this@InputInvitationCodeActivity)
                ?.showAd("input_invitation_code_result_ok_ad_config")
            return
        } else if (errCode == 2) {
            this.submitting = false
            CustomToast.factory.makeText(
                this@InputInvitationCodeActivity,
                R.string.err_aleady_input_invitation_code,
                Toast.LENGTH_SHORT
            ).show()
            AdManager.obtain(this@InputInvitationCodeActivity)
                ?.showAd("input_invitation_code_result_ok_ad_config")
            return
        } else if (errCode == 0) {
            // The result is skipped if the screen is closing. After success, submitting stays set,
            // so the commit button sends no further requests.
            if (this@InputInvitationCodeActivity.isFinishing) {
                return
            }
            AnalyticsTracker.logEvent(
                "page_input_invitation_code",
                "addNewFreeTraffic"
            )
            // The reward is passed on exactly as received from the traffic manager.
            showResultDialog(reward)
        }
    }

    private fun showResultDialog(reward: Long) {
        // Checked again so that no dialog is shown for a closing activity.
        if (this@InputInvitationCodeActivity.isFinishing) {
            return
        }

        val dialog: MaterialDialog = MaterialDialog(this@InputInvitationCodeActivity)
        dialog.customView(
            R.layout.invitation_friends_result_dialog, null, true,
            true
        )

        val resultView: View = dialog.getCustomView()!!
        resultView.findViewById<View>(R.id.ok_btn).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                // The OK button dismisses the dialog, logs the click and shows the prefetched
                // result ad; the close icon below only dismisses it.
                dialog.dismiss()
                AnalyticsTracker.logEvent(
                    "page_input_invitation_code",
                    "get_ok_btn"
                )
                AdManager.obtain(this@InputInvitationCodeActivity)
                    ?.showAd("input_invitation_code_result_ok_ad_config")
            }
        })

        resultView.findViewById<View>(R.id.ic_close).setOnClickListener(DialogDismissListener(dialog))

        // The reward text is set only if the layout holds a today_reward view. The reward is
        // formatted as given, without the factor of 1024 used for configured amounts.
        val todayRewardView: TextView? = resultView.findViewById<TextView>(R.id.today_reward)
        if (todayRewardView != null) {
            todayRewardView.setText(
                Html.fromHtml(
                    resources.getString(
                        R.string.congulation_data_rewarded,
                        DeviceUtils.formatFileSize(reward)
                    )
                ),
                TextView.BufferType.SPANNABLE
            )
        }
        dialog.show()
    }

    private fun hideSoftInput(view: View?) {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // The view must be non-null; its window token identifies which window's keyboard to hide.
        imm.hideSoftInputFromWindow(view!!.getWindowToken(), 0)
    }

    protected override fun onDestroy() {
        super.onDestroy()
        // Removes the callback added in onCreate before releasing any delivered native ad.
        FirebaseTrafficManager.getInstance().removeCallback(this)
        if (nativeAd != null) {
            nativeAd!!.releaseAds()
        }
    }
}
