/*
 * Round-trips the driver's wire formats in memory, with no socket involved. It covers Buffer in
 * both byte orders, including growth, packed C strings and read bounds, and wrapping a direct
 * ByteBuffer. It also covers the port response codec, the request header and the 8-byte heartbeat
 * header.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxyHeartBeatMsg;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetPortResponse;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import org.junit.jupiter.api.Test;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class WireFormatTest {
    @Test
    void bufferRoundTripsInBothByteOrders() {
        for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
            // Capacity starts at 4 but 28 bytes get written, so the buffer must grow; the capacity
            // assertion below checks that.
            Buffer buf = new BuffAllocator(order).allocat(4);
            buf.writeInt(0x01020304).writeLong(-2L);
            // The first stored byte of 0x01020304 is the high byte 1 in big-endian order and the
            // low byte 4 in little-endian order.
            assertEquals(order == ByteOrder.BIG_ENDIAN ? 1 : 4, buf.getByte(0));
            // Reading through nioBuffer gives the same int in both orders, so the view carries the
            // Buffer's byte order.
            assertEquals(0x01020304, buf.nioBuffer().getInt(0));
            // "abc" plus its terminator is already 4 bytes, so no padding is added and the call
            // returns 4.
            assertEquals(4, buf.writePack4CStr("abc", StandardCharsets.UTF_8));
            buf.writePack4CStrWithLen("hello", StandardCharsets.UTF_8);
            // 4 + 8, then "abc\0", then length 6 and "hello\0" padded to 8.
            assertEquals(28, buf.writeIndex());
            assertTrue(buf.getCapacity() >= 28);

            assertEquals(0x01020304, buf.readInt());
            assertEquals(-2L, buf.readLong());
            assertEquals("abc", buf.readPack4CStr(StandardCharsets.UTF_8));
            assertEquals("hello", buf.readPack4CstrWithSize(StandardCharsets.UTF_8));
            // Reads stop at the 28 written bytes, not at the capacity.
            assertThrows(BufferUnderflowException.class, buf::readByte);
            // An int at 26 would need bytes 26 to 29, two past the end of what was written.
            assertThrows(IndexOutOfBoundsException.class, () -> buf.getInt(26));
        }
    }

    @Test
    void wrappingADirectBufferKeepsItsBytesAtTheirIndex() {
        ByteBuffer direct = ByteBuffer.allocateDirect(8).putInt(1).putInt(2);
        direct.flip().position(4);
        // Wrapping keeps the source's position: reading starts at byte 4 and gives 2, not 1.
        Buffer wrapped = new BuffAllocator(ByteOrder.BIG_ENDIAN).wrap(direct);
        assertEquals(2, wrapped.readInt());
    }

    @Test
    void portResponseDecodesAsValidOfItsType() throws Exception {
        JSONObject route = new JSONObject();
        route.put("dbport", 7);
        Buffer buf = new BuffAllocator(ByteOrder.BIG_ENDIAN).allocat(64);
        // The JSON route is encoded and then decoded from the same bytes; validMessage is expected
        // true for this message type.
        new DbmanproxydriverGetPortResponse().encode(buf, route);
        DbmanproxydriverGetPortResponse got = new DbmanproxydriverGetPortResponse();
        got.decode(buf.nioBuffer());
        assertEquals(7, got.getDbPort());
        assertTrue(got.validMessage());
    }

    @Test
    void msgHeaderRoundTripsItsFortyBytes() {
        // The top byte set here is not part of the decoded command id, which comes back as plain
        // EXECUTE.
        MsgHeader sent = new MsgHeader(0x7F000000 | CommandId.DBSA_CMD_EXECUTE);
        sent.setMsgId(123456789012L);
        sent.setSessionId(9);
        sent.setCookie(3, 44);
        sent.setOneWay(true);
        Buffer buf = new BuffAllocator(ByteOrder.BIG_ENDIAN).allocat(MsgHeader.REQ_HEAD_SIZE);
        sent.encodeHeader(buf);
        // encodeHeader leaves the size slot to the caller, so the test stamps the written length
        // there, as send does for real messages.
        buf.putInt(0, buf.writeIndex());

        MsgHeader got = new MsgHeader().decodeHeader(buf);
        assertEquals(MsgHeader.REQ_HEAD_SIZE, got.getMsgSize());
        assertEquals(CommandId.DBSA_CMD_EXECUTE, got.getCommandId());
        assertEquals(123456789012L, got.getMsgId());
        assertEquals(9, got.getSessionId());
        assertEquals(44, got.getCookie(3));
        assertTrue(got.isOneWay());
        got.setOneWay(false);
        assertFalse(got.isOneWay());
    }

    @Test
    void dbmanproxyHeartbeatIsAnEightByteHeader() {
        Buffer buf = new BuffAllocator(ByteOrder.BIG_ENDIAN).allocat(8);
        // Unlike MsgHeader, this header writes its own size of 8 at offset 0.
        new DbmanproxyHeartBeatMsg().encodeHeader(buf);
        assertEquals(8, buf.writeIndex());
        assertEquals(8, buf.getInt(0));
        assertEquals(MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_HEART_BEAT, buf.getInt(4));
    }
}
