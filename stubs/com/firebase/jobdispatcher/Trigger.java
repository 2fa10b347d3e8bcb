// Stand-in for Firebase JobDispatcher's Trigger: the window, in seconds from scheduling, in which a
// job runs. The stand-in runs a job at the start of its window.
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowStart;

    private Trigger(int windowStart) {
        this.windowStart = windowStart;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Invalid execution window " + windowStart + ".." + windowEnd);
        }
        return new Trigger(windowStart);
    }
}
