/*
 * Reads the device's advertising ID by reflection through the Play services identifier client, so
 * this code has no compile-time dependency on that library. getAdvertisingId must be called off
 * the main thread. When the reflective path yields null or an empty string, it falls back to
 * AdvertisingInfoProvider, and the result may still be null.
 */
package com.duapps.ad;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.lang.reflect.Method;

/**
 * Helper to get the Google Advertising ID
 */
public final class AdvertisingIdHelper {
    /**
     * Get Advertising ID
     *
     * @param context the current context
     * @return the advertising ID
     */
    public static String getAdvertisingId(Context context) {
        String advertisingId = null;
        // Comparing loopers rejects the main thread before any lookup; a background thread without
        // a looper has a null myLooper and passes this check.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            String advertisingClazzName = "com.google.android.gms.ads.identifier.AdvertisingIdClient";
            Method getAdvertisingIdInfoMethod = CommonUtils.findMethodByClassName(
                    advertisingClazzName,
                    "getAdvertisingIdInfo",
                    new Class[]{Context.class});
            if (getAdvertisingIdInfoMethod != null) {
                Object adInfo = CommonUtils.invokeQuietly(null, getAdvertisingIdInfoMethod, new Object[]{context});
                if (adInfo != null) {
                    Method getAdvertisingIdMethod = CommonUtils.findMethod(adInfo.getClass(),
                            "getId", new Class[0]);
                    Method isAdTrackingLimitedMethod = CommonUtils.findMethod(adInfo.getClass(),
                            "isLimitAdTrackingEnabled", new Class[0]);
                    // Both accessors must resolve before getId is invoked; if either is missing,
                    // the ID stays null and control goes to the fallback.
                    if (getAdvertisingIdMethod != null && isAdTrackingLimitedMethod != null) {
                        advertisingId = (String) CommonUtils
                                .invokeQuietly(adInfo, getAdvertisingIdMethod, new Object[0]);
                    }
                }
            }
        } else {
            throw new IllegalStateException("Cannot get advertising info on main thread.");
        }
        // TextUtils.isEmpty covers a null result from invokeQuietly as well as an empty string.
        if (TextUtils.isEmpty(advertisingId)) {
            advertisingId = getAdvertisingIdFallback(context);
        }
        return advertisingId;
    }

    /**
     * try to get the adid info from the fallback provider
     */
    private static String getAdvertisingIdFallback(Context context) {
        // Any exception from the provider is printed and turned into null, so the fallback never
        // throws.
        try {
            AdvertisingInfoProvider.AdInfo info = AdvertisingInfoProvider.getAdInfo(context);
            if (info == null) {
                return null;
            }
            return info.id;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
