/*
 * Holds the 40-byte command header: size, command id, 64-bit message id, session id, flags and
 * four cookie ints. It also defines the type and error-code constants used by the auth-protocol
 * message classes. encodeHeader writes every field except size, skipping its 4 bytes, so the size
 * is not filled in by this class. decodeHeader reads all nine values, size included, in that same
 * order. Flags form a bit set; bit value 16 marks a one-way message and is managed by isOneWay and
 * setOneWay.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

public class MsgHeader {
    public static final int ZCLOUD_PROTOCOL_TYPE_SERVER_ROUTE_NODE = 1;

    /**
     * 客户端与Server之间心跳消息
     */
    public static final int ZCLOUD_PROTOCOL_TYPE_CLIENT_HEART_BEAT = 2;

    public static final int ZCLOUD_PROTOCOL_TYPE_SERVER_AUTH_FACTOR = 3;

    public static final int ZCLOUD_PROTOCOL_TYPE_CLIENT_AUTH_REQUEST = 4;

    /**
     * 操作数据库的相关协议
     */
    public static final int PROTOCOL_TYPE_DATABASE_MSG = 5;

    /**
     * Dbmanproxy相关协议
     */
    public static final int DBMANPROXY_PROTOCOL_TYPE_QUERY_REQUEST = 1;

    /**
     * These values 1 to 5 overlap the ZCLOUD_ types above, so a type number only has meaning
     * together with the message class reading it.
     */
    public static final int DBMANPROXY_PROTOCOL_TYPE_AUTH_RESPONSE = 2;

    public static final int DBMANPROXY_PROTOCOL_TYPE_AUTH_REQUEST = 3;

    public static final int DBMANPROXY_PROTOCOL_TYPE_ERROR_MSG = 4;

    public static final int DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG = 5;

    /**
     * DBManProxy相关异常
     */
    public static final int DBMANPROXY_ERROR_MSG_AUTH_FAILED = 5;

    /**
     * Error codes share the same number space as types; AUTH_FAILED equals DATABASE_MSG at 5.
     */
    public static final int DBMANPROXY_ERROR_MSG_NO_SUCH_DATABASE = 6;

    public static final int DBMANPROXY_ERROR_MSG_PARAM_ERROR = 9;

    public static final int DBMANPROXY_ERROR_MSG_SYSTEM_ERROR = 10;

    /**
     * 4 size + 4 command + 8 msgId + 4 session + 4 flags + 4 x 4 cookies = 40.
     */
    public static final int REQ_HEAD_SIZE = 40;

    public static final int REQ_ZCLOUD_HEAD_SIZE = 8;

    public static final int DBSA_FLAG_ONE_WAY = 16;

    /**
     * Defaults to the header size, so a header-only message reports 40.
     */
    protected int msgSize = REQ_HEAD_SIZE;

    protected int commandId;

    protected long msgId;

    protected int sessionId;

    protected int flags = 0;

    /**
     * Exactly four slots; getCookie or setCookie with an index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    protected int[] cookies = new int[4];

    public MsgHeader() {
    }

    public MsgHeader(int commandId) {
        this.commandId = commandId;
    }

    public void setCookie(int cookieIndex, int cookiesValue) {
        this.cookies[cookieIndex] = cookiesValue;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public int getMsgSize() {
        return this.msgSize;
    }

    public void setMsgSize(int msgSize) {
        this.msgSize = msgSize;
    }

    @Deprecated
    public int getSize() {
        return this.getMsgSize();
    }

    public int getCommandId() {
        return this.commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public long getMsgId() {
        return this.msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getCookie(int cookieIndex) {
        return this.cookies[cookieIndex];
    }

    public final boolean isOneWay() {
        // Tests only bit 16: flags 0x11 gives true and 0x01 gives false.
        return (this.flags & DBSA_FLAG_ONE_WAY) != 0;
    }

    public final void setOneWay(boolean isOneWay) {
        if (isOneWay) {
            this.flags |= DBSA_FLAG_ONE_WAY;
        } else {
            // Clears only the one-way bit and keeps every other flag.
            this.flags &= ~DBSA_FLAG_ONE_WAY;
        }

    }

    /**
     * True if any of the given bits is set, not all: with flags 16, hasFlagSet(17) is true.
     */
    public boolean hasFlagSet(int flags) {
        return (this.flags & flags) != 0;
    }

    public void addFlags(int flags) {
        this.flags |= flags;
    }

    public final MsgHeader encodeHeader(Buffer out) {
        // Leaves the 4-byte size slot unwritten; msgSize is never output by this method.
        out.wskip(4);
        out.writeInt(this.commandId);
        out.writeLong(this.msgId);
        out.writeInt(this.sessionId);
        out.writeInt(this.flags);
        out.writeInt(this.cookies[0]);
        out.writeInt(this.cookies[1]);
        out.writeInt(this.cookies[2]);
        out.writeInt(this.cookies[3]);
        return this;
    }

    public MsgHeader decodeHeader(Buffer inMsg) {
        // A null buffer leaves every field unchanged and the same instance is returned.
        if (inMsg != null) {
            this.msgSize = inMsg.readInt();
            // Keeps only the low 24 bits, so a raw value 0x01000005 becomes command 5.
            this.commandId = inMsg.readInt() & 0xFFFFFF;
            this.msgId = inMsg.readLong();
            this.sessionId = inMsg.readInt();
            this.flags = inMsg.readInt();
            this.cookies[0] = inMsg.readInt();
            this.cookies[1] = inMsg.readInt();
            this.cookies[2] = inMsg.readInt();
            this.cookies[3] = inMsg.readInt();
        }

        return this;
    }
}
