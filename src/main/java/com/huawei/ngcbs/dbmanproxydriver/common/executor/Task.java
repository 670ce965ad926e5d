package com.huawei.ngcbs.dbmanproxydriver.common.executor;

/**
 * basic class for a task runnable call.
 */
public abstract class Task implements Runnable {
    /**
     * task run call.
     */
    protected abstract void execute();

    /**
     * Final, so subclasses supply only execute. Exceptions are not caught here.
     */
    @Override
    public final void run() {
        execute();
    }
}
