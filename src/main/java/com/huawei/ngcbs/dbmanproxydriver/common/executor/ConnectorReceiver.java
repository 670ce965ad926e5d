/*
 * Runs one selector loop that reads from its registered connectors. regist queues a connector from
 * any thread and wakes the selector. On each pass the loop thread dispatches readable keys to
 * their Channel attachments, then registers at most one queued connector. monitor guards the
 * hand-off between regist, the idle counter and close, so once running is false no connector is
 * accepted. When no keys and no queued connectors remain for more than five consecutive passes,
 * the receiver closes itself and its selector.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.ch.Channel;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.IdGenerator;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connector Receiver Runnable
 */
public class ConnectorReceiver extends Task {
    /**
     * ID generator.
     */
    private static IdGenerator ID_GEN = new IdGenerator(1L, Integer.MAX_VALUE);
    private final Object monitor = new Object();
    /**
     * Copy-on-write so the loop thread can remove entries while regist adds from other threads;
     * connectors wait here until checkNewOrStop registers them on the loop thread.
     */
    private List<Connector> wait2WorkConnector = new CopyOnWriteArrayList<Connector>();
    // Receive data selector.
    private Selector selector;
    // Running flag.
    private volatile boolean running = true;
    // Check no key time out.
    private int checkEmptyKeyTime = 0;
    // Task ID,
    private long id;

    /**
     * Each receiver owns its own selector.
     */
    public ConnectorReceiver() throws IOException {
        this.selector = Selector.open();
        this.id = ID_GEN.nextId();
    }

    /**
     * Get the task ID.
     *
     * @return the task ID.
     */
    public long getId() {
        return id;
    }

    /**
     * return <code>true</code> if this running.
     */
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Execute the runable.
     */
    @Override
    protected void execute() {
        while (running) {
            try {
                // The 500 ms bound lets the idle counter advance without traffic, so six idle
                // passes take about three seconds.
                selector.select(500L);
                Set<SelectionKey> selectionKeys = this.selector.selectedKeys();
                // dispatch.
                notifyHandlerReader(selectionKeys);
                // check if new connector need work.
                checkNewOrStop();
            } catch (IOException | RuntimeException ex) {
                // A failing pass is logged and the loop continues; only running going false ends
                // the thread.
                Utils.printErrorStack(ex);
            }
        }
    }

    /**
     * Regist handler to receiver thread.
     *
     * @param handler the new connected socket.
     * @return <code>true</code> if regist success.
     */
    public boolean regist(Connector handler) {
        // Holding monitor orders this against the idle check: either the connector is queued and
        // the counter reset before the check runs, or running is already false and false is
        // returned. wakeup makes a blocked select return at once rather than after 500 ms.
        synchronized (this.monitor) {
            if (this.isRunning()) {
                this.wait2WorkConnector.add(handler);
                this.selector.wakeup();
                this.checkEmptyKeyTime = 0;
                return true;
            } else {
                return false;
            }
        }
    }

    private void notifyHandlerReader(Set<SelectionKey> selectionKeys) {
        try {
            for (SelectionKey sk : selectionKeys) {
                Channel channel = (Channel) sk.attachment();
                try {
                    if (sk.isValid() && sk.isReadable()) {
                        // A failure in one channel cancels only its key and closes its connector;
                        // the remaining keys are still handled.
                        channel.onMessage();
                    }
                } catch (Exception ex) {
                    sk.cancel();
                    Utils.closeQuietly(channel.getHandler(), ex.getMessage());
                    Utils.printErrorStack("ConnectorReceiver onMessage error", ex);
                }
            }
        } finally {
            // The selector never removes keys from the selected set itself, so without this clear
            // the same keys would be dispatched again on every later pass.
            selectionKeys.clear();
        }
    }

    /**
     * Check if connector size is empty for 3 second, then stop receiver thread.
     */
    private void checkNewOrStop() {
        // Takes only the head of the queue, so several queued connectors are registered over
        // several passes.
        if (!this.wait2WorkConnector.isEmpty()) {
            registImmediately(this.wait2WorkConnector.remove(0));
            checkEmptyKeyTime = 0;
            return;
        }
        if (!this.selector.keys().isEmpty()) {
            checkEmptyKeyTime = 0;
            return;
        }

        // Rechecks both conditions under monitor, so a regist that slipped in after the
        // unsynchronized checks resets the counter instead of letting the receiver close.
        synchronized (this.monitor) {
            if ((this.wait2WorkConnector.isEmpty()) && (this.selector.keys().isEmpty())) {
                this.checkEmptyKeyTime++;
            } else {
                this.checkEmptyKeyTime = 0;
            }

            // The count must exceed 5, so the receiver closes on the sixth consecutive idle pass.
            if (checkEmptyKeyTime > 5) {
                close();
            }
        }
    }

    /**
     * Register immediately.
     *
     * @param connector the connector need regist.
     * @return <code>true</code> if register ok.
     */
    public boolean registImmediately(Connector connector) {
        // Closed connectors are skipped, and a ClosedChannelException during registration is
        // logged and returned as false rather than thrown.
        if (connector.isClosed()) {
            return false;
        }
        try {
            connector.regist(selector);
            return true;
        } catch (ClosedChannelException ex) {
            Utils.printErrorStack(ex);
            return false;
        }
    }

    /**
     * Get registered Cons.
     *
     * @return the Connectors.
     */
    public List<Connector> getRegistConnectors() {
        synchronized (this.monitor) {
            // Once close has shut the selector, an empty list is returned instead of reading its
            // key set.
            if (this.selector == null || !this.selector.isOpen()) {
                return Collections.emptyList();
            }
            Set<SelectionKey> keys = selector.keys();
            List<Connector> connectors = new ArrayList<>();
            for (SelectionKey key : keys) {
                // Each attachment is cast to Channel and its handler taken; queued connectors are
                // appended after the registered ones.
                connectors.add(((Channel) key.attachment()).getHandler());
            }
            connectors.addAll(this.wait2WorkConnector);
            return connectors;
        }
    }

    /**
     * Get connector size.
     *
     * @return the connector size.
     */
    public int getConnectorCount() {
        synchronized (this.monitor) {
            // Counts registered and queued connectors together; the receiver executor compares
            // these counts to pick the least-loaded receiver.
            return this.selector.keys().size() + this.wait2WorkConnector.size();
        }
    }

    /**
     * Release all resource.
     */
    void close() {
        // running is cleared first, so regist refuses new connectors and the loop ends after its
        // current pass; the selector is closed in finally even if closing a handler throws.
        this.running = false;
        Set<SelectionKey> keys = this.selector.keys();
        try {
            for (SelectionKey key : keys) {
                Channel channel = (Channel) key.attachment();
                if (channel != null) {
                    Utils.closeQuietly(channel.getHandler(), "User Close");
                }
            }
        } finally {
            Utils.closeQuietly(this.selector);
        }
    }
}
