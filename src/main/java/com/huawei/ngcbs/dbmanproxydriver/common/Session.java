/*
 * Base class for one logical session multiplexed over a Connector. Callers serialise their use of
 * it with tryLock and unlock on a fair lock. close takes the same lock, so it waits for any
 * current holder. Closing removes the session from its connector, runs the subclass doClose and
 * sets the closed flag. checkClosed guards later operations.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.sql.SQLException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Session implements Accessable {

    /**
     * Fair lock, so threads waiting in tryLock get the session in arrival order.
     */
    protected final ReentrantLock sessionLock;

    protected final String datasource;
    protected final AtomicBoolean closed;
    protected final Connector connector;

    private final int sessionId;

    protected volatile long lastReceiveTime;

    protected volatile long lastSendTime;

    private String identityStr;

    public Session(int sessionId, Connector connector, String datasource) {
        sessionLock = new ReentrantLock(true);
        closed = new AtomicBoolean(false);
        this.connector = connector;
        this.datasource = datasource;
        this.sessionId = sessionId;
        this.lastReceiveTime = System.currentTimeMillis();
        this.lastSendTime = System.currentTimeMillis();
        // Built once, with the id in hex: session 255 appears as "sessionId:ff".
        this.identityStr = "sessionId:" + Integer.toHexString(this.sessionId)
                + ", ds:" + datasource + ",conn:" + this.connector.identifyString();
    }

    public String getDatasource() {
        return datasource;
    }

    /**
     * Returns false on timeout and also when interrupted while waiting.
     */
    public final boolean tryLock(long waitTimeMs) {
        try {
            return sessionLock.tryLock(waitTimeMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    public final void unlock() {
        sessionLock.unlock();
    }

    public final int getSessionId() {
        return sessionId;
    }

    public Connector getConnector() {
        return connector;
    }

    public void close() {
        // 先将自己从断开的connector删除，防止内存泄露
        this.connector.removeSession(getSessionId());
        this.sessionLock.lock();
        try {
            if (isClosed()) {
                return;
            }
            try {
                doClose();
            } finally {
                // Set in finally, so a doClose that throws still leaves the session closed. The
                // exception then propagates, and the log line is skipped.
                closed.set(true);
            }
            Utils.print("Close Session " + identifyString());
        } finally {
            this.sessionLock.unlock();
        }
    }

    protected abstract void doClose();

    public boolean isClosed() {
        return closed.get();
    }

    /**
     * Throws SQLException with the decimal id once close or markClosed has run.
     */
    protected final void checkClosed() throws SQLException {
        if (isClosed()) {
            throw new SQLException("Session( " + sessionId + ") has bean closed");
        }
    }

    /**
     * Only sets the flag. It does not call doClose, take the lock or remove the session from its
     * connector.
     */
    public void markClosed() {
        this.closed.set(true);
    }

    public String identifyString() {
        return identityStr;
    }

    @Override
    public long getLastSendTime() {
        return this.lastSendTime;
    }

    @Override
    public long getLastReceiveTime() {
        return this.lastReceiveTime;
    }

}
