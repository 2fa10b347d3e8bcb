/*
 * Holds one loaded ad, with slots for native and interstitial objects from two SDKs. show()
 * displays the interstitials at most once, subject to MainApplication's check, and reading
 * isExpired destroys the ads once they are too old.
 */
package garmerio.vpn.ad

import com.facebook.ads.InterstitialAd
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAd
import garmerio.vpn.activity.MainApplication

class AdEntry {
    var network: String? = null
    var adType = 0
    var unitId: String? = null
    var priority = 0
    /**
     * Set at construction and moved forward only by the two interstitial setters, so native ads
     * age from when the entry was created.
     */
    private var loadedAt: Long = System.currentTimeMillis()

    var nativeAd: NativeAd? = null

    var unifiedNativeAd: UnifiedNativeAd? = null

    var interstitialAd: InterstitialAd? = null
        set(interstitialAd) {
            field = interstitialAd
            loadedAt = System.currentTimeMillis()
        }

    var admobInterstitialAd: com.google.android.gms.ads.InterstitialAd? = null
        set(admobInterstitialAd) {
            field = admobInterstitialAd
            loadedAt = System.currentTimeMillis()
        }

    private var shown = false

    fun show(): Boolean {
        if (interstitialAd == null && admobInterstitialAd == null) {
            return false
        }

        if (shown) {
            return false
        }
        if (!MainApplication.getInstance().canShowInterstitial()) {
            // Reports the ad as handled without showing it or marking it shown, so a later call
            // can still display it once the application allows.
            return true
        }
        shown = true
        if (interstitialAd != null) {
            interstitialAd!!.show()
        }
        if (admobInterstitialAd != null) {
            admobInterstitialAd!!.show()
        }
        return true
    }

    // Returns true (and releases the ads) once the ads are older than 40 minutes
    val isExpired: Boolean
        get() {
            // Example: assigned at time t and read at t plus 41 minutes gives 2,460,000 ms, which
            // is above 2,400,000, so the ads are destroyed and true is returned.
            if (System.currentTimeMillis() - loadedAt > 2400000L) {
                releaseAds()
                return true
            }
            return false
        }

    fun releaseAds() {
        if (interstitialAd != null) {
            interstitialAd!!.destroy()
        }
        if (nativeAd != null) {
            nativeAd!!.destroy()
        }

        if (unifiedNativeAd != null) {
            unifiedNativeAd!!.destroy()
        }
    }

    override fun toString(): String {
        return (network + "_" + adType
                + "_" + unitId + "_" + interstitialAd + "_" + admobInterstitialAd)
    }
}
