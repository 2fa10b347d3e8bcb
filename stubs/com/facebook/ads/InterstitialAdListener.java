// Stand-in for Facebook Audience Network's InterstitialAdListener: adds the displayed and dismissed
// callbacks of a shown interstitial.
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
