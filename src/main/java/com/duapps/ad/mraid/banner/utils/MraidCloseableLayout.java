/*
 * Wraps ad content in a frame and keeps a 50dp close button in the top-right corner above all
 * content. Content added later is placed below the button. Pressing the button calls the listener,
 * if one is set.
 */
package com.duapps.ad.mraid.banner.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import net.marsvpn.vpn.R;

/**
 * Wraps full-screen ad content with a close button in the top-right corner, kept above the
 * content; pressing it calls the close listener.
 */
public class MraidCloseableLayout extends FrameLayout {
    public interface OnCloseListener {
        void onClose();
    }

    private final ImageButton closeButton;
    private OnCloseListener onCloseListener;

    public MraidCloseableLayout(Context context) {
        super(context);
        // 50dp in pixels: on a 2.0 density screen this is 100.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                context.getResources().getDisplayMetrics());
        closeButton = new ImageButton(context);
        closeButton.setImageResource(R.drawable.close_dark);
        closeButton.setBackground(null);
        closeButton.setContentDescription("Close");
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a press does nothing.
                if (onCloseListener != null) {
                    onCloseListener.onClose();
                }
            }
        });
        // Added once, in the constructor, as the first child.
        super.addView(closeButton, -1, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.onCloseListener = listener;
    }

    /**
     * Content goes below the close button.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // If the button has been removed, buttonIndex is -1 and children are added as asked.
        int buttonIndex = indexOfChild(closeButton);
        // Keeps the button last, which is drawn on top: with children [button], addView(child, -1)
        // becomes index 0 and gives [child, button].
        if (child != closeButton && buttonIndex >= 0 && (index < 0 || index > buttonIndex)) {
            index = buttonIndex;
        }
        super.addView(child, index, params);
    }
}
