package com.duapps.ad;

/**
 * An event of an ad, handed to AdListeners.AdEventListener.onAdEvent.
 */
public class AdEvent {
}
