/*
 * A text-only list footer. Its option picks its text: loading more, no more, or empty.
 */
package com.duapps.ad.offerwall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import net.marsvpn.vpn.R;

/**
 * The footer of an offer-wall list. Options: 0 idle, 2 loading the next page, 3 no more pages (or
 * the last one failed).
 */
public class PullUpForMore extends TextView {
    public static final int OPTION_IDLE = 0;
    public static final int OPTION_LOADING = 2;
    public static final int OPTION_END = 3;
    /**
     * Starts idle with no text set.
     */
    private int option = OPTION_IDLE;

    public PullUpForMore(Context context) {
        this(context, null);
    }

    public PullUpForMore(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFooterViewOptions() {
        return option;
    }

    /**
     * Any option other than 2 or 3, including 0 or 1, clears the text; the view itself stays
     * visible.
     */
    public void setFooterViewOptions(int option) {
        this.option = option;
        if (option == OPTION_LOADING) {
            setText(R.string.duapps_ad_offer_wall_load_more);
        } else if (option == OPTION_END) {
            setText(R.string.duapps_ad_offer_wall_no_more);
        } else {
            setText("");
        }
    }
}
