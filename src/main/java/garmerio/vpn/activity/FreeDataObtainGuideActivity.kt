/*
 * Shows a screen where the user earns free data through a rewarded video, a daily check-in, an
 * invitation screen and a lottery wheel, or leaves for the premium plan screen. onCreate wires
 * every button, builds the reward labels from FirebaseConfig values scaled by 1024, registers the
 * activity with FirebaseTrafficManager and starts loading the first rewarded video. The video runs
 * as a cycle: prepareRewardedAd disables the button and starts a load, onAdLoaded enables the
 * button, and onRewardCompleted marks the view as finished. onAdClosed then either credits traffic
 * and shows a reward dialog, or calls scheduleRetry, which posts RetryRunnable on App.handler to
 * load again 1.5 s later. onDestroy unregisters the activity, destroys the ad and removes any
 * pending retry.
 */
package garmerio.vpn.activity

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import garmerio.vpn.App
import garmerio.vpn.ad.AdEntry
import garmerio.vpn.ad.AdManager
import garmerio.vpn.firebase.CheckinCallback
import garmerio.vpn.firebase.FirebaseConfig
import garmerio.vpn.firebase.FirebaseTrafficManager
import garmerio.vpn.firebase.TrafficCallback
import garmerio.vpn.firebase.UserDataListener
import garmerio.vpn.reward.RewardedResultFragment
import garmerio.vpn.utils.AnalyticsTracker
import garmerio.vpn.utils.DeviceUtils
import garmerio.vpn.utils.RewardedVideoManager
import garmerio.vpn.widget.CustomToast
import garmerio.vpn.widget.LotteryDisk
import net.marsvpn.vpn.R

