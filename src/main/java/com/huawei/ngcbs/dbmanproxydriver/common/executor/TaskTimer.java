package com.huawei.ngcbs.dbmanproxydriver.common.executor;

/**
 * abstract interface for Timertask.
 */
public interface TaskTimer {
    /**
     * cancel timertask.
     */
    void cancel();

    /**
     * isCancelled timertask.
     */
    boolean isCancelled();

    /**
     * get the timertask.
     *
     * @return the timertask.
     */
    TimerTask getTask();

    /**
     * change the circle.
     *
     * @param cycle cycle
     */
    void changeCycle(long cycle);
}
