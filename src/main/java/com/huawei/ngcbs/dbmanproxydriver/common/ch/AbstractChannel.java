/*
 * Wraps a non-blocking channel that exchanges length-prefixed frames, where the first four bytes
 * of the head give the size of the whole frame, head included. regist puts the channel on a shared
 * reactor selector with itself as the attachment, and onMessage passes each complete frame to the
 * Connector handler. A private inner selector lets write, readFully and readOnMessage wait on this
 * one channel with a timeout. setAllocator must run before any read because it creates the head
 * buffers, and the lock keeps writes from interleaving and keeps close from running during a
 * write.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.ch;

import com.huawei.ngcbs.dbmanproxydriver.common.BuffAllocator;
import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.NetPerfStat;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Clock;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

/**
 * SQL-Agent消息通道实现抽象类
 */
public abstract class AbstractChannel implements Channel {
    /**
     * Serializes write and close; the read methods do not take it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final SelectableChannel delegate;
    private final WritableByteChannel wirteDelegate;
    private final ReadableByteChannel readDelegate;
    protected BuffAllocator allocator;
    private Connector handler;
    /**
     * 共享message head的buffer。
     */
    private ByteBuffer shareHeadBuffer;
    private ByteBuffer shareZCloudHeadBuffer;
    private Selector innerSelector;
    private SelectionKey innerSelectKey;
    /**
     * 正在接收的message的共享buffer。
     */
    private volatile ByteBuffer shareBuffer;
    /**
     * Key on the reactor selector; null until regist and again after close.
     */
    private volatile SelectionKey reactorSk;
    private String idString = "Uninit";

