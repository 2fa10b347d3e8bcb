// Stand-in for Google Mobile Ads' NativeContentAdView: the container a content ad is bound
// to; a tap on it reports a click on the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeContentAdView extends FrameLayout {
    public NativeContentAdView(Context context) {
        super(context);
    }

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(final NativeAd ad) {
        setOnClickListener(ad == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.recordClick();
            }
        });
    }
}
