package com.duapps.ad;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Drops ads that cannot be shown: missing, no longer valid, or a second ad for the same app.
 */
public final class AdFilter {
    private AdFilter() {
    }

    public static List<AdInfo> filter(Context context, List<AdInfo> ads) {
        List<AdInfo> result = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (AdInfo ad : ads) {
            if (ad == null || !ad.isValid()) {
                continue;
            }
            if (!TextUtils.isEmpty(ad.packageName) && !packages.add(ad.packageName)) {
                continue;
            }
            result.add(ad);
        }
        return result;
    }
}
