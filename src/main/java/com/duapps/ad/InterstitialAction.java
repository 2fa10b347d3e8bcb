/*
 * Names the three interstitial events as action strings; formatAction adds a colon and a number,
 * so CLICKED with 7 gives com.duapps.ad.interstitial.clicked:7.
 */
package com.duapps.ad;

public enum InterstitialAction {
    INTERSTITIAL_AD_CLICKED("com.duapps.ad.interstitial.clicked"),
    INTERSTITIAL_AD_PRESENT("com.duapps.ad.interstitial.present"),
    INTERSTITIAL_AD_DISMISSED("com.duapps.ad.interstitial.dismissed");

    private String actionName;

    InterstitialAction(String actionName) {
        this.actionName = actionName;
    }

    public final String formatAction(int i) {
        return actionName + ":" + i;
    }
}
