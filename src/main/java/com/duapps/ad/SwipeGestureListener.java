/*
 * Counts back-and-forth horizontal swipes from a GestureDetector's scroll callbacks using an int
 * state machine. A rightward move from the down point enters DRAGGING. Going threshold pixels
 * right and then turning back enters LEFT_SWIPE from the turn point, where going threshold pixels
 * left counts one swipe and a turn right re-enters DRAGGING. The fourth counted swipe sets LOCKED,
 * and reset clears the count, the flags and the state.
 */
package com.duapps.ad;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Counts alternating horizontal swipes; after enough of them the listener locks.
 * A vertical move of more than 100px leaves the swipe tracking.
 */
public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener{
    private static final int SWIPE_REQUIREMENT = 4;
    private float lastX;
    private float startX;
    private int swipeCount;
    private boolean leftLocked;
    private boolean rightLocked;
    private View view;
    private int state = ScrollState.IDLE;
    private float threshold = 100f;


    SwipeGestureListener(View view) {
        // A width of 240 gives a threshold of 80, while a view with width 0 keeps 100.
        if (view != null && view.getWidth() > 0) {
            threshold = Math.min(100.0F, (float) view.getWidth() / 3.0F);
        }
        this.view = view;
    }

    @Override
    public final boolean onScroll(MotionEvent downEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        if (this.state == ScrollState.LOCKED) {
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY);
        } else if (Math.abs(moveEvent.getY() - downEvent.getY()) > 100f ) {
            this.state = ScrollState.RIGHT_SWIPE;
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY);
        } else {
            float currentX;
            switch (this.state) {
                case ScrollState.IDLE:
                    // In IDLE, each scroll re-anchors startX at the down point, and a move left of
                    // it stays IDLE.
                    this.startX = downEvent.getX();
                    if (moveEvent.getX() > this.startX) {
                        this.state = ScrollState.DRAGGING;
                    }
                    break;
                case ScrollState.DRAGGING: {
                    currentX = moveEvent.getX();
                    // Once armed, the right leg stays valid on later events until the left leg
                    // arms and clears it.
                    boolean valid = this.rightLocked;
                    if (!this.rightLocked) {
                        // With startX 50 and threshold 80, the leg arms at x 130 or more.
                        if (currentX >= this.startX + this.threshold) {
                            this.rightLocked = true;
                            this.leftLocked = false;
                            valid = true;
                        }
                    }

                    // A drop below the previous event's x marks the turn, and the next leg is
                    // measured from there.
                    if (valid && currentX < this.lastX) {
                        this.state = ScrollState.LEFT_SWIPE;
                        this.startX = currentX;
                    }
                    break;
                }
                case ScrollState.LEFT_SWIPE: {
                    currentX = moveEvent.getX();
                    boolean valid = this.leftLocked;
                    if (!this.leftLocked) {
                        if (currentX <= this.startX - this.threshold) {
                            this.leftLocked = true;
                            this.rightLocked = false;
                            valid = true;
                            // The count rises only when the left leg first arms, so further
                            // leftward events add nothing.
                            ++this.swipeCount;
                            if (this.swipeCount >= SWIPE_REQUIREMENT) {
                                this.state = ScrollState.LOCKED;
                            }
                        }
                    }

                    if (valid && currentX > this.lastX) {
                        this.state = ScrollState.DRAGGING;
                        this.startX = currentX;
                    }
                    break;
                }
                default:
                    break;
            }
            // This is recorded for the next event's turn check, and the locked and vertical
            // branches never update it.
            this.lastX = moveEvent.getX();
            return super.onScroll(downEvent, moveEvent, distanceX, distanceY);
        }
    }

    public final void reset() {
        this.swipeCount = 0;
        this.state = ScrollState.IDLE;
        this.leftLocked = false;
        this.rightLocked = false;
    }
    static final class ScrollState {
        public static final int IDLE = 1;
        public static final int DRAGGING = 2;
        public static final int LEFT_SWIPE = 3;
        public static final int LOCKED = 4;
        public static final int RIGHT_SWIPE = 5;

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return ALL_STATES.clone();
        }

        private static final int[] ALL_STATES = new int[]{IDLE, DRAGGING, LEFT_SWIPE, LOCKED, RIGHT_SWIPE};

        protected ScrollState() {
        }
    }
}
