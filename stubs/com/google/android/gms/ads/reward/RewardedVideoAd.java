// Stand-in for Google Mobile Ads' RewardedVideoAd (one per process, from
// MobileAds.getRewardedVideoAdInstance). loadAd answers on the main thread through the listener (or
// fails with the code set through MobileAds.setLoadError); show plays the loaded video at once,
// reporting it opened, started, rewarded, completed and closed.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;

public class RewardedVideoAd {
    private volatile RewardedVideoAdListener listener;
    private volatile boolean loaded;

    public RewardedVideoAd() {
    }

    public RewardedVideoAdListener getRewardedVideoAdListener() {
        return listener;
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        final Integer error = MobileAds.getLoadError();
        MobileAds.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (error != null) {
                    if (current != null) {
                        current.onRewardedVideoAdFailedToLoad(error);
                    }
                    return;
                }
                loaded = true;
                if (current != null) {
                    current.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MobileAds.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener current = listener;
                if (current == null) {
                    return;
                }
                current.onRewardedVideoAdOpened();
                current.onRewardedVideoStarted();
                current.onRewarded(new RewardItem() {
                });
                current.onRewardedVideoCompleted();
                current.onRewardedVideoAdClosed();
            }
        });
    }

    /** No video plays outside show, so there is nothing to pause. */
    public void pause(Context context) {
    }

    /** No video plays outside show, so there is nothing to resume. */
    public void resume(Context context) {
    }

    /** Drops the loaded video and the listener. */
    public void destroy(Context context) {
        loaded = false;
        listener = null;
    }
}
