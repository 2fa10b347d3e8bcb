/*
 * Groups listener interfaces; AdEventListener receives ad events plus open, close and click
 * callbacks.
 */
package com.duapps.ad;

public abstract class AdListeners {
    /**
     * Ad event listener
     */
    public interface AdEventListener {
        void onAdEvent(AdEvent ad);

        void onOpen();

        void onClose();

        void onClick();
    }

}
