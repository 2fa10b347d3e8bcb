package com.duapps.ad;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Abstract container which shows a video view
 */
public abstract class AdContainer {

    /**
     * Stays null unless assigned. Failure broadcasts are sent only when it is set.
     */
    @Nullable
    Long receiverId;
    final RelativeLayout container;
    @NonNull
    final ContainerCallback callback;
    final Context                         context;

    /**
     * callback must be non-null. The layout is created here but stays empty until show().
     */
    protected AdContainer(Context context,
                                      @NonNull final ContainerCallback callback) {
        NullChecks.checkNotNull(callback);
        this.context = context;
        this.receiverId = null;
        this.callback = callback;
        container = new RelativeLayout(this.context);
    }

    public void show() {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // Index 0 keeps the video beneath anything added later, such as the close button.
        container.addView(createVideoView(), 0, layoutParams);

        // The container is handed over only after the video view is attached.
        callback.onSetContentView(container);
    }

    protected abstract VideoView createVideoView();

    /**
     * Interface for Callback of AdContainer.
     */
    public interface ContainerCallback {
        /**
         * Called when the video completes or the close button is clicked.
         */
        void onFinish();

        /**
         * Called when we need to show content
         *
         * @param view video view
         */
        void onSetContentView(View view);
    }

}
