/*
 * Contract for one connection: registering with an NIO selector, scheduling heartbeats, framed
 * send and receive of Buffers, and a registry of Sessions keyed by id. It adds lifecycle and
 * timestamp queries from Stateable and Accessable.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import com.huawei.ngcbs.dbmanproxydriver.common.executor.TimerTaskExecutor;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

public interface Connector extends Accessable, Stateable {

    void regist(Selector selector) throws ClosedChannelException;

    void close(String reason);

    void registHeatbeatTimer(TimerTaskExecutor executor);

    Session createSession(Properties properties) throws SQLException, IOException;

    void removeSession(int sessionId);

    void onMessage(Buffer msg);

    void send(Buffer msg, long timeout, NetPerfStat stat) throws IOException;

    Session getSession(Integer sessionId);

    int getSessionsCount();

    Buffer allocate(int capacity);

    String identifyString();

    List<Session> getAllSession();

    /**
     * AbstractConnector moves to STATE_VALID here. Its close accepts both INITIAL and VALID as
     * closable states.
     */
    void finishConnect();
}
