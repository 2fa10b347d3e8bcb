/*
 * Shows a tab's first-page load state as a full-size centered text: hidden when done, a loading
 * message while loading, a retry message after a failure.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import net.marsvpn.vpn.R;

/**
 * Covers a tab while its first page loads. States: 0 done (hidden), 1 loading, 2 failed (a tap
 * retries).
 */
public class LoadingView extends TextView {
    public static final int STATE_DONE = 0;
    public static final int STATE_LOADING = 1;
    public static final int STATE_FAILED = 2;
    /**
     * -1 only until the constructor sets the loading state.
     */
    private int state = -1;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setLoadingState(STATE_LOADING);
    }

    public int getState() {
        return state;
    }

    /**
     * Any state other than 0 or 2, not just 1, shows the loading text.
     */
    public void setLoadingState(int state) {
        this.state = state;
        switch (state) {
            case STATE_DONE:
                // GONE also frees the space the view took in the layout.
                setVisibility(View.GONE);
                break;
            case STATE_FAILED:
                setVisibility(View.VISIBLE);
                setText(R.string.duapps_ad_offer_wall_retry);
                break;
            default:
                setVisibility(View.VISIBLE);
                setText(R.string.duapps_ad_offer_wall_loading);
                break;
        }
    }
}
