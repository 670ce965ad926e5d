/*
 * Base class for one network connection: it owns a Channel, records when it last sent and
 * received, and keeps the Sessions opened over it. Incoming data enters through onMessage, which
 * stamps the receive time before passing the buffer to the subclass. Outgoing data goes through
 * send, which writes the size header and then hands the buffer to the channel. The lifecycle state
 * is a volatile int changed atomically through STATE_UPDATER. In close, the caller whose
 * compare-and-set moves the state to MARKED_CLOSED cancels the heartbeat, calls prepareClose,
 * calls closeSessions and closes the channel, in that order.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import com.huawei.ngcbs.dbmanproxydriver.common.cfg.Config;
import com.huawei.ngcbs.dbmanproxydriver.common.ch.Channel;
import com.huawei.ngcbs.dbmanproxydriver.common.executor.HeartbeatTask;
import com.huawei.ngcbs.dbmanproxydriver.common.executor.TaskTimer;
import com.huawei.ngcbs.dbmanproxydriver.common.executor.TimerTaskExecutor;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.CopyOnWriteMap;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractConnector implements Connector {

    /**
     * Field updater over the volatile state field. The string must match the field name exactly,
     * or class initialisation fails.
     */
    protected static final AtomicIntegerFieldUpdater<AbstractConnector> STATE_UPDATER;

    static {
        STATE_UPDATER = AtomicIntegerFieldUpdater.newUpdater(AbstractConnector.class, "state");
    }

    /**
     * Non-fair lock that makes the closed check and the two compare-and-set attempts in close run
     * as one step.
     */
    protected final ReentrantLock statLock;

    /**
     * Sessions on this connection, keyed by session id. Nothing in this class adds entries;
     * removeSession takes them out, and Session.close calls it.
     */
    protected final CopyOnWriteMap<Integer, Session> sessions;

    private Channel channel;

    private volatile int state;

    /**
     * Epoch-millisecond times refreshed by onMessage and send. Both start at construction time
     * rather than at zero.
     */
    private volatile long lastReceiveTime;

    private volatile long lastSendTime;

    /**
     * Handle of the periodic heartbeat task, replaced on each registHeatbeatTimer call.
     */
    private TaskTimer heatbeatTimer;

    public AbstractConnector(Channel channel) {
        statLock = new ReentrantLock(false);
        sessions = new CopyOnWriteMap<>();
        this.state = STATE_INITIAL;
        this.lastReceiveTime = System.currentTimeMillis();
        this.lastSendTime = System.currentTimeMillis();
        this.channel = channel;
    }

    @Override
    public long getLastReceiveTime() {
        return lastReceiveTime;
    }

    @Override
    public long getLastSendTime() {
        return lastSendTime;
    }

    @Override
    public void regist(Selector selector) throws ClosedChannelException {
        channel.regist(selector, this);
    }

    @Override
    public void registHeatbeatTimer(TimerTaskExecutor executor) {
        // Cancels any earlier timer first, so registering twice still leaves one heartbeat task
        // scheduled.
        cancelHeatbeatTimer();

        int heartbeatTimeout = Config.getHeartbeatTimeout();
        // The task uses half the configured timeout as both first delay and period: a timeout of
        // 6000 gives 3000, and a timeout of 1 gives 0.
        int cycle = heartbeatTimeout >> 1;
        HeartbeatTask heartbeatTask = new HeartbeatTask(this, heartbeatTimeout);
        this.heatbeatTimer = executor.registCycleTask(heartbeatTask, cycle, cycle);
    }

    @Override
    public final void onMessage(Buffer msg) {
        // The receive time is stamped before the subclass handler runs, so it changes even if
        // doReceivedMessage throws.
        this.lastReceiveTime = System.currentTimeMillis();
        doReceivedMessage(msg);
    }

    protected abstract void doReceivedMessage(Buffer msg);

    @Override
    public void send(Buffer msg, long timeout, NetPerfStat stat) throws IOException {
        this.lastSendTime = System.currentTimeMillis();
        // Overwrites the int at offset 0 with the buffer's write index, so the header carries the
        // total message length including the header itself. Call send only once the body is fully
        // written.
        msg.putInt(MsgConstants.MSG_SIZE_OFFSET, msg.writeIndex());
        this.channel.write(msg, timeout, stat);
    }

    @Override
    public Session getSession(Integer sessionId) {
        return sessions.get(sessionId);
    }

    @Override
    public List<Session> getAllSession() {
        // Returns a copy, so callers can iterate over it and close sessions while the map changes.
        return new ArrayList<>(sessions.values());
    }

    @Override
    public int getSessionsCount() {
        return sessions.size();
    }

    @Override
    public boolean isValid() {
        return STATE_UPDATER.get(this) == STATE_VALID;
    }

    @Override
    public boolean isMarkClosed() {
        return STATE_UPDATER.get(this) == STATE_MARKED_CLOSED;
    }

    @Override
    public boolean isClosed() {
        return STATE_UPDATER.get(this) == STATE_CLOSED;
    }

    @Override
    public void close(String reason) {
        // Fast return without taking the lock when the connector is already closed.
        if (isClosed()) {
            return;
        }
        // 状态锁
        boolean obtainRight;
        statLock.lock();
        try {
            // Checked again under the lock, because another thread may have finished closing after
            // the first check.
            if (isClosed()) {
                return;
            }
            // Only a VALID or INITIAL state can move to MARKED_CLOSED. A caller that finds
            // MARKED_CLOSED gets no right to run the cleanup.
            obtainRight = STATE_UPDATER.compareAndSet(this, STATE_VALID, STATE_MARKED_CLOSED)
                || STATE_UPDATER.compareAndSet(this, STATE_INITIAL, STATE_MARKED_CLOSED);
        } finally {
            statLock.unlock();
        }
        try {
            if (obtainRight) {
                // 关闭连接
                Utils.print("Closing Connector " + identifyString() + ",Cause By " + reason);

                cancelHeatbeatTimer();
                prepareClose(reason);
                closeSessions();
                Utils.closeQuietly(this.channel);
            }
        } finally {
            // Runs in every case, so a caller without the right, or a failing cleanup step, still
            // leaves the state at CLOSED.
            STATE_UPDATER.set(this, STATE_CLOSED);
        }
    }

    @Override
    public final Buffer allocate(int capacity) {
        return this.channel.allocate(capacity);
    }

    @Override
    public String identifyString() {
        return this.channel.identifyString();
    }

    @Override
    public void removeSession(int sessionId) {
        sessions.remove(sessionId);
    }

    @Override
    public void finishConnect() {
        // Sets VALID without checking the current state.
        STATE_UPDATER.set(this, STATE_VALID);
    }

    protected abstract void prepareClose(String reason);

    protected abstract void closeSessions();

    private void cancelHeatbeatTimer() {
        if (heatbeatTimer != null && (!heatbeatTimer.isCancelled())) {
            heatbeatTimer.cancel();
        }
    }

    protected Channel getChannel() {
        return this.channel;
    }
}