    /**
     * Socket options are set only for a SocketChannel; any other type uses String.valueOf as its
     * identity. Non-blocking mode must be set before register, which rejects blocking channels.
     * Without a selector argument, a new inner selector is opened for this channel alone.
     */
    public AbstractChannel(SelectableChannel delegate, Selector selector) throws IOException {
        this.delegate = delegate;
        if (this.delegate instanceof SocketChannel) {
            SocketChannel socketChannel = (SocketChannel) this.delegate;
            socketChannel.configureBlocking(false);
            socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 1024 * 1024 * 2);
            socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, 1024 * 1024 * 2);
            idString = buildIdentityStr(socketChannel);
        } else {
            idString = String.valueOf(delegate);
        }
        this.delegate.configureBlocking(false);
        if (this.delegate instanceof WritableByteChannel && this.delegate instanceof ReadableByteChannel) {
            this.wirteDelegate = (WritableByteChannel) this.delegate;
            this.readDelegate = (ReadableByteChannel) this.delegate;
            this.innerSelector = selector == null ? Selector.open() : selector;
            // OP_WRITE is the interest that write waits on; the read helpers switch the key to
            // OP_READ.
            this.innerSelectKey = this.delegate.register(this.innerSelector, SelectionKey.OP_WRITE);
        } else {
            throw new IOException("SelectableChannel must be instance of WritableByteChannel and ReadableByteChannel");
        }
    }

    /**
     * 发送数据
     *
     * @param msg
     * @param timeout 发送超时
     * @param stat
     * @throws IOException
     */
    @Override
    public void write(Buffer msg, long timeout, NetPerfStat stat) throws IOException {
        write(msg.nioBuffer(), timeout, stat);
    }

    /**
     * 提供发送原生nio buffer的实现
     *
     * @param nioBuff
     * @param timeout 如果指定时间没有发送完则抛出异常
     * @param stat
     * @throws IOException 如果没有指定时长写完则抛出异常
     */
    public void write(ByteBuffer nioBuff, long timeout, NetPerfStat stat) throws IOException {
        WritableByteChannel channel = this.wirteDelegate;
        int len = nioBuff.remaining();
        // startLock is called before lock() and startSend after it, so the two marks bracket the
        // wait for the lock.
        stat.startLock();
        lock.lock();
        try {
            stat.startSend();
            Clock clock = Clock.create(timeout);
            // One direct write comes first, and if the socket takes everything, no select is
            // needed. Otherwise the loop waits for writability and keeps writing from the buffer's
            // position. For example, with len 1000 and 600 sent at first, further writes totalling
            // 400 must finish before the clock runs out, or IOException is thrown and endSend is
            // never called.
            int sendCount = channel.write(nioBuff);
            if (sendCount >= len) {
                stat.endSend();
            }
            else {
                do {
                    // The +1 keeps the argument above zero when remainMillis returns 0, since
                    // select(0) waits without limit. Selected keys are cleared so that the next
                    // select can report readiness again.
                    if (this.innerSelector.select(clock.remainMillis() + 1) != 0) {
                        this.innerSelector.selectedKeys().clear();
                        if (this.innerSelectKey.isWritable()) {
                            sendCount += channel.write(nioBuff);
                        }
                    }
                } while (sendCount < len && !clock.isTimeout());
                if (sendCount < len) {
                    throw new IOException("write  data timeout timeout(ms) " + timeout);
                }
                stat.endSend();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 从通道中读取数据，该数据以Header的前4个字节的值作为整个消息的长度来读取。
     *
     * @throws IOException
     */
    @Override
    public void onMessage() throws IOException {
        // Called when the reactor finds the channel readable. A partly read frame is kept in
        // shareBuffer between calls, so each call resumes where the last one stopped. The loop
        // ends when a read returns 0 or -1. End of stream throws, so the reactor drops the channel.
        ReadableByteChannel channel = this.readDelegate;
        ByteBuffer nioMsg;
        ByteBuffer head = shareZCloudHeadBuffer;
        int rcvCount;

        do {
            nioMsg = shareBuffer;
            if (nioMsg == null) {
                rcvCount = channel.read(head);
                if (!head.hasRemaining()) {
                    int msgSize = head.getInt(0);
                    // 不能大于一个较大的值。
                    if ((msgSize < MsgHeader.REQ_HEAD_SIZE && msgSize != MsgHeader.REQ_ZCLOUD_HEAD_SIZE) || msgSize > 50000000) {
                        throw new IOException("Message Size is Invalid " + msgSize);
                    }
                    head.flip();
                    // The head bytes are copied in first, so the delivered buffer holds the whole
                    // frame. For example, msgSize 100 gives capacity 108 and limit 100, and later
                    // reads fill from the end of the head up to 100.
                    nioMsg = shareBuffer = allocator.allocatNio(msgSize + 8);
                    nioMsg.limit(msgSize);
                    nioMsg.put(head);
                    head.clear();
                    // 进入下次循环
                }
            } else {
                rcvCount = channel.read(nioMsg);

                if (!nioMsg.hasRemaining()) {
                    nioMsg.flip();
                    // shareBuffer is cleared before the handler runs, so the next pass of the loop
                    // starts reading a new head.
                    shareBuffer = null;
                    Buffer wrap = allocator.wrap(nioMsg);
                    handler.onMessage(wrap);
                }
            }
        } while (rcvCount > 0);
        if (rcvCount < 0) {
            throw new IOException("socket may be closed by peer");
        }
    }

    /**
     * 读取数据到指定缓冲区，直到读满或超时
     *
     * @param outBuffer
     * @param timeout
     */
    protected void readFully(ByteBuffer outBuffer, long timeout) throws IOException {
        ReadableByteChannel channel = this.readDelegate;
        // One read with no waiting; if that fills the buffer, the method returns at once and no
        // timeout applies.
        channel.read(outBuffer);

        if (!outBuffer.hasRemaining()) {
            return;
        }
        // The clock falls back to 5000 ms when timeout is not positive, and select waits only for
        // what is left of it.
        Clock clock = Clock.create(timeout <= 0 ? 5000 : timeout);
        this.innerSelectKey.interestOps(SelectionKey.OP_READ);
        do {
            this.innerSelector.select(clock.remainMillis() + 1);
            this.innerSelector.selectedKeys().clear();
            if (this.innerSelectKey.isReadable()) {
                int rcved = channel.read(outBuffer);
                if (rcved < 0) {
                    throw new IOException("socket may be closed by peer");
                }
            }

        } while (outBuffer.remaining() > 0 && !clock.isTimeout());

        if (outBuffer.hasRemaining()) {
            throw new IOException("read data timeout timeout(ms) " + timeout);
        }
    }

    /**
     * 从通道中读取数据，该数据以Header的前4个字节的值作为整个消息的长度来读取。
     *
     * @throws IOException
     * @return
     */
    public ByteBuffer readOnMessage() throws IOException {
        // Reads one frame into a fresh buffer, not the shared one. If the peer closes first, it
        // returns null when the head was incomplete, or else the unflipped partial buffer. While
        // nothing arrives it waits for the socket, and throws after 5000 ms in all.
        Clock clock = Clock.create(5000);
        ReadableByteChannel channel = this.readDelegate;
        ByteBuffer head = shareZCloudHeadBuffer;
        ByteBuffer buff = null;
        ByteBuffer nioMsg = null;
        int rcvCount;

        do {
            nioMsg = buff;
            if (nioMsg == null) {
                rcvCount = channel.read(head);
                if (!head.hasRemaining()) {
                    int msgSize = head.getInt(0);
                    // 不能小于消息头长度，也不能大于一个较大的值。
                    if (msgSize < head.capacity() || msgSize > 50000000) {
                        throw new IOException("Message Size is Invalid " + msgSize);
                    }
                    head.flip();
                    nioMsg = buff = allocator.allocatNio(msgSize);
                    nioMsg.limit(msgSize);
                    nioMsg.put(head);
                    head.clear();
                    // 进入下次循环
                }
            } else {
                rcvCount = channel.read(nioMsg);

                if (!nioMsg.hasRemaining()) {
                    nioMsg.flip();
                    return nioMsg;
                }
            }
            if (rcvCount == 0) {
                if (clock.isTimeout()) {
                    throw new IOException("read data timeout timeout(ms) 5000");
                }
                // Read interest only for the wait, so that write still waits for socket space.
                this.innerSelectKey.interestOps(SelectionKey.OP_READ);
                this.innerSelector.select(clock.remainMillis() + 1);
                this.innerSelector.selectedKeys().clear();
                this.innerSelectKey.interestOps(SelectionKey.OP_WRITE);
            }
        } while (rcvCount >= 0);
        return nioMsg;
    }

    /**
     * 分配Message消息缓冲区
     *
     * @param capacity
     * @return
     */
    @Override
    public final Buffer allocate(int capacity) {
        return allocator.allocat(capacity);
    }

    public final ByteBuffer allocateNio(int capacity) {
        return allocator.allocatNio(capacity);
    }

    /**
     * 将通道注册到Selector上，并设置该通道触发读事件时的处理器Connector，且把该通道作为Selector的attachment对象
     *
     * @param selector
     * @param handler
     * @throws ClosedChannelException
     */
    @Override
    public void regist(Selector selector, Connector handler) throws ClosedChannelException {
        // handler is set before register, so it is in place when the reactor first finds the
        // channel readable and calls onMessage through the attachment.
        this.handler = handler;
        this.reactorSk = this.delegate.register(selector, SelectionKey.OP_READ, this);
    }

    /**
     * 在通道上建立一个会话
     *
     * @param properties 属性列表
     * @throws Exception
     */
    @Override
    public void login(Properties properties) throws Exception {
        doLogin(properties);
        // Registering again with a selector the channel already uses returns the same key with its
        // interest reset to OP_WRITE. write relies on that interest after the reads done in
        // doLogin.
        this.innerSelectKey = this.delegate.register(this.innerSelector, SelectionKey.OP_WRITE);
    }

    protected abstract void doLogin(Properties properties) throws Exception;

    /**
     * Runs under the lock, so it waits for any write in progress. Both keys are nulled before they
     * are cancelled, the channel and inner selector are closed quietly, and dropping shareBuffer
     * discards a half-read frame.
     */
    @Override
    public void close() {
        Utils.print("Close Channel " + identifyString());
        lock.lock();
        try {
            SelectionKey cancelKey = this.reactorSk;
            this.reactorSk = null;
            if (null != cancelKey) {
                cancelKey.cancel();
            }
            cancelKey = this.innerSelectKey;
            this.innerSelectKey = null;
            if (null != cancelKey) {
                cancelKey.cancel();
            }

            Utils.closeQuietly(this.delegate);
            Utils.closeQuietly(this.innerSelector);
            this.innerSelector = null;
            this.shareBuffer = null;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Connector getHandler() {
        return handler;
    }

    @Override
    public String identifyString() {
        return idString;
    }

    /**
     * Both head buffers come from the allocator. onMessage and readOnMessage read into the same
     * shareZCloudHeadBuffer, so their reads must not overlap.
     */
    protected final void setAllocator(BuffAllocator allocator) {
        this.allocator = allocator;
        this.shareHeadBuffer = allocator.allocatNio(MsgHeader.REQ_HEAD_SIZE);
        this.shareZCloudHeadBuffer = allocator.allocatNio(MsgHeader.REQ_ZCLOUD_HEAD_SIZE);
    }

    /**
     * Produces localHost:localPort->remoteHost:remotePort from the channel's IP socket addresses.
     */
    private String buildIdentityStr(SocketChannel channel) throws IOException {
        InetSocketAddress la = (InetSocketAddress) channel.getLocalAddress();
        InetSocketAddress ra = (InetSocketAddress) channel.getRemoteAddress();
        return la.getAddress().getHostAddress() + ':' + la.getPort() + "->" + ra.getAddress().getHostAddress() + ':'
                + ra.getPort();
    }

    public String getAddress() throws SQLException {
        // The cast is unchecked, so a delegate that is not a SocketChannel throws
        // ClassCastException.
        SocketChannel socketChannel = (SocketChannel) this.delegate;
        return Utils.getAddress(socketChannel.socket());
    }
}
