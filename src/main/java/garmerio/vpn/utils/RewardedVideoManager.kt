/*
 * Wraps a Google Mobile Ads rewarded video and forwards its loaded, closed, completed and
 * left-application events to one AdCallback; it also acts as a Unity Ads listener.
 * initRewardedVideo must run first, since it stores the activity and callback, registers this
 * object as the listener and requests an ad. The lifecycle methods reuse the stored activity.
 * requestAd is reached only from initRewardedVideo, so getting another ad needs another init call.
 */
package garmerio.vpn.utils

import android.app.Activity
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import garmerio.vpn.firebase.FirebaseConfig

class RewardedVideoManager : RewardedVideoAdListener, IUnityAdsListener {
    private var rewardedVideoAd: RewardedVideoAd? = null
    private var callback: AdCallback? = null
    private var activity: Activity? = null

    interface AdCallback {
        fun onAdLoaded()
        fun onAdClosed()
        fun onRewardCompleted()
        fun onAdLeftApplication()
    }

    fun initRewardedVideo(activity: Activity, callback: AdCallback) {
        this.activity = activity
        this.callback = callback

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity).apply {
            rewardedVideoAdListener = this@RewardedVideoManager
        }

        requestAd()
    }

    /**
     * Null until initRewardedVideo has created the ad object.
     */
    fun isAdLoaded(): Boolean? = rewardedVideoAd?.isLoaded

    private fun requestAd() {
        val adId = FirebaseConfig.instance.rewardedVideoUnit()
        if (!TextUtils.isEmpty(adId)) {
            // With an empty unit id no load is requested, so onAdLoaded never fires.
            rewardedVideoAd!!.loadAd(adId, AdRequest.Builder().build())
        }
    }

    override fun onRewardedVideoAdLoaded() {
        callback?.onAdLoaded()
    }

    override fun onRewardedVideoStarted() {
    }

    /**
     * Callers learn of a finished view only through onRewardedVideoCompleted; the RewardItem is
     * ignored.
     */
    override fun onRewarded(rewardItem: RewardItem) {
    }

    override fun onRewardedVideoAdClosed() {
        callback?.onAdClosed()
    }

    override fun onRewardedVideoAdLeftApplication() {
        callback?.onAdLeftApplication()
    }

    override fun onRewardedVideoAdOpened() {
    }

    override fun onRewardedVideoCompleted() {
        callback?.onRewardCompleted()
    }

    /**
     * Load failures are not passed on to the callback.
     */
    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {

    }

    fun pauseAd() {
        rewardedVideoAd?.pause(activity)
    }

    fun resumeAd() {
        rewardedVideoAd?.resume(activity)
    }

    fun destroyAd() {
        rewardedVideoAd?.destroy(activity)
    }

    fun showAd() {
        rewardedVideoAd?.show()
    }


    /**
     * Shows the fixed placement with the stored activity whenever any placement becomes ready,
     * whatever placementId is.
     */
    override fun onUnityAdsReady(placementId: String?) {
        Log.e("unityAds", "onUnityAdsStart:" + placementId)
        UnityAds.show(activity, "datausage_fullscreen_unity01")
    }

    override fun onUnityAdsStart(placementId: String?) {
        Log.e("unityAds", "onUnityAdsStart:" + placementId)
    }

    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, message: String?) {

    }

    override fun onUnityAdsFinish(placementId: String?, result: UnityAds.FinishState?) {

    }


}
