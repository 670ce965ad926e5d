/*
 * Abstract base for auth-protocol messages framed by an 8-byte header: a 4-byte total length
 * covering header plus body, then a 4-byte type. Subclasses read the header from a received
 * ByteBuffer with decodeHeader and then parse their body starting at offset 8. When sending, they
 * either call encodeHeader or write the same two ints themselves.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.nio.ByteBuffer;
import java.util.Objects;

public abstract class DbmanproxydriverAuthMsg {

    /**
     * SIZE_MSG_LENGTH plus SIZE_MSG_TYPE, 4 + 4 = 8; subclasses also use it as the offset where
     * the body starts.
     */
    public static final int PROTOCOL_HEADER_LENGTH = 8;

    public static final int SIZE_MSG_LENGTH = 4;

    public static final int SIZE_MSG_TYPE = 4;

    public static final int OFFSET_MSG = 8;

    public static final int LOGIN_AUTH_MSG_SIZE = 768;

    /**
     * 01、消息类型
     */
    private int msgType = 0;

    /**
     * 02、消息长度。包含消息头和消息体所有数据。
     */
    private int msgLength = 0;

    /**
     * 构造方法
     */
    public DbmanproxydriverAuthMsg() {}

    /**
     * 构造方法
     *
     * @param msgType   msgType
     * @param msgLength msgLength
     */
    public DbmanproxydriverAuthMsg(int msgType, int msgLength) {
        this.msgType = msgType;
        this.msgLength = msgLength;
    }

    /**
     * Decode公共消息头
     *
     * @param msgbuf Message Buffer
     */
    protected void decodeHeader(ByteBuffer msgbuf) {
        // Reads length and then type from the current position, advancing 8 bytes. A null buffer
        // throws NullPointerException before anything is read.
        msgLength = Objects.requireNonNull(msgbuf).getInt();
        msgType = Objects.requireNonNull(msgbuf).getInt();
    }

    /**
     * 获取消息类型
     *
     * @return 消息类型
     */
    public int getMsgType() {
        return this.msgType;
    }

    /**
     * 设置消息类型
     *
     * @param msgType msgType
     */
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * 获取消息长度
     *
     * @return 消息长度
     */
    public int getMsgLength() {
        return this.msgLength;
    }

    /**
     * 设置消息长度
     *
     * @param msgLength msgLength
     */
    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    /**
     * Encode公共消息头
     *
     * @param msg Message Buffer
     */
    public void encodeHeader(Buffer msg) {
        // Writes in the same length-then-type order that decodeHeader expects.
        msg.writeInt(msgLength);
        msg.writeInt(msgType);
    }
}
