package com.duapps.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import com.duapps.ad.mraid.banner.utils.MraidCloseableLayout;
import com.duapps.ad.mraid.interstitial.MraidBaseBroadcastReceiver;

/**
 * Base Activity in the Banner MRAID ad.
 */
public abstract class BaseMraidActivity extends Activity {
    /**
     * The layout that wrap the content-view to add a close button.
     */
    @Nullable
    public MraidCloseableLayout closeableLayout;

    /**
     * Identifier passed in the intent extras, or null when absent.
     */
    @Nullable
    public Long broadcastId;

    protected BaseMraidActivity() {
    }

    /**
     * Create the content of the Activity
     */
    public abstract View createContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the intent
        Intent intent = this.getIntent();
        // broadcastId stays null when the extra is absent. The -1 is only getLongExtra's required
        // default and is never used, since hasExtra was checked first.
        this.broadcastId = intent.hasExtra(MraidBaseBroadcastReceiver.EXTRA_BROADCAST_ID)
                ? intent.getLongExtra(MraidBaseBroadcastReceiver.EXTRA_BROADCAST_ID, -1)
                : null;

        //remove the title-bar and the notification-bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature request above has to come before setContentView, which is done last in
        // this method.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        //create the content view
        View content = createContentView();

        // The subclass content is wrapped so that a close control is always present, and closing
        // finishes the activity.
        closeableLayout = new MraidCloseableLayout(this);
        closeableLayout.setOnCloseListener(new MraidCloseableLayout.OnCloseListener() {
            @Override
            public void onClose() {
                //close this activity when the use click on the close button in the activity
                finish();
            }
        });

        //insert the content view into the closeable layout
        FrameLayout.LayoutParams content_params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        closeableLayout.addView(content, content_params);

        //set the content view
        setContentView(closeableLayout);
    }

    @Override
    public void onDestroy() {
        if (closeableLayout != null) {
            // Detaches the subclass content before the activity is destroyed.
            closeableLayout.removeAllViews();
        }

        super.onDestroy();
    }
}
