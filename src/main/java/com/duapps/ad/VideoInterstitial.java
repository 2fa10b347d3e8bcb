/*
 * Plays the video at the bundle's video_url inside the AdContainer layout, with a 50 dp close
 * button at the top right that stays hidden until playback ends or fails. On completion the button
 * appears and the callback's onFinish fires. On error only the button appears, and a fail action
 * is broadcast when a receiver ID is set. Clicking the button also calls onFinish.
 */
package com.duapps.ad;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.duapps.ad.mraid.interstitial.MraidBaseBroadcastReceiver;

import net.marsvpn.vpn.R;

public final class VideoInterstitial extends AdContainer {

    /**
     * Video view used to play video
     */
    private final VideoView videoView;
    /**
     * Close button view
     */
    private ImageButton closeButton;
    /**
     * Calculated close button size
     */
    private int closeSize;
    /**
     * Calculated close button margin for left and right side
     */
    private int closeMargin;

    public VideoInterstitial(final Context context, final Bundle bundle,
                             final ContainerCallback callback) {
        super(context, callback);
        videoView = new VideoView(context);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // closeButton is created only in show, which also starts playback, so these
                // listeners rely on show having run first.
                closeButton.setVisibility(View.VISIBLE);
                callback.onFinish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                closeButton.setVisibility(View.VISIBLE);
                if (receiverId != null) {
                    MraidBaseBroadcastReceiver.broadcastAction(context, receiverId,
                            "com.duapps.action.interstitial.fail");
                }
                // Returning false leaves VideoView to run its own error handling after this.
                return false;
            }
        });
        videoView.setVideoPath(bundle.getString("video_url"));
    }

    @Override
    public final void show() {
        // super.show adds the video view and hands the container to onSetContentView, so the close
        // button joins a container already on display.
        super.show();
        closeSize = CommonUtils.dpToPx(context, 50.0F);
        closeMargin = CommonUtils.dpToPx(context, 8.0F);

        closeButton = new ImageButton(context);
        StateListDrawable states = new StateListDrawable();

        Drawable d = context.getResources().getDrawable(R.drawable.close_dark);
        // The same drawable serves pressed and unpressed states, so the button shows no pressed
        // feedback.
        states.addState(new int[]{-android.R.attr.state_pressed}, d);
        states.addState(new int[]{android.R.attr.state_pressed}, d);
        closeButton.setImageDrawable(states);

        closeButton.setBackgroundDrawable(null);
        closeButton.setOnClickListener(new CloseClickListener(this));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.setMargins(closeMargin, 0, closeMargin, 0);
        container.addView(closeButton, layoutParams);
        // Hidden during playback; only the completion and error listeners reveal it.
        closeButton.setVisibility(View.GONE);
        videoView.start();
    }

    @Override
    protected final VideoView createVideoView() {
        return videoView;
    }
}
