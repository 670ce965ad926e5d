package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * a referrence for timer task
 */
public class TimerTaskExecutor {
    /**
     * the scheduled executor.
     */
    private final ScheduledExecutorService executor;

    /**
     * Constructor.
     */
    public TimerTaskExecutor(int coreSize, String threadPrefix) {
        // The thread count is fixed at coreSize.
        executor = Executors.newScheduledThreadPool(coreSize, new PrefixThreadFactory(threadPrefix));
    }

    /**
     * regist a timer task.
     *
     * @param task  the task.
     * @param delay init delay.
     * @param cycle cycle time.
     * @return the task timer.
     */
    public TaskTimer registCycleTask(TimerTask task, long delay, long cycle) {
        // Fixed delay counts from the end of each run. With cycle 5000 and a 1000 ms run, starts
        // are 6000 ms apart.
        ScheduledFuture<?> scheduledFuture = executor.scheduleWithFixedDelay(task, delay, cycle, TimeUnit.MILLISECONDS);
        TaskTimerImpl timer = new TaskTimerImpl(executor, scheduledFuture, task);
        // Record the cycle so changeCycle can compare against it.
        timer.setCycle(cycle);
        return timer;
    }

    /**
     * execute a task when delay time up to.
     *
     * @param task the task.
     * @param when the delay time.
     * @return future of ScheduledFuture.
     */
    public ScheduledFuture<?> registDelayTask(TimerTask task, long when) {
        // Runs once, when milliseconds after this call.
        return executor.schedule(task, when, TimeUnit.MILLISECONDS);
    }
}
