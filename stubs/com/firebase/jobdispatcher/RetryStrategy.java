// Stand-in for Firebase JobDispatcher's RetryStrategy. The stand-in's jobs never report a failure,
// so a strategy is kept with the job but never applied.
package com.firebase.jobdispatcher;

public final class RetryStrategy {
    public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

    private RetryStrategy() {
    }
}
