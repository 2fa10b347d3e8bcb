/*
 * Sends and filters local broadcasts for one full-screen ad at a time, told apart by a long id in
 * the intent. broadcastAction tags an intent with the id and sends it in-process. onReceive passes
 * only matching intents on to the subclass's onAction.
 */
package com.duapps.ad.mraid.interstitial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Local broadcasts of a full-screen ad, told apart by the ad's "broadcastIdentifier". A subclass
 * handles those of its own ad in onAction.
 */
public abstract class MraidBaseBroadcastReceiver extends BroadcastReceiver {
    public static final String EXTRA_BROADCAST_ID = "broadcastIdentifier";
    private final long broadcastId;

    protected MraidBaseBroadcastReceiver(long broadcastId) {
        this.broadcastId = broadcastId;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    public static void broadcastAction(Context context, long broadcastId, String action) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_BROADCAST_ID, broadcastId);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without the extra reads as -1 and is ignored, unless this receiver's own id is
        // -1.
        if (intent.getLongExtra(EXTRA_BROADCAST_ID, -1L) == broadcastId) {
            onAction(context, intent.getAction());
        }
    }

    protected abstract void onAction(Context context, String action);
}
