package com.duapps.ad;

/**
 * Shared placeholder with no context, slot 1 and zero wait. It ignores the notify setting and never
 * yields an ad.
 */
public final class EmptyAd extends BaseAd {
    public final static EmptyAd INSTANCE = new EmptyAd();

    public EmptyAd() {
        super(null, 1, 0L);
    }

    @Override
    public final void setNotifyEnabled(boolean enable) {
    }

    @Override
    public final int getWeight() {
        return 0;
    }

    @Override
    public final Object getAd() {
        return null;
    }
}
