// Stand-in for Google Mobile Ads' NativeAppInstallAdView: the container an app-install ad is bound
// to; a tap on it reports a click on the ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class NativeAppInstallAdView extends FrameLayout {
    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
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
