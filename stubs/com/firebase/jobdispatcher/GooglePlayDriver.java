// Stand-in for Firebase JobDispatcher's GooglePlayDriver, which hands jobs to Google Play services.
// Here the process keeps them: at the start of a job's window it starts the job's service (again
// after each window when the job recurs), until the job is cancelled.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayDriver {
    /** The scheduled jobs of the process, by tag; also the lock of every change to them. */
    private static final Map<String, Runnable> scheduled = new HashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GooglePlayDriver(Context context) {
        this.context = context.getApplicationContext();
    }

    void schedule(final Job job) {
        synchronized (scheduled) {
            if (scheduled.containsKey(job.tag) && !job.replaceCurrent) {
                return;
            }
            cancel(job.tag);
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    synchronized (scheduled) {
                        if (scheduled.get(job.tag) != this) {
                            return;
                        }
                        if (job.recurring) {
                            handler.postDelayed(this, job.trigger.windowStart * 1000L);
                        } else {
                            scheduled.remove(job.tag);
                        }
                    }
                    context.startService(new Intent(context, job.service).putExtra(JobService.EXTRA_TAG, job.tag));
                }
            };
            scheduled.put(job.tag, run);
            handler.postDelayed(run, job.trigger.windowStart * 1000L);
        }
    }

    /** Drops the job of the tag; its pending start is skipped, whichever driver posted it. */
    void cancel(String tag) {
        synchronized (scheduled) {
            Runnable run = scheduled.remove(tag);
            if (run != null) {
                handler.removeCallbacks(run);
            }
        }
    }
}
