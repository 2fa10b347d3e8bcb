package com.duapps.ad;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The offer wall: three tabs (recommended, games, apps) in a ViewPager. Start it with the int extra
 * "pid", the offer wall's id. A tab starts loading when it first becomes visible.
 */
public class OfferWallActivity extends FragmentActivity implements OfferWallBaseFragment.PositionProvider {
    public static final String EXTRA_PID = "pid";
    ViewPager viewPager;
    OfferWallPagerAdapter adapter;
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        viewPager = new ViewPager(this);
        viewPager.setId(View.generateViewId());
        ViewPager.LayoutParams tabParams = new ViewPager.LayoutParams();
        tabParams.gravity = Gravity.TOP;
        viewPager.addView(new PagerTabStrip(this), tabParams);
        adapter = new OfferWallPagerAdapter(this, getSupportFragmentManager(), getIntent().getIntExtra(EXTRA_PID, 0));
        // All three tabs keep their views, so a tab that has loaded keeps what it shows.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int previous = currentPosition;
                currentPosition = position;
                setTabVisible(previous, false);
                setTabVisible(position, true);
            }
        });
        setContentView(viewPager);
    }

    private void setTabVisible(int position, boolean visible) {
        OfferWallBaseFragment tab = adapter.getExistingFragment(position);
        if (tab != null && tab.getView() != null) {
            tab.setUserVisible(visible);
        }
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CommonUtils.cleanActivity(this);
    }
}
