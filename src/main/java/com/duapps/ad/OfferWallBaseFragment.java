/*
 * Base tab fragment for the offer wall. On attach it reads the offer wall id ("pid") and tab index
 * ("pos") from its arguments and keeps the host activity as a PositionProvider. On resume and
 * pause it calls setUserVisible only when the activity reports this tab as current, so subclasses
 * override that empty hook to start or pause work.
 */
package com.duapps.ad;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

public class OfferWallBaseFragment extends Fragment {
    /**
     * context
     */
    protected Context context;
    /**
     * offer wall id
     */
    protected int offerWallId;
    /**
     * the fragment position.
     */
    protected int position = -1;
    /**
     * call back from activity.
     */
    protected PositionProvider callback;
    /**
     * state care if activity visible.
     */
    boolean userVisible = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
        // Throws ClassCastException if the host activity does not implement PositionProvider.
        callback = (PositionProvider) activity;
        offerWallId = getArguments().getInt("pid");
        position = getArguments().getInt("pos");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (callback.getCurrentPosition() == position) {
            setUserVisible(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (callback.getCurrentPosition() == position) {
            setUserVisible(false);
        }
    }

    public void setUserVisible(boolean userVisible) {

    }

    public interface PositionProvider {
        /**
         * Get fragment current offer wall index.
         *
         * @return index
         */
        int getCurrentPosition();
    }
}
