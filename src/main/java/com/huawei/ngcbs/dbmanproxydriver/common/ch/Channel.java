package com.huawei.ngcbs.dbmanproxydriver.common.ch;

import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.NetPerfStat;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.util.Properties;

/**
 * 对SocketChannel的封装
 *
 */
public interface Channel extends Closeable {
    /**
     * 600000 ms, that is 10 minutes.
     */
    long MAX_WRITE_TIMEOUT = 10 * 60 * 1000;
    int LOGIN_HAND_SHAK_SIZE = 128;
    int BYTE_ORDER_MARK = 0x01020304;
    int LOGIN_AUTH_MSG_SIZE = 768;

    /**
     * 建立一个会话
     *
     * @param properties 属性列表
     * @throws Exception
     */
    void login(Properties properties) throws Exception;

    /**
     * 向通道写入数据
     *
     * @param msg 被发送的数据
     * @param timeout 发送超时
     * @param stat
     * @throws IOException
     */
    void write(Buffer msg, long timeout, NetPerfStat stat) throws IOException;

    /**
     * Reads what is available and hands each complete frame to the handler. A call may deliver
     * zero, one or several frames.
     */
    void onMessage() throws IOException;

    /**
     * 分配Message消息缓冲区，即包括Header部分+数据体部分
     *
     * @param capacity 消息内容的长度。
     * @return
     */
    Buffer allocate(int capacity);

    /**
     * 将通道注册到Selector上
     *
     * @param selector
     * @param handler 处理器
     * @throws ClosedChannelException
     */
    void regist(Selector selector, Connector handler) throws ClosedChannelException;

    Connector getHandler();

    String identifyString();
}
