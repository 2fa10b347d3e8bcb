/*
 * Holds a banner view from either AdMob or Facebook Audience Network.
 */
package garmerio.vpn.ad

import com.facebook.ads.AdView

class BannerAdHolder {
    var admobAdView: com.google.android.gms.ads.AdView? = null
    var facebookAdView: AdView? = null
}
