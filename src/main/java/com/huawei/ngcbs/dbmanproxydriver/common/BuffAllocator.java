/*
 * Creates Buffer and ByteBuffer instances that all use the same byte order, and wraps existing NIO
 * buffers as Buffers.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BuffAllocator {

    private final ByteOrder order;

    public BuffAllocator(ByteOrder order) {
        this.order = order;
    }

    public Buffer allocat(int initialCapacity) {
        return new Buffer(initialCapacity).order(order);
    }

    public ByteBuffer allocatNio(int capacity) {
        return ByteBuffer.allocate(capacity).order(order);
    }

    public Buffer wrap(ByteBuffer inBuff) {
        int position = inBuff.position();
        int limit = inBuff.limit();
        Buffer result;
        // A direct buffer has no accessible array, so its readable bytes are copied into a new
        // array at the same indices. For example, position 4 and limit 10 copy 6 bytes into slots
        // 4 to 9, with read index 4 and write index 10. The get call also moves the source
        // position to its limit.
        if (inBuff.isDirect()) {
            result = new Buffer(limit)
                    .writeIndex(limit)
                    .readIndex(position)
                    .order(order);
            inBuff.get(result.array(), position, Math.subtractExact(limit, position));
        } else {
            // A heap buffer's backing array is wrapped without copying, so the result shares bytes
            // with inBuff, and inBuff's position is left unchanged.
            result = new Buffer(inBuff.array())
                    .writeIndex(limit)
                    .readIndex(position)
                    .order(order);
        }

        return result;
    }

    public ByteOrder getOrder() {
        return order;
    }

}
