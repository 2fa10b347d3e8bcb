package com.duapps.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import net.marsvpn.vpn.R;

/**
 * Pager adapter for the three offer wall tabs. Each fragment is tagged by its position so it can
 * be found again.
 */
public final class OfferWallPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private final androidx.fragment.app.FragmentManager fragmentManager;
    private int pid;
    private androidx.fragment.app.FragmentTransaction transaction = null;
    private Context context;

    private Fragment currentFragment = null;

    public OfferWallPagerAdapter(Context context, androidx.fragment.app.FragmentManager fragmentManager, int pid) {
        super(fragmentManager);
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.pid = pid;
    }

    // number of tabs
    @Override
    public int getCount() {
        // Must match the cases handled in getItem(int) and getPageTitle(int).
        return 3;
    }

    // creates the fragment shown for a tab
    @Override
    public Fragment getItem(int position) {
        OfferWallBaseFragment fragment;
        Bundle bundle = new Bundle();
        // Any position of 2 or above yields the apps tab, with "pos" set to 2.
        switch (position) {
            case 0:
                fragment = new OfferWallRecommendFragment();
                bundle.putInt("pos", 0);
                break;

            case 1:
                fragment = new OfferWallGamesFragment();
                bundle.putInt("pos", 1);
                break;

            default:
                fragment = new OfferWallAppsFragment();
                bundle.putInt("pos", 2);
                break;
        }
        // Every tab gets the same offer wall id.
        bundle.putInt("pid", pid);
        fragment.setArguments(bundle);
        return fragment;
    }

    // tab title
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getString(R.string.duapps_ad_offer_wall_tab_recommend);
            case 1:
                return context.getString(R.string.duapps_ad_offer_wall_tab_games);
            default:
                return context.getString(R.string.duapps_ad_offer_wall_tab_apps);
        }
    }

    // attaches the existing fragment for the tab or adds a new one
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // One transaction is shared by every call until finishUpdate sets it back to null.
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment;
        String tag = makeSwitcherTag(position);
        // A fragment already tagged for this position is reused instead of created anew.
        fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, makeSwitcherTag(position));
        }
        // Every fragment except the current one starts hidden, with its menu off. setPrimaryItem
        // turns them back on.
        if (fragment != currentFragment) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    // detaches the fragment of a tab
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    private static String makeSwitcherTag(int index) {
        // getExistingFragment depends on this exact tag format.
        return "android:switcher:dianxin:long" + index;
    }

    // marks the given fragment as the visible one
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The previous fragment is hidden before the new one is shown. A null object only hides
        // the previous one.
        if (fragment != currentFragment) {
            if (currentFragment != null) {
                currentFragment.setMenuVisibility(false);
                currentFragment.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            currentFragment = fragment;
        }
    }

    // commits the pending transaction
    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    // whether the view belongs to the fragment
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Get the exist fragment for position.
     *
     * @param position : the position.
     * @return the fragment
     */
    public OfferWallBaseFragment getExistingFragment(int position) {
        String tag = makeSwitcherTag(position);
        // Returns null if no fragment has been added for this position yet.
        return (OfferWallBaseFragment) fragmentManager.findFragmentByTag(tag);
    }
}
