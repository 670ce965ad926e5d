/*
 * Handle for one fixed-delay task on a shared scheduled executor, used to cancel it, test it, or
 * reschedule it with a new period.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Timer Task.
 */
class TaskTimerImpl implements TaskTimer {
    private TimerTask task;
    private ScheduledFuture<?> scheduledFuture;

    private ScheduledExecutorService executor;

    private long cycle;

    /**
     * Constructor.
     *
     * @param executor        the executor.
     * @param scheduledFuture the ScheduledFuture.
     * @param task            the task.
     */
    TaskTimerImpl(ScheduledExecutorService executor, ScheduledFuture<?> scheduledFuture, TimerTask task) {
        this.scheduledFuture = scheduledFuture;
        this.executor = executor;
        this.task = task;
    }

    public void setCycle(long cycle) {
        this.cycle = cycle;
    }

    @Override
    public void cancel() {
        if (scheduledFuture.isCancelled() && scheduledFuture.isDone()) {
            return;
        }
        // cancel(false) lets a run already in progress finish; calling this again on a cancelled
        // future does no harm.
        scheduledFuture.cancel(false);
    }

    @Override
    public boolean isCancelled() {
        // A done future also counts as cancelled.
        return this.scheduledFuture.isCancelled() || this.scheduledFuture.isDone();
    }

    @Override
    public TimerTask getTask() {
        return task;
    }

    @Override
    public void changeCycle(long newCycle) {
        if (this.scheduledFuture.isCancelled() || this.scheduledFuture.isDone()) {
            return;
        }

        // Relies on cycle having been set through setCycle, as registCycleTask does, to skip an
        // unchanged period.
        if (cycle == newCycle) {
            return;
        }

        boolean cancleFlag = this.scheduledFuture.cancel(false);
        // cancel failed although the task is not finished.
        if (!cancleFlag && !this.scheduledFuture.isDone()) {
            Utils.print("Stop time task failed ");
        }
        // Rescheduling always waits 1000 ms before the first run, whatever the original delay.
        // Changing from 5000 to 2000 gives a run after about 1 s, then a 2 s gap after each run
        // ends.
        this.scheduledFuture = executor.scheduleWithFixedDelay(task, 1000L,
                                                               newCycle, TimeUnit.MILLISECONDS);
        this.cycle = newCycle;
    }

}
