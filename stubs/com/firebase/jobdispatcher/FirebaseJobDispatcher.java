// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher: builds jobs and schedules or cancels
// them through its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    private static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        driver.schedule(job);
        return SCHEDULE_RESULT_SUCCESS;
    }

    public int cancel(String tag) {
        driver.cancel(tag);
        return SCHEDULE_RESULT_SUCCESS;
    }
}
