/*
 * Base for scheduled tasks. run catches every Exception from execute, so one failing run does not
 * stop a periodic schedule.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

/**
 * A TimerTask.
 */
public abstract class TimerTask implements Runnable {
    /**
     * try execute caller.
     */
    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception ex) {
            Utils.printErrorStack(ex);
        }
    }

    /**
     * Task call.
     */
    protected abstract void execute();
}
