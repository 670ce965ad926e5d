/*
 * Reads the 8-byte header from the start of the backing array, whatever the buffer's position,
 * then leaves the buffer positioned at the body.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import java.nio.ByteBuffer;
import java.util.Objects;

public class DbmanproxydriverBaseMsg extends DbmanproxydriverAuthMsg {
    public void decode(ByteBuffer msgbuf) {
        ByteBuffer tmpByteBuff = ByteBuffer.wrap(msgbuf.array());
        this.setMsgLength(Objects.requireNonNull(tmpByteBuff).getInt());
        this.setMsgType(Objects.requireNonNull(tmpByteBuff).getInt());
        Objects.requireNonNull(msgbuf).position(PROTOCOL_HEADER_LENGTH);
    }
}
