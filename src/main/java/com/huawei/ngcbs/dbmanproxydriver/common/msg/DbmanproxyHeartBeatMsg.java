/*
 * Represents a header-only message in the 8-byte auth framing: a 4-byte length followed by a
 * 4-byte type. The default constructor gives the heartbeat type and a length equal to the header
 * itself, so a default instance encodes to exactly 8 bytes with no body. The class declares its
 * own copies of the two fields and overrides every method that touches them. As a result, the
 * inherited private fields are never read or written through this class.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.nio.ByteBuffer;

public class DbmanproxyHeartBeatMsg extends DbmanproxydriverAuthMsg {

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
    public DbmanproxyHeartBeatMsg() {
        this.msgType = MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_HEART_BEAT;

        // The length counts the header itself, so a message with no body has length 8.
        this.msgLength = DbmanproxyHeartBeatMsg.PROTOCOL_HEADER_LENGTH;
    }

    /**
     * 构造方法
     *
     * @param msgType   msgType
     * @param msgLength msgLength
     */
    public DbmanproxyHeartBeatMsg(int msgType, int msgLength) {
        this.msgType = msgType;
        this.msgLength = msgLength;
    }

    /**
     * Decode公共消息头
     *
     * @param msgbuf Message Buffer
     */
    @Override
    protected void decodeHeader(ByteBuffer msgbuf) {
        // Reads from the buffer's current position, length first and then type, advancing 8 bytes.
        // It throws BufferUnderflowException when fewer than 8 bytes remain.
        msgLength = msgbuf.getInt();
        msgType = msgbuf.getInt();
    }

    /**
     * 获取消息类型
     *
     * @return 消息类型
     */
    @Override
    public int getMsgType() {
        return this.msgType;
    }

    /**
     * 设置消息类型
     *
     * @param msgType msgType
     */
    @Override
    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * 获取消息长度
     *
     * @return 消息长度
     */
    @Override
    public int getMsgLength() {
        return this.msgLength;
    }

    /**
     * 设置消息长度
     *
     * @param msgLength msgLength
     */
    @Override
    public void setMsgLength(int msgLength) {
        this.msgLength = msgLength;
    }

    /**
     * Encode公共消息头
     *
     * @param msg Message Buffer
     */
    @Override
    public void encodeHeader(Buffer msg) {
        // Length is written before type, the same order decodeHeader reads them back. For a
        // default instance this writes 8 and then 2.
        msg.writeInt(msgLength);
        msg.writeInt(msgType);
    }

    /**
     * 消息toString
     *
     * @return Message String
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints only the two header fields. A default instance gives ZCloudAuthMsg{msgType=2,
        // msgLength=8}.
        builder.append("ZCloudAuthMsg{").append("msgType=").append(msgType).append(", msgLength=").append(msgLength)
                .append('}');
        return builder.toString();
    }
}
