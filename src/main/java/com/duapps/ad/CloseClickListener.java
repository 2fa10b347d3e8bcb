/*
 * Handles a click on the close button by calling onFinish on the owning VideoInterstitial's
 * container callback.
 */
package com.duapps.ad;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    final VideoInterstitial outer;

    CloseClickListener(VideoInterstitial videoInterstitial) {
        this.outer = videoInterstitial;
    }

    @Override
    public final void onClick(View view) {
        outer.callback.onFinish();
    }


}
