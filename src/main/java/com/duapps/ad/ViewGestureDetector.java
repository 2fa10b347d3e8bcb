package com.duapps.ad;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Gesture detector bound to a specific View.
 * Gestures are forwarded to the internal SwipeGestureListener.
 */
public final class ViewGestureDetector extends GestureDetector {
    /**
     * Tap listener interface
     */
    public interface TapListener {
        /**
         * Tap Event on view.
         */
        void onTap();
    }

    /**
     * The view on which gestures should be detected on.
     */
    public final View view;

    /**
     * The gesture listener passed to the detector.
     */
    public SwipeGestureListener gestureListener;

    /**
     * The listener to receive tap events.
     */
    public TapListener listener;

    /**
     * Creates a new ViewGestureDetector.
     *
     * @param context         the context to use
     * @param view            the view on which gestures should be detected on
     * @param gestureListener the gesture listener passed to the detector.
     */
    private ViewGestureDetector(Context context, View view, SwipeGestureListener gestureListener) {
        super(context, gestureListener);

        this.gestureListener = gestureListener;
        this.view = view;

        // Disable onLongPress events
        setIsLongpressEnabled(false);
    }

    /**
     * Creates a new ViewGestureDetector.
     *
     * @param context the context to use
     * @param view    the view on which gestures should be detected on.
     */
    public ViewGestureDetector(@NonNull Context context, @NonNull View view) {
        // Each detector gets its own SwipeGestureListener bound to the same view.
        this(context, view, new SwipeGestureListener(view));
    }

    /**
     * Checks if an event takes place inside a view.
     *
     * @param event the event to check
     * @param view  the view to check the event against
     * @return true if the event took place inside the view, else false
     */
    public static boolean isInside(MotionEvent event, View view) {
        if (event == null || view == null) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        // Coordinates are relative to the view receiving the event, and both edges count as
        // inside. With width 100, x = 0 and x = 100 both pass.
        return x >= 0 && x <= view.getWidth() && y >= 0 && y <= view.getHeight();
    }

}
