package com.duapps.ad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.duapps.ad.nativead.NativeAd2;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows a native ad's cover image.
 */
public class DuAdMediaView extends FrameLayout {
    private final ImageView imageView;
    /**
     * Kept for ads that play video; a cover image has nothing to play.
     */
    private boolean autoPlay;

    public DuAdMediaView(Context context) {
        this(context, null);
    }

    public DuAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * The cover image URL is the ad's getTitle().
     */
    public void setNativeAd(NativeAd2 ad) {
        ImageLoader.getInstance().displayImage(ad.getTitle(), imageView);
    }
}
