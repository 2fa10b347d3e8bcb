/*
 * Tells whether the caller runs on the main looper, and queues tasks on the main looper. A queued
 * task runs later even when posted from the main thread.
 */
package com.duapps.ad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread.
 */
public final class TaskScheduler {
    private TaskScheduler() {
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void runOnMainThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
