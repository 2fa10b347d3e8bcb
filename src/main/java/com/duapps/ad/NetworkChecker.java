package com.duapps.ad;

import android.Manifest;
import android.content.Context;

/**
 * Tells whether the network state may be read: without the permission the connectivity service
 * throws.
 */
public final class NetworkChecker {
    private NetworkChecker() {
    }

    public static boolean check(Context context) {
        return IntentUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }
}
