package com.duapps.ad;

import android.view.View;

/**
 * A full-screen video ad: plays the extra "video_url" and finishes when the video ends or its
 * close button is pressed. Its failure broadcast carries the extra "broadcastIdentifier".
 */
public class VideoInterstitialActivity extends BaseMraidActivity {
    private View content;

    @Override
    public View createContentView() {
        VideoInterstitial interstitial = new VideoInterstitial(this, getIntent().getExtras(),
                new AdContainer.ContainerCallback() {
                    @Override
                    public void onFinish() {
                        finish();
                    }

                    @Override
                    public void onSetContentView(View view) {
                        content = view;
                    }
                });
        interstitial.receiverId = broadcastId;
        interstitial.show();
        return content;
    }
}
