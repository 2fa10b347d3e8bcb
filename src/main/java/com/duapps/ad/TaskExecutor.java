/*
 * Runs background tasks on one shared thread pool, created lazily behind a synchronized singleton;
 * post is shorthand for getInstance().execute.
 */
package com.duapps.ad;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// 任务处理工具类
public final class TaskExecutor {
    /**
     * Holds up to 200 waiting tasks. Threads beyond the 5 core ones start only once this is full.
     * A task arriving with 50 threads busy and the queue full is rejected by the pool's default
     * policy.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(
            200
    );
    private static final ThreadFactory threadFactory = new ThreadFactory() {

        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public final Thread newThread(final Runnable task) {

            return new Thread(task, "TooboxThread #" + threadNumber.getAndIncrement());
        }
    };

    private ThreadPoolExecutor executor;

    private static TaskExecutor instance;

    public static synchronized TaskExecutor getInstance() {

        if (instance == null) {

            instance = new TaskExecutor();
        }
        return instance;
    }

    private TaskExecutor() {

        // Idle threads above the core 5 end after one second.
        executor = new ThreadPoolExecutor(
                5, 50, 1L, TimeUnit.SECONDS, workQueue, threadFactory
        );
    }

    public final void execute(Runnable task) {

        executor.execute(task);
    }

    public static void post(Runnable task) {

        TaskExecutor.getInstance().execute(task);
    }
}
