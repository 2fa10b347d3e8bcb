/*
 * Declares what a native ad exposes: binding views for display and clicks, reading creative fields
 * such as title, images, rating and click URL, attaching listeners, and releasing it with destroy.
 */
package com.duapps.ad.nativead;

import android.view.View;

import com.duapps.ad.AdListeners;
import com.duapps.ad.AdListener2;

import java.util.List;

public interface NativeAd2 {
    void bindClickViews(View view, List<View> list);

    void bindView(View view);

    void destroy();

    Object getAdObject();

    String getClickUrl();

    int getAdType();

    String getDescription();

    Object getExtras();

    String getIconUrl();

    String getImageUrl();

    String getPlacementId();

    float getStarRating();

    String getTitle();

    void setAdListener(AdListener2 adListener);

    void setEventListener(AdListeners.AdEventListener adEventListener);

    String getSocialContext();
}
