package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.nativead.NativeAd2;

/**
 * Base ad which wraps a concrete ad
 */
public class BaseAd<T> {
    /**
     * These flags are volatile, so writes made on one thread are seen by readers on others without
     * locking.
     */
    public volatile boolean ready, loading, expired, requested;

    public long windowStart;
    public long waitTime;

    protected Context context;
    protected int adSlot;
    protected AdCallback listener;
    boolean notifyListener;
    public String placementId;

    protected AdListener2 innerListener = new AdListener2() {
        @Override
        public void onAdError(AdError2 adError) {
            // Forwarded only after setNotifyEnabled(true). notifyListener starts false, so results
            // are held back until then. onOpened ignores this flag.
            if (listener != null && notifyListener) {
                listener.onAdError(BaseAd.this, adError);
            }
        }

        @Override
        public void onAdLoaded(NativeAd2 nativeAd2) {

        }

        @Override
        public void onOpened() {
            if (listener != null) {
                listener.onOpened();
            }
        }

        @Override
        public void onImpression() {
        }
    };

    public int channelIndex;

    /**
     * Constructor for an ad slot
     *
     * @param context
     * @param slot
     * @param wait
     */
    public BaseAd(Context context, int slot, long wait) {
        this(context, slot, wait, "");
    }

    /**
     * Constructor for an ad slot
     *
     * @param context
     * @param slot
     * @param wait
     * @param pid
     */
    public BaseAd(Context context, int slot, long wait, String pid) {
        this.waitTime = wait;
        this.context = context;
        this.adSlot = slot;
        this.placementId = pid;

        CommonUtils.requireValidSid(slot);
    }

    /**
     * Block the notification to the outer listener
     *
     * @param enable if enable is false, callback would not be notified
     */
    public void setNotifyEnabled(boolean enable) {
        this.notifyListener = enable;
    }

    /**
     * Sets the listener callback
     *
     * @param callback
     */
    public final void setListener(AdCallback callback) {
        this.listener = callback;
    }

    /**
     * Base defaults are capacity 0, weight 0 and no ad. Subclasses override these.
     */
    public int getCapacity() {
        return 0;
    }

    public int getWeight() {
        return 0;
    }

    public T getAd() {
        return null;
    }

}
