// Stand-in for Firebase JobDispatcher's JobService: a service that, when the driver starts it for a
// scheduled job, runs the job through onStartJob on the main thread and stops once the job says it
// has no more work.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    static final String EXTRA_TAG = "com.firebase.jobdispatcher.TAG";

    /** Runs the job; returns whether work goes on after returning. */
    public abstract boolean onStartJob(JobParameters job);

    /** Told when a running job is stopped early (the stand-in never stops one); returns whether to retry. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        if (tag == null || !onStartJob(() -> tag)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
