package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.cfg.Config;

/**
 * TimerExecutor and ReceiverExecutor
 */
public class DbmanproxyExecutorHolder {
    private static ConnectorReceiverExecutor receiverExecutor;

    private static TimerTaskExecutor zCloudTimerExecutor;

    static {
        // Both executors are built once, when the class loads. The receiver thread limit comes
        // from Config.
        receiverExecutor = new ConnectorReceiverExecutor(Config.getReceiverThreadCount(), "connector-receive");
        zCloudTimerExecutor = new TimerTaskExecutor(2, "zcloud-timer");
    }

    /**
     * Get reactor executor.
     *
     * @return the reactor executor.
     */
    public static ConnectorReceiverExecutor getReceiverExecutor() {
        return receiverExecutor;
    }

    /**
     * Get timer executor.
     *
     * @return the timer executor.
     */
    public static TimerTaskExecutor getzCloudTimerExecutor() {
        return zCloudTimerExecutor;
    }
}
