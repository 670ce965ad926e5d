/*
 * Drives AbstractConnector over a real loopback socket. Each test gets a fresh TestConnector on a
 * DbmanproxyDriverChannel. The test plays the far end, peer, by hand: it writes raw frames in and
 * reads what the connector sends out. Frames the connector receives land in a blocking queue, and
 * the close reason lands in a volatile field. This lets tests wait for work done on the receiver
 * and timer threads without hooks into the connector. Setup prepares the channel, finishes the
 * connect and registers the connector with the shared receiver executor before any frame is
 * exchanged.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.ngcbs.dbmanproxydriver.common.ch.Channel;
import com.huawei.ngcbs.dbmanproxydriver.common.ch.DbmanproxyDriverChannel;
import com.huawei.ngcbs.dbmanproxydriver.common.executor.DbmanproxyExecutorHolder;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.IdGenerator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

class ConnectorRuntimeTest {
    /**
     * Bound to port 0 on loopback so each test gets a free port; the client socket and peer are
     * the two ends of one accepted connection.
     */
    private ServerSocketChannel listener;
    private SocketChannel peer;
    private TestConnector connector;

    @BeforeEach
    void connect() throws IOException {
        listener = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel local = SocketChannel.open(listener.getLocalAddress());
        peer = listener.accept();
        // The timeout applies to reads through peer's socket stream, so a frame that never comes
        // fails the test after 5 s instead of hanging it.
        peer.socket().setSoTimeout(5000);
        DbmanproxyDriverChannel channel = new DbmanproxyDriverChannel(local, null);
        channel.beforeLogin();
        connector = new TestConnector(channel);
        connector.finishConnect();
        // Registering with the shared receiver executor is what makes bytes written by peer reach
        // doReceivedMessage, which the framing and close tests rely on.
        DbmanproxyExecutorHolder.getReceiverExecutor().regist(connector);
    }

    @AfterEach
    void close() throws IOException {
        connector.close("test end");
        peer.close();
        listener.close();
    }

    /**
     * Blocks until exactly size bytes arrive, or fails on the 5 s read timeout or an early end of
     * stream.
     */
    private ByteBuffer peerReads(int size) throws IOException {
        byte[] bytes = new byte[size];
        new DataInputStream(peer.socket().getInputStream()).readFully(bytes);
        return ByteBuffer.wrap(bytes);
    }

    /**
     * Closing happens on a receiver or timer thread, so this polls every 20 ms for up to 5 s. It
     * passes the actual reason as the assertion message so a mismatch shows what it was.
     */
    private void awaitClosed(String reasonPart) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (!connector.isClosed() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertTrue(connector.isClosed());
        assertTrue(connector.closeReason.contains(reasonPart), connector.closeReason);
    }

    @Test
    void framesWrittenTogetherArriveWholeAndInOrder() throws Exception {
        ByteBuffer frames = ByteBuffer.allocate(48);
        // Length 40 at offset 0, command at 4, message id 77 at 8. Jumping to position 40 leaves
        // the rest of the first header as zeros.
        frames.putInt(40).putInt(CommandId.DBSA_CMD_EXECUTE).putLong(77L).position(40);
        frames.putInt(8).putInt(MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_HEART_BEAT).flip();
        peer.write(frames);

        Buffer first = connector.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(first);
        assertEquals(40, first.writeIndex());
        MsgHeader header = new MsgHeader().decodeHeader(first);
        assertEquals(CommandId.DBSA_CMD_EXECUTE, header.getCommandId());
        assertEquals(77L, header.getMsgId());
        Buffer second = connector.received.poll(5, TimeUnit.SECONDS);
        assertNotNull(second);
        assertEquals(8, second.writeIndex());
        assertEquals(MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_HEART_BEAT, second.getInt(4));
    }

    @Test
    void invalidFrameSizeClosesTheConnector() throws Exception {
        // A frame that declares 12 bytes is expected to close the connector, although the 8-byte
        // and 40-byte frames above are accepted.
        peer.write((ByteBuffer) ByteBuffer.allocate(8).putInt(12).putInt(0).flip());
        awaitClosed("Message Size is Invalid 12");
    }

    @Test
    void peerClosingClosesTheConnector() throws Exception {
        // The receiver sees end of stream and must close the connector itself.
        peer.close();
        awaitClosed("socket may be closed by peer");
    }

    @Test
    void closingBeforeFinishConnectClosesTheChannel() throws Exception {
        // This connector skips beforeLogin, finishConnect and registration, yet close must still
        // shut its socket. The peer reading -1 (end of stream) proves that.
        TestConnector fresh = new TestConnector(
                new DbmanproxyDriverChannel(SocketChannel.open(listener.getLocalAddress()), null));
        try (SocketChannel freshPeer = listener.accept()) {
            freshPeer.socket().setSoTimeout(5000);
            fresh.close("connect failed");
            assertTrue(fresh.isClosed());
            assertEquals(-1, freshPeer.socket().getInputStream().read());
        }
    }

    @Test
    void readFullyWithoutATimeoutGivesUpAfterFiveSeconds() throws Exception {
        // The login path calls doLogin, which here reads one byte with a timeout of 0 from a peer
        // that never writes. The test expects an IOException within the 30 s guard rather than an
        // endless wait.
        DbmanproxyDriverChannel channel = new DbmanproxyDriverChannel(
                SocketChannel.open(listener.getLocalAddress()), null) {
            @Override
            public void doLogin(Properties logInfo) throws Exception {
                readFully(ByteBuffer.allocate(1), 0);
            }
        };
        try (SocketChannel silentPeer = listener.accept()) {
            assertEquals("read data timeout timeout(ms) 0", assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> assertThrows(IOException.class, () -> channel.login(new Properties()))).getMessage());
        } finally {
            // The channel belongs to no connector here, so the test closes it itself.
            channel.close();
        }
    }

    @Test
    void receiverIdsWrapWithoutRepeating() {
        // With bounds 1 and 2, the generator hands out 1, then 2, then wraps to 1 again.
        IdGenerator ids = new IdGenerator(1, 2);
        for (long expected : new long[] {1, 2, 1, 2}) {
            assertEquals(expected, ids.nextId());
        }
    }

    @Test
    void sendStampsTheLengthAtOffsetZero() throws Exception {
        // wskip(4) reserves the length slot, then 4 bytes of command and 8 of id fill the 16. send
        // must write 16 into that slot before the bytes reach peer.
        Buffer msg = connector.allocate(16);
        msg.wskip(4).writeInt(CommandId.DBSA_CMD_ECHO).writeLong(5L);
        connector.send(msg, 1000, NetPerfStat.DUMMY);
        ByteBuffer sent = peerReads(16);
        assertEquals(16, sent.getInt(0));
        assertEquals(CommandId.DBSA_CMD_ECHO, sent.getInt(4));
    }

    @Test
    void heartbeatsGoOutAndASilentPeerClosesTheConnector() throws Exception {
        // The first heartbeat is a 40-byte frame with the HEARTBEAT command. Because peer never
        // answers, the connector must close on its own within awaitClosed's 5 s window.
        connector.registHeatbeatTimer(DbmanproxyExecutorHolder.getzCloudTimerExecutor());
        ByteBuffer heartbeat = peerReads(40);
        assertEquals(40, heartbeat.getInt(0));
        assertEquals(CommandId.DBSA_CMD_HEARTBEAT, heartbeat.getInt(4));
        awaitClosed("Peer HeartBeat Timeout");
    }

    @Test
    void closingASessionRemovesItFromItsConnector() throws Exception {
        // createSession stores the session under its id. Closing the session must remove it from
        // the connector, since TestSession.doClose does nothing itself.
        Session session = connector.createSession(new Properties());
        assertEquals(session, connector.getSession(session.getSessionId()));
        session.close();
        assertTrue(session.isClosed());
        assertEquals(0, connector.getSessionsCount());
    }

    /**
     * The caller's connector: keeps what it receives and why it was closed.
     */
    private static class TestConnector extends AbstractConnector {
        /**
         * Filled by the receiver thread and polled with a timeout by the test thread.
         */
        private final BlockingQueue<Buffer> received = new LinkedBlockingQueue<>();

        /**
         * Volatile because it is written by whichever thread closes the connector and read by the
         * test thread.
         */
        private volatile String closeReason;

        private int nextSessionId = 1;

        TestConnector(Channel channel) {
            super(channel);
        }

        @Override
        public Session createSession(Properties properties) {
            Session session = new TestSession(nextSessionId++, this);
            // Putting the session into the inherited sessions map is what lets getSession and
            // getSessionsCount find it.
            sessions.put(session.getSessionId(), session);
            return session;
        }

        @Override
        protected void doReceivedMessage(Buffer msg) {
            received.add(msg);
        }

        @Override
        protected void prepareClose(String reason) {
            closeReason = reason;
        }

        @Override
        protected void closeSessions() {
            getAllSession().forEach(Session::close);
        }
    }

    private static class TestSession extends Session {
        TestSession(int sessionId, Connector connector) {
            super(sessionId, connector, "ds");
        }

        @Override
        protected void doClose() {
        }
    }
}
