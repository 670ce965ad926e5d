/*
 * Submits Task objects to a thread pool whose threads are named with threadPrefix.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * thread pool.
 */
public class TaskExecutor {
    private final ThreadPoolExecutor executor;

    public TaskExecutor(String threadPrefix, int coreSize, int maxSize) {
        // With an unbounded queue the pool grows only to coreSize, and extra tasks wait in the
        // queue.
        executor = new ThreadPoolExecutor(coreSize, maxSize, 60L,
                                          TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(),
                                          new PrefixThreadFactory(threadPrefix), new ThreadPoolExecutor.DiscardPolicy());
    }

    public Future<?> execute(Task task) {
        // submit wraps the task, so an exception from execute is held in the returned Future.
        return executor.submit(task);
    }
}
