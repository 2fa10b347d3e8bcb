/*
 * Main-thread callbacks that AdListManager posts when a list response yields ads or fails.
 */
package com.duapps.ad;

public interface AdsListener {
    void onAdsError();

    void onAdsArrival();
}
