package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default executor to manager Rcv task.
 */
public class ConnectorReceiverExecutor {
    /**
     * Guarded by its own lock. afterExecute removes receivers whose loop has ended.
     */
    private final List<ConnectorReceiver> workTasks = new ArrayList<>();

    private ThreadPoolExecutor executor;

    /**
     * The default executor.
     *
     * @param maxThreadCount max thread size.
     */
    public ConnectorReceiverExecutor(int maxThreadCount, String threadPrefix) {
        // A SynchronousQueue with AbortPolicy queues nothing, so once maxThreadCount threads are
        // busy, execute throws RejectedExecutionException. Idle threads, the core one included,
        // end after 60 s.
        this.executor = new ThreadPoolExecutor(1, maxThreadCount, 60L, TimeUnit.SECONDS,
                                               new SynchronousQueue<>(), new PrefixThreadFactory(threadPrefix),
                                               new ThreadPoolExecutor.AbortPolicy()) {
            @Override
            protected void afterExecute(Runnable runnable, Throwable ex) {
                super.afterExecute(runnable, ex);
                // A receiver that stopped itself is removed so it is never picked again.
                if (runnable instanceof ConnectorReceiver) {
                    ConnectorReceiver rcvTask = (ConnectorReceiver) runnable;
                    synchronized (workTasks) {
                        workTasks.remove(rcvTask);
                    }
                }
            }
        };
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Regist connector to executor.
     * <pre>
     *     1: if current thread count less than thread max threads,then create a new receiver task.
     *     2: if regist connector to new task failed,then throw exceptions.
     *     3: if task queue full,then find task with min connector,
     *        and regiet connector to this task,or than throw exception.
     * </pre>
     *
     * @param connector the connector need regist.
     * @throws IOException throws it if regist failed.
     */
    public void regist(Connector connector) throws IOException {
        synchronized (workTasks) {
            // if not over max thread,create a new task.
            if (executor.getActiveCount() < executor.getMaximumPoolSize()) {
                ConnectorReceiver newRcvTask = new ConnectorReceiver();
                try {
                    executor.execute(newRcvTask);
                    workTasks.add(newRcvTask);
                    // If registration on the new receiver fails, the call throws without trying
                    // existing receivers.
                    if (!newRcvTask.registImmediately(connector)) {
                        throw new IOException("Regist Connector Failed," + "Connector(" + connector.identifyString()
                                              + ")");
                    } else {
                        return;
                    }
                } catch (RejectedExecutionException ex) {
                    // The rejected receiver never runs, so its selector is released here.
                    newRcvTask.close();
                    Utils.print("The receive thread queue is full. "
                                + "Try to add it to an existing receive thread");
                }
            }
            // if reach max thread,then find a task to regist.
            List<ConnectorReceiver> tmpWorkTasks = new ArrayList<>(workTasks);
            while (!tmpWorkTasks.isEmpty()) {
                ConnectorReceiver minConTask = Utils.compareFind(tmpWorkTasks,
                                                                 (first, second) -> first.getConnectorCount() < second
                                                                     .getConnectorCount());
                if (null == minConTask) {
                    break;
                }
                // regist returns false once that receiver has stopped, so try the next one.
                if (minConTask.regist(connector)) {
                    return;
                }
                tmpWorkTasks.remove(minConTask);
            }
            // no task for connector to regist,throw exception.
            throw new IOException("Regist Connector Failed," + "Connector(" + connector.identifyString() + ")");
        }
    }

    /**
     * Get all work tasks.
     *
     * @return current work tasks copy.
     */
    public List<ConnectorReceiver> getAllWorkTasks() {
        synchronized (workTasks) {
            return new ArrayList<>(workTasks);
        }
    }
}
