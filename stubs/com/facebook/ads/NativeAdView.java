// Stand-in for Facebook Audience Network's NativeAdView: render builds a view of the given height
// showing a loaded native ad's title and body, registered so that a tap reports a click.
package com.facebook.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class NativeAdView extends LinearLayout {
    public enum Type {
        HEIGHT_300(300);

        private final int heightDp;

        Type(int heightDp) {
            this.heightDp = heightDp;
        }

        public int getHeight() {
            return heightDp;
        }
    }

    private NativeAdView(Context context) {
        super(context);
    }

    public static NativeAdView render(Context context, NativeAd nativeAd, Type type) {
        NativeAdView view = new NativeAdView(context);
        view.setOrientation(VERTICAL);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, type.getHeight(),
                context.getResources().getDisplayMetrics());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        TextView title = new TextView(context);
        title.setText(nativeAd.getAdTitle());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        view.addView(title);
        TextView body = new TextView(context);
        body.setText(nativeAd.getAdBody());
        view.addView(body);
        nativeAd.registerViewForInteraction(view);
        return view;
    }
}
