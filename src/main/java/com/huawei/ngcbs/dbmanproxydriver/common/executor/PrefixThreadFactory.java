package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each thread with the prefix and a number, e.g. "zcloud-timer-1". The threads are daemons,
 * so the driver's receiver and timer threads never keep the caller's JVM alive.
 */
public class PrefixThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger(1);

    private final String threadPrefix;

    public PrefixThreadFactory(String threadPrefix) {
        this.threadPrefix = threadPrefix;
    }

    /**
     * Creates a daemon thread named with the prefix and the next number.
     *
     * @param runnable the thread's work
     * @return the new thread, not started
     */
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, threadPrefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(true);
        return thread;
    }
}
