package com.duapps.ad;

import android.content.Context;

/**
 * Switches of ad sources, kept with the rest of AdConfig's settings.
 */
public final class SdkConfig {
    private SdkConfig() {
    }

    public static boolean isCpmbEnabled(Context context) {
        return AdConfig.getBoolean(context, "cpmb_enabled", true);
    }
}
