// Stand-in for Facebook Audience Network's banner AdView. loadAd answers on the main thread through
// the listener (or fails with the error set through AudienceNetworkAds.setLoadError); a loaded
// banner shows its placement id in a strip of the size's height.
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener adListener;
    private volatile boolean destroyed;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    @Override
    public void loadAd() {
        final AdError error = AudienceNetworkAds.getLoadError();
        AudienceNetworkAds.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A load with no listener set does nothing here, so the banner stays empty; the
                // real banner loads and shows its ad whether or not a listener is set.
                if (destroyed || adListener == null) {
                    return;
                }
                if (error != null) {
                    adListener.onError(AdView.this, error);
                    return;
                }
                removeAllViews();
                TextView label = new TextView(getContext());
                label.setText(placementId);
                label.setGravity(Gravity.CENTER);
                int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adSize.getHeight(),
                        getResources().getDisplayMetrics());
                // The strip only displays the placement id, and onLoggingImpression is never
                // called; real banners report impressions when shown.
                addView(label, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                adListener.onAdLoaded(AdView.this);
            }
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        removeAllViews();
    }
}
