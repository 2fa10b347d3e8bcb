/*
 * Tests VideoInterstitialActivity started with a video path and a broadcast id. The first test
 * fires the VideoView's error listener and expects three things: the close button appears, a fail
 * action reaches a receiver registered for id 5, and a click on close finishes the activity. The
 * second checks that the last child of closeableLayout is an ImageButton that finishes the
 * activity.
 */
package com.duapps.ad;

import static com.duapps.ad.SdkTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.duapps.ad.mraid.interstitial.MraidBaseBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoInterstitialActivityTest {
    private ActivityController<VideoInterstitialActivity> start(long broadcastId) {
        // broadcastIdentifier matches the id given to the receiver in the first test, 5, so its
        // broadcasts reach that receiver.
        Intent intent = new Intent(app(), VideoInterstitialActivity.class)
                .putExtra("video_url", "/sdcard/ad.mp4")
                .putExtra("broadcastIdentifier", broadcastId);
        // setup drives the activity through create, start and resume so its views exist before the
        // test reads them.
        return Robolectric.buildActivity(VideoInterstitialActivity.class, intent).setup();
    }

    @Test
    public void aFailedVideoShowsCloseAndBroadcastsTheFailure() {
        final List<String> actions = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new MraidBaseBroadcastReceiver(5L) {
            @Override
            protected void onAction(Context context, String action) {
                actions.add(action);
            }
        }, new IntentFilter("com.duapps.action.interstitial.fail"));
        VideoInterstitialActivity activity = start(5L).get();
        // The first child of closeableLayout is expected to hold the VideoView at index 0 and the
        // close button at index 1.
        ViewGroup container = (ViewGroup) activity.closeableLayout.getChildAt(0);
        VideoView video = (VideoView) container.getChildAt(0);
        ImageButton close = (ImageButton) container.getChildAt(1);
        // The close button stays hidden until something goes wrong with the video.
        assertEquals(View.GONE, close.getVisibility());

        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        // Idling the main looper runs any work pending from the error before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals("[com.duapps.action.interstitial.fail]", actions.toString());
        // The failure alone does not finish the activity; only the close click does.
        assertFalse(activity.isFinishing());
        close.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCloseableLayoutsButtonStaysOnTopAndClosesTheActivity() {
        VideoInterstitialActivity activity = start(6L).get();
        ViewGroup layout = activity.closeableLayout;
        // The button is taken as the last child, the one drawn above the rest of the layout.
        View button = layout.getChildAt(layout.getChildCount() - 1);
        assertTrue(button instanceof ImageButton);
        button.performClick();
        assertTrue(activity.isFinishing());
    }
}