class FreeDataObtainGuideActivity : BaseFragmentActivity(), View.OnClickListener,
    UserDataListener, RewardedVideoManager.AdCallback {
    /**
     * Set from isCheckinDateToday in onCreate and raised by onDailyCheckinChanged; while true, the
     * check-in button opens the tips dialog instead of calling checkin.
     */
    private var dailyCheckedIn: Boolean = false
    private lateinit var dailyCheckinText: TextView
    /**
     * Cleared by prepareRewardedAd at the start of every load and set by onRewardCompleted;
     * onAdClosed reads it to choose between crediting traffic and just reloading.
     */
    private var videoAdCompleted: Boolean = false
    /**
     * Created once by prepareRewardedAd and reused for every later load; onPause, onResume and
     * onDestroy forward to it when it exists.
     */
    private var rewardedAdManager: RewardedVideoManager? = null
    private lateinit var rewardedButton: TextView
    /**
     * Holds the "+" plus formatted reward text so onAdLoaded can put it back after
     * prepareRewardedAd has replaced the label with the preparing string.
     */
    private lateinit var rewardedDetailsInfo: String
    /**
     * Released in onDestroy when not null; the check-in click sets it to null.
     */
    private var interstitialAd: AdEntry? = null
    private var checkinPending: Boolean = false
    /**
     * Created on the first scheduleRetry and reused, so onDestroy can cancel pending posts by
     * passing the same instance to removeCallbacks.
     */
    private var retryRunnable: RetryRunnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.free_data_obtain)
        // Pairs with removeCallback in onDestroy; while registered, the traffic manager can call
        // onDailyCheckinChanged and onLeftTrafficChanged on this activity.
        FirebaseTrafficManager.getInstance().addCallback(this)
        val adManager = AdManager.obtain(this)
        // AdManager.obtain may return null, and the safe call then skips the ad without failing
        // onCreate.
        adManager?.showAd("free_data_interstilad_config")
        rewardedButton = findViewById(R.id.watch_ad_btn)
        rewardedButton.setOnClickListener(this)
        // The config value is scaled by 1024 before formatting; a config value of 100 is passed to
        // formatFileSize as 102400.
        rewardedDetailsInfo = "+" + DeviceUtils.formatFileSize(
            FirebaseConfig.instance.rewardedVideoTraffic() * 1024L
        )
        // This label only lasts until prepareRewardedAd at the end of onCreate swaps in the
        // preparing text; onAdLoaded restores it.
        rewardedButton.setText(rewardedDetailsInfo)
        findViewById<View>(R.id.premium_btn).setOnClickListener(this)
        findViewById<View>(R.id.close_btn).setOnClickListener(this)
        val invitationFriendsBtn: TextView = findViewById(R.id.share_friends_btn)
        invitationFriendsBtn.setOnClickListener(this)
        invitationFriendsBtn.setText(
            (("+" + DeviceUtils.formatFileSize(FirebaseConfig.instance.friendsInviteTraffic() * 1024L)))
        )
        dailyCheckinText = findViewById(R.id.daily_checkin_btn)
        dailyCheckinText.setOnClickListener(this)
        // Read before updateDailyCheckinState runs below, so the button already has the grey
        // completed style if the user checked in earlier today.
        dailyCheckedIn = FirebaseTrafficManager.getInstance().isCheckinDateToday()
        val config = FirebaseConfig.instance
        // The low end is baseCheckinTraffic integer-divided by 1024 and printed as a bare number,
        // while the high end is base plus the day-7 increment multiplied by 1024 and formatted;
        // with base 2048 and increment 1024 the label is "+2~" followed by the formatted size of
        // 3145728.
        dailyCheckinText.setText(
            (("+" + config.baseCheckinTraffic() / 1024 + "~" +
                    DeviceUtils.formatFileSize((config.baseCheckinTraffic() + config.checkinIncrement7()).toLong() * 1024)))
        )
        // Must follow the setText above, because when already checked in it overwrites that range
        // label with the completed text.
        updateDailyCheckinState()
        val lotteryDisk = findViewById<LotteryDisk>(R.id.lotteryDisk)
        lotteryDisk.setLotteryClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                AnalyticsTracker.logEvent("lottery", "click")
                // The slot is chosen before the spin starts; the disk animates to that index and
                // hands the same index back to onResult.
                val index = this@FreeDataObtainGuideActivity.pickLotterySlot()
                lotteryDisk.spin(index)
            }
        })
        lotteryDisk.setAnimationEndListener(object : LotteryDisk.OnResultListener {
            override fun onResult(position: Int) {
                AnalyticsTracker.logEvent("lottery_result", position.toString())
                val transaction = supportFragmentManager.beginTransaction()
                // The result fragment gets the prize times 1024, while addOwnTraffic below
                // gets the raw prize value; a prize of 50 shows as 51200 and is stored as 50.
                val traffic = lotteryDisk.getPrizeValue(position) * 1024L
                // A prize of zero adds no traffic, but the result fragment is still shown, with a
                // value of 0.
                if (traffic > 0L) {
                    FirebaseTrafficManager.getInstance()
                        .addOwnTraffic(lotteryDisk.getPrizeValue(position))
                }
                // The fragment is added over R.id.root below; both listener methods remove it
                // first and then show an ad.
                val rewardedFragment = RewardedResultFragment.newInstance(traffic)
                rewardedFragment.setListener(object : RewardedResultFragment.RewardedResultListener {
                    override fun onOkClicked() {
                        val removeTransaction = supportFragmentManager.beginTransaction()
                        removeTransaction.remove(rewardedFragment)
                        removeTransaction.commit()
                        AnalyticsTracker.logEvent("lotteryt", "show_ad")
                        val resultAdManager = AdManager.obtain(this@FreeDataObtainGuideActivity)
                        // The same config key whose loaded-ad count pickLotterySlot checks.
                        resultAdManager?.showAd("change_vpn_mode_interstital_ad_config")
                    }

                    override fun onWatchAdClicked() {
                        AnalyticsTracker.logEvent(
                            "lotteryt",
                            "show_video_ad"
                        )
                        val removeTransaction = supportFragmentManager.beginTransaction()
                        removeTransaction.remove(rewardedFragment)
                        removeTransaction.commit()
                        // If no video has loaded yet, this only shows the not-prepared toast.
                        tryShowRewardedAd()
                    }
                })
                transaction.add(R.id.root, rewardedFragment)
                transaction.commit()
            }
        })
        val prefetchAdManager = AdManager.obtain(this)
        // pickLotterySlot reads this same config key, so every spin lands on slot 7 until an ad for
        // it has loaded. The lottery result also shows this ad.
        prefetchAdManager?.prefetchAds("change_vpn_mode_interstital_ad_config")
        // Starts the rewarded video cycle; the watch-ad button stays grey and unclickable until
        // onAdLoaded.
        prepareRewardedAd()
    }

    /**
     * Puts the watch-ad button into its disabled grey preparing state, clears videoAdCompleted so
     * an earlier completed view cannot be credited again, then asks the manager to load a video.
     * onCreate calls it, and so does RetryRunnable after each closed ad.
     */
    private fun prepareRewardedAd() {
        if (rewardedAdManager == null) {
            rewardedAdManager = RewardedVideoManager()
        }
        rewardedButton.setText(R.string.vpn_video_btn_prepare)
        videoAdCompleted = false
        rewardedButton.setClickable(false)
        rewardedButton.setTextColor(this.getResources().getColor(R.color.global_gray_1))
        rewardedButton.setBackgroundResource(R.drawable.gray_button_shape_bg)
        // The second argument is this activity as AdCallback, so onAdLoaded, onRewardCompleted and
        // onAdClosed for this load come back here.
        rewardedAdManager!!.initRewardedVideo(this, this)
    }

    /**
     * Only switches the button to the completed look; it has no branch that turns it back to the
     * active style.
     */
    private fun updateDailyCheckinState() {
        if (dailyCheckedIn) {
            dailyCheckinText.setText(R.string.daily_checkin_completed)
            dailyCheckinText.setTextColor(this.getResources().getColor(R.color.global_gray_1))
            dailyCheckinText.setBackgroundResource(R.drawable.gray_button_shape_bg)
        }
    }

    override fun onPause() {
        super.onPause()
        if (rewardedAdManager != null) {
            // Forwards the pause so the video SDK can stop its work while the screen is hidden;
            // onResume undoes it.
            rewardedAdManager!!.pauseAd()
        }
    }

    override fun onResume() {
        super.onResume()
        if (rewardedAdManager != null) {
            rewardedAdManager!!.resumeAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters before the ad is destroyed, so no traffic callbacks reach this activity
        // after it is gone.
        FirebaseTrafficManager.getInstance().removeCallback(this)
        if (rewardedAdManager != null) {
            rewardedAdManager!!.destroyAd()
        }
        if (retryRunnable != null) {
            // removeCallbacks drops every pending post of this runnable; otherwise it could call
            // prepareRewardedAd on the destroyed activity up to 1.5 s later.
            App.handler.removeCallbacks(retryRunnable)
        }
        if (interstitialAd != null) {
            interstitialAd!!.releaseAds()
        }
    }

    // Picks the lottery disk slot: 7 when no interstitial ad is loaded, otherwise a weighted random slot.
    fun pickLotterySlot(): Int {
        // Starting value; the branches below overwrite it.
        var slot = 4
        val adManager = AdManager.obtain(this)
        // A null manager makes this count null, which skips the slot-7 branch and falls through to
        // the random draw.
        val loadedAdCount: Int? = adManager?.getLoadedAdCount("change_vpn_mode_interstital_ad_config")
        if (loadedAdCount != null && loadedAdCount == 0) {
            slot = 7
        } else {
            // i is in 0..999, so each range below is a weight out of 1000: slot 4 gets 1, slot 1
            // gets 3, slot 2 gets 5, slot 3 gets 10, slot 0 gets 181, slot 5 gets 300 and slot 6
            // gets 500. For example, i = 350 gives slot 5. The random draw never picks slot 7.
            val i = (Math.random() * 1000).toInt()
            if (i == 0) {
                //0
                slot = 4
            } else if (1 <= i && 3 >= i) {
                //1,2,3
                slot = 1
            } else if (4 <= i && 8 >= i) {
                //4~8
                slot = 2
            } else if (9 <= i && 18 >= i) {
                //9~18
                slot = 3
            } else if (19 <= i && 199 >= i) {
                //19~199
                slot = 0
            } else if (200 <= i && 499 >= i) {
                //200~499
                slot = 5
            } else if (500 <= i && 999 >= i) {
                //500~999
                slot = 6
            } else {
                slot = 0
            }
        }

        return slot
    }

    /**
     * Reverses every change prepareRewardedAd made: label text, text colour, yellow background and
     * clickability.
     */
    override fun onAdLoaded() {
        rewardedButton.setText(rewardedDetailsInfo)
        rewardedButton.setTextColor(
            androidx.core.content.ContextCompat.getColor(
                this,
                R.color.alpha_black_color
            )
        )
        rewardedButton.setBackgroundResource(R.drawable.yellow_button_shape_bg_selector)
        rewardedButton.setClickable(true)
        AnalyticsTracker.logEvent(getPageName(), "rewarded_video", "onVideoAdLoaded")
    }

    override fun onRewardCompleted() {
        // Only sets the flag; traffic is credited later in onAdClosed, once the user has closed
        // the video.
        videoAdCompleted = true
        AnalyticsTracker.logEvent(getPageName(), "rewarded_video", "video_ad_compeleted")
    }

    /**
     * Each ad is destroyed on close and a fresh one is loaded. After a completed view that happens
     * once the reward dialog is closed; otherwise scheduleRetry loads it 1.5 s later.
     */
    override fun onAdClosed() {
        if (rewardedAdManager != null) {
            // The used ad is destroyed before the reward check; the next video comes from a new
            // prepareRewardedAd call.
            rewardedAdManager!!.destroyAd()
        }
        if (videoAdCompleted) {
            val rewardTraffic: Long = FirebaseConfig.instance.rewardedVideoTraffic()
            // The reward dialog waits for onTrafficAdded, so it appears only after the manager
            // reports the credit; rewardTraffic is the raw config value, while the dialog shows
            // that value scaled by 1024.
            FirebaseTrafficManager.getInstance().addTraffic(rewardTraffic, object : TrafficCallback {
                override fun onTrafficAdded(traffic: Long) {
                    showRewardedDialog()
                }
            })
            return
        }
        // No reward was earned, so no dialog is shown and the next video load is queued right
        // away.
        this.scheduleRetry()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.watch_ad_btn -> {
                this.tryShowRewardedAd()
            }
            R.id.close_btn -> {
                this.finish()
            }
            R.id.daily_checkin_btn -> {
                // Already checked in today: show the tips dialog and make no checkin call.
                if (dailyCheckedIn) {
                    showCheckinCompletedTips()
                    return
                }
                checkinPending = false
                interstitialAd = null
                AnalyticsTracker.logEvent(getPageName(), "daily_checkin")
                // The manager reports the streak day and reward through this callback; the reward
                // argument is not used here.
                FirebaseTrafficManager.getInstance().checkin(object : CheckinCallback {
                    override fun onCheckinResult(day: Int, reward: Long) {
                        AnalyticsTracker.logEvent(
                            getPageName(),
                            "daily_checkin", "ok"
                        )
                        // A day of 0 is handled like an earlier check-in. Any other value,
                        // including values above 7, opens the details dialog.
                        if (day == 0) {
                            showCheckinCompletedTips()
                        } else {
                            this@FreeDataObtainGuideActivity.showCheckinDetails(day)
                        }
                    }
                })
            }
            R.id.share_friends_btn -> {
                AnalyticsTracker.logEvent(
                    getPageName(),
                    "show_invitation_code"
                )
                startActivity(
                    Intent(
                        this@FreeDataObtainGuideActivity,
                        InvitationCodeShowActivity::class.java
                    )
                )
            }
            R.id.premium_btn -> {
                AnalyticsTracker.logEvent(getPageName(), "premium_btn")
                startActivity(Intent(this, SubscribePlanActivity::class.java))
                // Finishing right after starting the plan screen removes this screen from the back
                // stack, so leaving the plan screen does not return here.
                this@FreeDataObtainGuideActivity.finish()
            }
        }
    }

    /**
     * Shared by the watch-ad button and the lottery result's watch-ad option. It shows the video
     * only when the manager reports it loaded, and otherwise shows a toast, so the load state is
     * never changed here.
     */
    private fun tryShowRewardedAd() {
        if (rewardedAdManager != null && rewardedAdManager!!.isAdLoaded() == true) {
            AnalyticsTracker.logEvent("click_rewarded_ad", "rewarded_video", "show")
            rewardedAdManager!!.showAd()
            return
        }
        CustomToast.factory.makeText(this, R.string.rewarded_video_ad_not_prepared, Toast.LENGTH_SHORT).show()
    }

    /**
     * Left empty because leaving the app does not change the reward flow on this screen.
     */
    override fun onAdLeftApplication() {}

    override fun onDailyCheckinChanged(checkedIn: Boolean) {
        // Only a true value is applied, so a false callback never puts the check-in button back
        // into its active look.
        if (checkedIn) {
            dailyCheckedIn = checkedIn
            updateDailyCheckinState()
        }
    }

    /**
     * Left empty because this screen does not display the remaining traffic.
     */
    override fun onLeftTrafficChanged(leftTraffic: Long) {}

    private fun showCheckinCompletedTips() {
        // Creating a dialog on a finishing activity could fail, so the dialog is skipped in that
        // case.
        if (this.isFinishing()) {
            return
        }
        val dialog = MaterialDialog(this)
        dialog.title(R.string.tips)
        dialog.message(R.string.checkin_tips)
        dialog.positiveButton(R.string.ok)
        dialog.show()
    }

    /**
     * Builds the seven-day check-in dialog. Every label t1..t7 shows its own day's reward,
     * whatever the day. The day argument chooses how many stamps s_1..s_n become visible and which
     * rewards fill the today and tomorrow lines. For example, day 3 shows s_1 to s_3, with
     * day3Traffic for today and day4Traffic for tomorrow.
     */
    private fun showCheckinDetails(day: Int) {
        if (this.isFinishing()) {
            return
        }
        val dlg = MaterialDialog(this)
        dlg.customView(R.layout.daily_checkin_details, null, true, true)
        val view = dlg.getCustomView()
        // Both lookups are null-checked, so a layout without ic_close simply has no close handler;
        // the dialog can then only be closed with ok_btn.
        if (view != null) {
            val closeBtn = view.findViewById<View>(R.id.ic_close)
            if (closeBtn != null) {
                closeBtn.setOnClickListener(object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        dlg.dismiss()
                    }
                })
            }
        }
        val config = FirebaseConfig.instance
        // Each day's reward is base plus that day's increment, scaled by 1024. With base 100 and
        // increment 20, day2Traffic = 120 * 1024 = 122880. Day 1 uses the base alone.
        val day1Traffic = config.baseCheckinTraffic().toLong() * 1024
        val day2Traffic = (config.baseCheckinTraffic() + config.checkinIncrement2()).toLong() * 1024
        val day3Traffic = (config.baseCheckinTraffic() + config.checkinIncrement3()).toLong() * 1024
        val day4Traffic = (config.baseCheckinTraffic() + config.checkinIncrement4()).toLong() * 1024
        val day5Traffic = (config.baseCheckinTraffic() + config.checkinIncrement5()).toLong() * 1024
        val day6Traffic = (config.baseCheckinTraffic() + config.checkinIncrement6()).toLong() * 1024
        val day7Traffic = (config.baseCheckinTraffic() + config.checkinIncrement7()).toLong() * 1024
        val day1Text = view?.findViewById<TextView>(R.id.t1)
        day1Text?.setText(DeviceUtils.formatFileSize(day1Traffic))
        val day2Text = view?.findViewById<TextView>(R.id.t2)
        day2Text?.setText(DeviceUtils.formatFileSize(day2Traffic))
        val day3Text = view?.findViewById<TextView>(R.id.t3)
        day3Text?.setText(DeviceUtils.formatFileSize(day3Traffic))
        val day4Text = view?.findViewById<TextView>(R.id.t4)
        day4Text?.setText(DeviceUtils.formatFileSize(day4Traffic))
        val day5Text = view?.findViewById<TextView>(R.id.t5)
        day5Text?.setText(DeviceUtils.formatFileSize(day5Traffic))
        val day6Text = view?.findViewById<TextView>(R.id.t6)
        day6Text?.setText(DeviceUtils.formatFileSize(day6Traffic))
        val day7Text = view?.findViewById<TextView>(R.id.t7)
        day7Text?.setText(DeviceUtils.formatFileSize(day7Traffic))
        val todayRewardInfo = view?.findViewById<TextView>(R.id.today_reward)
        val tommorowRewardInfo =
            view?.findViewById<TextView>(R.id.tommow_reward)
        // Days 1 to 6 show stamps 1..day, today's reward for that day and tomorrow's reward for
        // the next day; day 7 and every value above it fill all seven stamps.
        when (day) {
            1 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day1Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day2Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            2 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day2Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day3Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            3 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day3Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day4Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }

            4 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_4)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day4Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day5Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            5 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_4)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_5)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day5Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day6Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            6 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_4)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_5)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_6)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day6Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day7Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            // From day 7 on, tomorrow's reward stays at day7Traffic because the schedule has no eighth
            // step.
            7 -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_4)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_5)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_6)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_7)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day7Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day7Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
            else -> {
                view?.findViewById<ImageView>(R.id.s_1)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_2)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_3)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_4)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_5)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_6)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.s_7)?.visibility = View.VISIBLE
                todayRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                        .getString(R.string.daily_checkin_result_msg_2,
                                DeviceUtils.formatFileSize(day7Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
                tommorowRewardInfo?.setText(
                    Html.fromHtml(
                        this.getResources()
                            .getString(R.string.tommow_reward_info,
                                DeviceUtils.formatFileSize(day7Traffic)),
                    ),
                    TextView.BufferType.SPANNABLE
                )
            }
        }
        // Not cancelable, so the dialog closes only through ic_close or ok_btn, and only ok_btn
        // goes on to show an interstitial ad.
        dlg.setCancelable(false)
        view?.findViewById<View>(R.id.ok_btn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dlg.dismiss()
                val adManager = AdManager.obtain(this@FreeDataObtainGuideActivity)
                // Runs after the dismiss, so the ad opens over this screen and not over the
                // dialog.
                adManager?.showAd("daily_checkin_ok_result_ad_config")
            }
        })
        // A RuntimeException thrown by show is printed and dropped; the activity keeps running
        // without the dialog.
        if (!this.isFinishing()) {
            try {
                dlg.show()
            } catch (exception: RuntimeException) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Confirms a completed video. It shows rewardedVideoTraffic scaled by 1024, the same amount as
     * the button label, and either button queues the next video load.
     */
    private fun showRewardedDialog() {
        if (this.isFinishing()) {
            return
        }
        val dlg = MaterialDialog(this)
        dlg.customView(R.layout.watch_ad_rewarded_dialog, null, true, true)
        val view = dlg.getCustomView()
        val todayRewardInfo = view?.findViewById<TextView>(R.id.today_reward)
        todayRewardInfo?.setText(
            Html.fromHtml(
                this.getResources()
                .getString(R.string.congulation_data_rewarded,
                        DeviceUtils.formatFileSize(FirebaseConfig.instance.rewardedVideoTraffic() * 1024L)),
            ),
            TextView.BufferType.SPANNABLE
        )
        view?.findViewById<View>(R.id.ic_close)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dlg.dismiss()
                // After a completed view, closing this dialog is what starts the next rewarded
                // load, because onAdClosed returned without calling scheduleRetry.
                this@FreeDataObtainGuideActivity.scheduleRetry()
            }
        })
        view?.findViewById<View>(R.id.ok_btn)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dlg.dismiss()
                this@FreeDataObtainGuideActivity.scheduleRetry()
            }
        })
        // Only the two buttons can close it, and either starts loading the next rewarded ad.
        dlg.setCancelable(false)
        // Checked again right before showing, alongside the check at the top of the method.
        if (!this.isFinishing()) {
            dlg.show()
        }
    }

    /**
     * Each call posts one more delayed run. Because the runnable instance is shared, a single
     * removeCallbacks in onDestroy clears every pending run.
     */
    private fun scheduleRetry() {
        if (retryRunnable == null) {
            retryRunnable = RetryRunnable(this)
        }
        App.handler.postDelayed(retryRunnable, 1500L)
    }

    /**
     * Holds a reference to the activity, which is why onDestroy removes it from the handler.
     */
    private class RetryRunnable(private val activity: FreeDataObtainGuideActivity) : Runnable {
        override fun run() {
            // Restarts the load cycle, putting the button back into its grey preparing state until
            // onAdLoaded.
            activity.prepareRewardedAd()
        }
    }

    companion object {
        /**
         * Used as the first argument of this screen's AnalyticsTracker events, such as the
         * daily_checkin and premium_btn clicks.
         */
        private val pageName: String = "free_data_page"

        fun getPageName(): String {
            return pageName
        }
    }
}
