/*
 * Growable byte array with separate write and read cursors that serializes and parses primitives,
 * raw bytes and strings in a chosen byte order, big-endian by default. Sequential write methods
 * append at writeIndex and grow the array through checkCapacityAndExtend. Put methods write at an
 * absolute index without moving writeIndex, which suits filling in a value after later data is
 * written. Read methods consume from readIndex and get methods peek at an absolute index, and both
 * only allow bytes below writeIndex, so data becomes readable only once writeIndex covers it. The
 * Pack4 variants pad each string or byte run to a multiple of four bytes and their readers skip
 * the same padded length, so writer and reader must use matching variants.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

public class Buffer {
    /**
     * Table indexed by a digit's value; dump uses only the first sixteen entries, which gives
     * upper-case hex.
     */
    private static final char[] DIGITS = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
        'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
        'U', 'V', 'W', 'X', 'Y', 'Z',
    };

    /**
     * Replaced by a larger copy on growth, so arrays or wrappers taken earlier through array() or
     * nioBuffer() stop seeing later writes once that happens.
     */
    private byte[] bytes;
    /**
     * End of written data; every read and get is bounded by this, not by capacity.
     */
    private int writeIndex; // all position index from 0
    /**
     * Kept at or below writeIndex by the read checks, except after readAlignPack4, which does not
     * check.
     */
    private int readIndex; // all position index from 0
    /**
     * Mirrors bytes.length and is set together with the array on every resize.
     */
    private int capacity;
    /**
     * Set by order(ByteOrder), where any order other than BIG_ENDIAN counts as little-endian.
     */
    private boolean bigEndian = true; // default

    /**
     * Allocates a zeroed array of exactly the given size.
     */
    public Buffer(int capacity) {
        this.capacity = capacity;
        this.bytes = new byte[this.capacity];
        this.writeIndex = 0;
        this.readIndex = 0;
    }

    /**
     * Uses the given array directly rather than copying it; writeIndex starts at 0, so its
     * existing contents cannot be read until writeIndex(int) moves past them.
     */
    public Buffer(byte[] src) {
        this.bytes = src;
        this.capacity = src.length;
        this.writeIndex = 0;
        this.readIndex = 0;
    }

    /**
     * Rounds up to the next multiple of four by adding 3 and clearing the two low bits: 5 gives 8,
     * 8 stays 8, 0 stays 0.
     */
    public static int alignPack4(int sz) {
        return (sz + 3) & 0xFFFFFFFC;
    }

    /**
     * Only rewinds both cursors; earlier bytes stay in the array and capacity is kept.
     */
    public Buffer clear() {
        this.writeIndex = 0;
        this.readIndex = 0;
        return this;
    }

    /**
     * Returns the number of data bytes, not the padded size; a null or empty Blob writes nothing
     * and returns 0. Blob positions start at 1, hence getBytes(1, ...).
     */
    public int writePack4(Blob blob) throws SQLException {
        if (null == blob || 0 == blob.length()) {
            return 0;
        }
        byte[] data = blob.getBytes(1, (int) blob.length());
        writePack4(data);
        return data.length;
    }

    /**
     * Pads the whole array to a multiple of four bytes.
     */
    public Buffer writePack4(byte[] src) {
        writePack4(src, 0, src.length);
        return this;
    }

    /**
     * Can move the cursor either way; moving it forward first grows the array so the new end has
     * storage, and the skipped bytes then count as readable.
     */
    public Buffer writeIndex(int writeIndex) {
        checkCapacityAndExtend(writeIndex, 0);
        this.writeIndex = writeIndex;
        return this;
    }

    /**
     * Copies len bytes but advances by the padded length, so len 5 copies 5 bytes and moves
     * writeIndex by 8; the padding bytes are not written here.
     */
    private void writePack4(byte[] src, int offset, int len) {
        int pack4 = alignPack4(len);
        checkCapacityAndExtend(writeIndex, pack4);
        System.arraycopy(src, offset, this.bytes, writeIndex, len);
        writeIndex += pack4;
    }

    /**
     * Reads the whole Clob as one String, starting at position 1, and hands it to
     * writePack4(String, Charset); null or empty returns 0.
     */
    public int writePack4(Clob clob, Charset charset) throws SQLException {
        if (null == clob || 0 == clob.length()) {
            return 0;
        }
        String clobStr = clob.getSubString(1, (int) clob.length());
        return writePack4(clobStr, charset);
    }

    /**
     * Returns the encoded byte count without the padding, and adds no terminating zero, unlike
     * writePack4CStr.
     */
    public int writePack4(String str, Charset charset) {
        ByteBuffer data = charset.encode(str);
        // remaining() is the encoded length; the backing array can be longer, so only len bytes
        // are copied.
        int len = data.remaining();
        writePack4(data.array(), 0, len);
        return len;
    }

    public Buffer order(ByteOrder byteOrder) {
        this.bigEndian = (byteOrder == ByteOrder.BIG_ENDIAN);
        return this;
    }

    public ByteOrder order() {
        return (this.bigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reserves size bytes, growing if needed, without writing them, leaving room that a put call
     * can fill later.
     */
    public Buffer wskip(int size) {
        checkCapacityAndExtend(writeIndex, size);
        writeIndex += size;
        return this;
    }

    /**
     * Throws IndexOutOfBoundsException if fewer than size written bytes remain after readIndex.
     */
    public Buffer rskip(int size) {
        checkIndexForRead(this.readIndex, size);
        this.readIndex += size;
        return this;
    }

    public int readIndex() {
        return this.readIndex;
    }

    /**
     * Accepts any index from 0 up to and including writeIndex.
     */
    public Buffer readIndex(int readIndex) {
        checkIndexForRead(readIndex, 0);
        this.readIndex = readIndex;
        return this;
    }

    /**
     * Skips the padding after a Pack4 field without a bounds check, so any overrun is reported by
     * the next read.
     */
    public Buffer readAlignPack4() {
        this.readIndex = alignPack4(this.readIndex);
        return this;
    }

    /**
     * Put methods write at an absolute index and grow the array if needed but never move
     * writeIndex; a value put beyond writeIndex is readable only after writeIndex is moved over
     * it.
     */
    public Buffer putByte(int index, byte val) {
        checkCapacityAndExtend(index, 1);
        this.bytes[index] = val;
        return this;
    }

    public Buffer putShort(int index, short val) {
        checkCapacityAndExtend(index, 2);
        if (bigEndian) {
            writeShortBE(this.bytes, index, val);
        } else {
            writeShortLE(this.bytes, index, val);
        }
        return this;
    }

    public Buffer putInt(int index, int val) {
        checkCapacityAndExtend(index, 4);
        if (bigEndian) {
            writeIntBE(this.bytes, index, val);
        } else {
            writeIntLE(this.bytes, index, val);
        }
        return this;
    }

    public Buffer putLong(int index, long val) {
        checkCapacityAndExtend(index, 8);
        if (bigEndian) {
            writeLongBE(this.bytes, index, val);
        } else {
            writeLongLE(this.bytes, index, val);
        }
        return this;
    }

    /**
     * Stores the raw IEEE 754 bits, so NaN bit patterns are kept as they are.
     */
    public Buffer putFloat(int index, float val) {
        checkCapacityAndExtend(index, 4);
        if (bigEndian) {
            writeIntBE(this.bytes, index, Float.floatToRawIntBits(val));
        } else {
            writeIntLE(this.bytes, index, Float.floatToRawIntBits(val));
        }
        return this;
    }

    public Buffer putDouble(int index, double val) {
        checkCapacityAndExtend(index, 8);
        if (bigEndian) {
            writeLongBE(this.bytes, index, Double.doubleToRawLongBits(val));
        } else {
            writeLongLE(this.bytes, index, Double.doubleToRawLongBits(val));
        }
        return this;
    }

    /**
     * Write methods grow first, then encode at writeIndex and advance it by the value's width.
     */
    public Buffer writeByte(byte val) {
        checkCapacityAndExtend(writeIndex, 1);
        this.bytes[this.writeIndex++] = val;
        return this;
    }

    public Buffer writeShort(short val) {
        int index = this.writeIndex;
        checkCapacityAndExtend(index, 2);
        if (bigEndian) {
            writeShortBE(this.bytes, index, val);
        } else {
            writeShortLE(this.bytes, index, val);
        }
        this.writeIndex += 2;
        return this;
    }

    public Buffer writeInt(int val) {
        int index = this.writeIndex;
        checkCapacityAndExtend(index, 4);
        if (bigEndian) {
            writeIntBE(this.bytes, index, val);
        } else {
            writeIntLE(this.bytes, index, val);
        }
        this.writeIndex += 4;
        return this;
    }

    public Buffer writeLong(long val) {
        int index = this.writeIndex;
        checkCapacityAndExtend(index, 8);
        if (bigEndian) {
            writeLongBE(this.bytes, index, val);
        } else {
            writeLongLE(this.bytes, index, val);
        }
        this.writeIndex += 8;
        return this;
    }

    public Buffer writeFloat(float val) {
        int index = this.writeIndex;
        checkCapacityAndExtend(index, 4);
        if (bigEndian) {
            writeIntBE(this.bytes, index, Float.floatToRawIntBits(val));
        } else {
            writeIntLE(this.bytes, index, Float.floatToRawIntBits(val));
        }
        this.writeIndex += 4;
        return this;
    }

    public Buffer writeDouble(double val) {
        checkCapacityAndExtend(writeIndex, 8);
        if (bigEndian) {
            writeLongBE(this.bytes, writeIndex, Double.doubleToRawLongBits(val));
        } else {
            writeLongLE(this.bytes, writeIndex, Double.doubleToRawLongBits(val));
        }
        writeIndex += 8;
        return this;
    }

    /**
     * Read methods take their start from nextGetIndexForRead, which advances readIndex before
     * decoding and throws BufferUnderflowException when too few written bytes remain.
     */
    public byte readByte() {
        return this.bytes[nextGetIndexForRead(1)];
    }

    public short readShort() {
        int theReadIndex = nextGetIndexForRead(2);
        if (bigEndian) {
            return readShortBE(this.bytes, theReadIndex);
        } else {
            return readShortLE(this.bytes, theReadIndex);
        }
    }

    public int readInt() {
        int theReadIndex = nextGetIndexForRead(4);
        if (bigEndian) {
            return readIntBE(this.bytes, theReadIndex);
        } else {
            return readIntLE(this.bytes, theReadIndex);
        }
    }

    public long readLong() {
        int theReadIndex = nextGetIndexForRead(8);
        if (bigEndian) {
            return readLongBE(this.bytes, theReadIndex);
        } else {
            return readLongLE(this.bytes, theReadIndex);
        }
    }

    public float readFloat() {
        int theReadIndex = nextGetIndexForRead(4);
        if (bigEndian) {
            return Float.intBitsToFloat(readIntBE(this.bytes, theReadIndex));
        } else {
            return Float.intBitsToFloat(readIntLE(this.bytes, theReadIndex));
        }
    }

    public double readDouble() {
        int theReadIndex = nextGetIndexForRead(8);
        if (bigEndian) {
            return Double.longBitsToDouble(readLongBE(this.bytes, theReadIndex));
        } else {
            return Double.longBitsToDouble(readLongLE(this.bytes, theReadIndex));
        }
    }

    public Buffer read(byte[] out) {
        read(out, 0, out.length);
        return this;
    }

    /**
     * Bounds are checked against writeIndex before copying, so a failed read leaves readIndex
     * unchanged.
     */
    public Buffer read(byte[] out, int offset, int len) {
        checkIndexForRead(readIndex, len);
        System.arraycopy(this.bytes, this.readIndex, out, offset, len);
        this.readIndex += len;
        return this;
    }

    /**
     * Expects a 4-byte length that counts the terminating zero, then the string padded to four
     * bytes: length 6 skips 8 bytes and decodes the first 5. readIndex is already past the length
     * field when the data check runs.
     */
    public String readPack4CstrWithSize(Charset charset) {
        int strSize = readInt();
        int backReadIndex = this.readIndex;
        int pack4Size = alignPack4(strSize);
        checkIndexForRead(backReadIndex, pack4Size);
        // The whole padded field is consumed before the length test, so a null result still leaves
        // the cursor past its field.
        this.readIndex += pack4Size;
        // Yields null, not an empty string, so callers have to test for null.
        if (strSize <= 1) { //exclude `\0`, means no real valid str
            return null;
        }
        ByteBuffer decodeNioBuff = ByteBuffer.wrap(this.bytes, backReadIndex, strSize - 1);
        CharBuffer chBuff = charset.decode(decodeNioBuff);
        return chBuff.toString();
    }

    /**
     * Get methods read at an absolute index without moving readIndex and throw
     * IndexOutOfBoundsException unless the whole value lies below writeIndex.
     */
    public byte getByte(int index) {
        checkIndexForRead(index, 1);
        return this.bytes[index];
    }

    public short getShort(int index) {
        checkIndexForRead(index, 2);
        if (bigEndian) {
            return readShortBE(this.bytes, index);
        } else {
            return readShortLE(this.bytes, index);
        }
    }

    public int getInt(int index) {
        checkIndexForRead(index, 4);
        if (bigEndian) {
            return readIntBE(this.bytes, index);
        } else {
            return readIntLE(this.bytes, index);
        }
    }

    public long getLong(int index) {
        checkIndexForRead(index, 8);
        if (bigEndian) {
            return readLongBE(this.bytes, index);
        } else {
            return readLongLE(this.bytes, index);
        }
    }

    public float getFloat(int index) {
        checkIndexForRead(index, 4);
        if (bigEndian) {
            return Float.intBitsToFloat(readIntBE(this.bytes, index));
        } else {
            return Float.intBitsToFloat(readIntLE(this.bytes, index));
        }
    }

    public double getDouble(int index) {
        checkIndexForRead(index, 8);
        if (bigEndian) {
            return Double.longBitsToDouble(readLongBE(this.bytes, index));
        } else {
            return Double.longBitsToDouble(readLongLE(this.bytes, index));
        }
    }

    /**
     * Writes the encoded bytes, a zero terminator and padding to four bytes, and returns the
     * length including the terminator: "hello" in a one-byte charset copies 5 bytes, returns 6 and
     * advances writeIndex by 8.
     */
    public int writePack4CStr(String val, Charset charset) {
        ByteBuffer data = charset.encode(val);
        int dataLen = data.limit();
        int clen = dataLen + 1;
        int pack4Len = alignPack4(clen);
        checkCapacityAndExtend(writeIndex, pack4Len);
        System.arraycopy(data.array(), 0, this.bytes, writeIndex, dataLen); // data must be array/heap buffer
        this.bytes[writeIndex + dataLen] = 0x00;
        this.writeIndex += pack4Len;
        return clen;
    }

    /**
     * Scans from readIndex for a zero byte within the written data, decodes the bytes before it
     * and skips the string, terminator and padding: 3 bytes then a zero give strLen 3 and move
     * readIndex by 4.
     */
    public String readPack4CStr(Charset charset) {
        final int begin = this.readIndex;
        int i = this.readIndex;
        final byte[] conntent = this.bytes;
        final int end = this.writeIndex;
        while (i < end) {
            if (conntent[i] == 0)
                break;
            i++;
        }
        // If no zero is found, i stops at writeIndex and the aligned length then exceeds the
        // written data, so the check below throws.
        int strLen = Math.subtractExact(i, begin);
        int alinLen = alignPack4(strLen + 1);
        checkIndexForRead(begin, alinLen);
        this.readIndex += alinLen; // move past the string and its terminating zero
        ByteBuffer decodeNioBuff = ByteBuffer.wrap(conntent, begin, strLen); //Position = begin
        CharBuffer chBuff = charset.decode(decodeNioBuff);
        return chBuff.toString();
    }

    /**
     * Writes the encoded bytes with no length prefix, terminator or padding and returns their
     * count; null writes nothing and returns 0.
     */
    public int writeString(String val, Charset charset) {
        if (null == val)
            return 0;
        ByteBuffer data = charset.encode(val);
        int dataLen = data.limit();
        checkCapacityAndExtend(writeIndex, dataLen);
        System.arraycopy(data.array(), 0, this.bytes, writeIndex, dataLen); // data must be array/heap buffer
        this.writeIndex += dataLen;
        return dataLen;
    }

    /**
     * 相对Java String实现的CString:
     * 兼容C string老旧的数据结构协议
     */
    public Buffer writePack4CStrWithLen(String val, Charset charset) {
        // Layout is a 4-byte length in the current byte order that counts the terminator, then the
        // bytes, a zero and padding: a 3-byte string writes length 4 and advances writeIndex by 8
        // in total.
        ByteBuffer data = charset.encode(val);
        int dataLen = data.limit();
        int clen = dataLen + 1;
        int pack4Len = alignPack4(clen);
        checkCapacityAndExtend(writeIndex, pack4Len + 4); //ensure capacity at first;
        // int lenth
        final int lenIndex = this.writeIndex;
        final int dataIndex = writeIndex + 4;
        final int endZeroIndex = Math.addExact(dataIndex, dataLen);
        if (bigEndian) {
            writeIntBE(this.bytes, lenIndex, clen);
        } else {
            writeIntLE(this.bytes, lenIndex, clen);
        }
        // string array
        System.arraycopy(data.array(), 0, this.bytes, dataIndex, dataLen); // data must be array/heap buffer
        this.bytes[endZeroIndex] = 0x00;
        // Advances over the length field and the padded string together; padding bytes after the
        // zero are not written.
        this.writeIndex = writeIndex + 4 + pack4Len;
        return this;
    }

    public Buffer write(byte[] src, int start, int length) {
        checkCapacityAndExtend(writeIndex, length);
        System.arraycopy(src, start, this.bytes, writeIndex, length); // data must be array/heap buffer
        this.writeIndex += length;
        return this;
    }

    /**
     * Copies from the ByteBuffer's backing array starting at its position; that buffer's own
     * position is left unchanged, so the caller advances it if needed.
     */
    public void write(ByteBuffer nioBuffer, int length) {
        checkCapacityAndExtend(writeIndex, length);
        System.arraycopy(nioBuffer.array(), nioBuffer.position(), this.bytes, writeIndex, length); // data must be array/heap buffer
        this.writeIndex += length;
    }

    /**
     * Same copy as write(ByteBuffer, int) but at an absolute index, leaving writeIndex unchanged.
     */
    public void put(int index, ByteBuffer nioBuffer, int length) {
        checkCapacityAndExtend(index, length);
        System.arraycopy(nioBuffer.array(), nioBuffer.position(), this.bytes, index, length);
    }

    /**
     * Copies from the start of the given array to an absolute index; writeIndex is unchanged.
     */
    public void put(int index, byte[] bytes, int lenth) {
        checkCapacityAndExtend(index, lenth);
        System.arraycopy(bytes, 0, this.bytes, index, lenth);
    }

    public int getCapacity() {
        return this.capacity;
    }

    public int writeIndex() {
        return this.writeIndex;
    }

    /**
     * Wraps the written region from 0 to writeIndex with position 0 and this buffer's byte order;
     * it shares the array, so in-place writes stay visible until a resize swaps the array.
     */
    public ByteBuffer nioBuffer() {
        return ByteBuffer.wrap(bytes, 0, this.writeIndex).order(order());
    }

    public void ensureAndExtend(int willWirteByteCount) {
        checkCapacityAndExtend(writeIndex, willWirteByteCount);
    }

    /**
     * Grows to 1.25 times the needed size so that repeated small writes do not resize every time:
     * capacity 16, index 14 and 4 bytes need 18 and grow to 22. The old contents are copied and
     * both cursors stay valid; Math.addExact throws ArithmeticException on int overflow.
     */
    private void checkCapacityAndExtend(int index, int writeBytes) {
        if (index < 0)
            throw new IndexOutOfBoundsException("index " + index);
        int expectCapacity = Math.addExact(index, writeBytes);
        if (expectCapacity <= this.capacity)
            return;
        // resize
        int newCapacity = (int) (expectCapacity * 1.25D);
        byte[] newBytes = new byte[newCapacity];
        System.arraycopy(bytes, 0, newBytes, 0, capacity);
        this.bytes = newBytes;
        this.capacity = newCapacity;
    }

    /**
     * Most significant byte first.
     */
    private void writeLongBE(byte[] outMemory, int idx, final long val) {
        outMemory[idx] = (byte) (val >>> 56);
        outMemory[idx + 1] = (byte) (val >>> 48);
        outMemory[idx + 2] = (byte) (val >>> 40);
        outMemory[idx + 3] = (byte) (val >>> 32);
        outMemory[idx + 4] = (byte) (val >>> 24);
        outMemory[idx + 5] = (byte) (val >>> 16);
        outMemory[idx + 6] = (byte) (val >>> 8);
        outMemory[idx + 7] = (byte) val;
    }

    /**
     * Least significant byte first.
     */
    private void writeLongLE(byte[] outMemory, int idx, final long val) {
        outMemory[idx] = (byte) val;
        outMemory[idx + 1] = (byte) (val >>> 8);
        outMemory[idx + 2] = (byte) (val >>> 16);
        outMemory[idx + 3] = (byte) (val >>> 24);
        outMemory[idx + 4] = (byte) (val >>> 32);
        outMemory[idx + 5] = (byte) (val >>> 40);
        outMemory[idx + 6] = (byte) (val >>> 48);
        outMemory[idx + 7] = (byte) (val >>> 56);
    }

    private void writeIntBE(final byte[] outMem, int idx, final int value) {
        outMem[idx] = (byte) (value >>> 24);
        outMem[idx + 1] = (byte) (value >>> 16);
        outMem[idx + 2] = (byte) (value >>> 8);
        outMem[idx + 3] = (byte) value;
    }

    private void writeIntLE(byte[] outMemory, int idx, final int val) {
        outMemory[idx] = (byte) val;
        outMemory[idx + 1] = (byte) (val >>> 8);
        outMemory[idx + 2] = (byte) (val >>> 16);
        outMemory[idx + 3] = (byte) (val >>> 24);
    }

    private void writeShortBE(byte[] outMemory, int idx, final short val) {
        outMemory[idx] = (byte) (val >>> 8);
        outMemory[idx + 1] = (byte) val;
    }

    private void writeShortLE(byte[] outMemory, int idx, final short val) {
        outMemory[idx] = (byte) val;
        outMemory[idx + 1] = (byte) (val >>> 8);
    }

    /**
     * Each byte is masked with 0xFF before shifting so its sign bit does not spread into the
     * higher bytes.
     */
    private long readLongBE(byte[] inMemory, int idx) {
        return (inMemory[idx] & 0xFFL) << 56 |
            (inMemory[idx + 1] & 0xFFL) << 48 |
            (inMemory[idx + 2] & 0xFFL) << 40 |
            (inMemory[idx + 3] & 0xFFL) << 32 |
            (inMemory[idx + 4] & 0xFFL) << 24 |
            (inMemory[idx + 5] & 0xFFL) << 16 |
            (inMemory[idx + 6] & 0xFFL) << 8 |
            (inMemory[idx + 7] & 0xFFL);
    }

    private long readLongLE(byte[] inMemory, int idx) {
        return (inMemory[idx] & 0xFFL) |
            (inMemory[idx + 1] & 0xFFL) << 8 |
            (inMemory[idx + 2] & 0xFFL) << 16 |
            (inMemory[idx + 3] & 0xFFL) << 24 |
            (inMemory[idx + 4] & 0xFFL) << 32 |
            (inMemory[idx + 5] & 0xFFL) << 40 |
            (inMemory[idx + 6] & 0xFFL) << 48 |
            (inMemory[idx + 7] & 0xFFL) << 56;
    }

    private int readIntBE(byte[] inMemory, int idx) {
        return (inMemory[idx] & 0xFF) << 24 |
            (inMemory[idx + 1] & 0xFF) << 16 |
            (inMemory[idx + 2] & 0xFF) << 8 |
            (inMemory[idx + 3] & 0xFF);
    }

    private int readIntLE(byte[] inBytes, int idx) {
        return (inBytes[idx] & 0xFF) |
            (inBytes[idx + 1] & 0xFF) << 8 |
            (inBytes[idx + 2] & 0xFF) << 16 |
            (inBytes[idx + 3] & 0xFF) << 24;
    }

    /**
     * The high byte needs no mask because the cast to short drops the sign-extended upper bits;
     * the low byte does need one.
     */
    private short readShortBE(byte[] inBytes, int idx) {
        return (short) ((inBytes[idx] << 8) |
            (inBytes[idx + 1] & 0xFF));
    }

    /**
     * The high byte is unmasked for the same reason as in readShortBE.
     */
    private short readShortLE(byte[] outMemory, int idx) {
        return (short) ((outMemory[idx] & 0xFF) |
            (outMemory[idx + 1]) << 8);
    }

    /**
     * Compares against the remaining written bytes, so reading past writeIndex fails even when
     * capacity is larger.
     */
    private int nextGetIndexForRead(int numBytesRead) {
        if (this.writeIndex - this.readIndex < numBytesRead)
            throw new BufferUnderflowException();
        int curReadIndex = this.readIndex;
        this.readIndex += numBytesRead;
        return curReadIndex;
    }

    /**
     * Checks the indexForRead for read.
     *
     * @param index The index we want to read
     * @param numBytes The number of bytes we want to read
     */
    private void checkIndexForRead(int index, int numBytes) {
        // Subtracting instead of adding keeps the test free of int overflow for large numBytes.
        if (index < 0 || numBytes > this.writeIndex - index) {
            throw new IndexOutOfBoundsException(
                "index:" + index + ", numBytes:"  + numBytes + ", writeIndex:" + writeIndex);
        }
    }

    /**
     * Count of written bytes between readIndex and writeIndex.
     */
    public int unreadBytes() {
        return this.writeIndex - this.readIndex;
    }

    /**
     * Hex dump of the bytes, 32 bytes per line.
     */
    public String dump(int offset, int lenth) {
        // Each byte becomes two upper-case hex digits, with a space between bytes, a newline
        // instead after every 32nd byte and nothing after the last: 0x0A, 0xFF gives "0A FF". The
        // range is clipped to capacity, not writeIndex, so unwritten bytes can appear.
        StringBuilder asciiBuf = new StringBuilder(lenth * 3);
        for (int index = offset, cnt = 1, maxIndex = Math.min(offset + lenth, this.capacity) - 1; index <= maxIndex; index++, cnt++) {
            int val = this.bytes[index];
            asciiBuf.append(DIGITS[(val & 0XFF) >> 4]).append(DIGITS[val & 0x0F]);
            if (index == maxIndex)
                continue; // no spacer for last byte
            if (cnt % 32 == 0) {
                asciiBuf.append('\n');
            } else {
                asciiBuf.append(' ');
            }
        }
        return asciiBuf.toString();
    }

    /**
     * Returns the shared table itself, so changes made by a caller affect dump.
     */
    public static char[] getDigitsArray() {
        return DIGITS;
    }

    /**
     * Covers only the unread written bytes.
     */
    public String dump() {
        return dump(this.readIndex, unreadBytes());
    }

    /**
     * cstrSize includes the terminator and must lie wholly below writeIndex; only cstrSize - 1
     * bytes are decoded, and the last byte is skipped without looking at its value.
     */
    public String getCstr(int index, int cstrSize, Charset charset) {
        checkIndexForRead(index, cstrSize);
        ByteBuffer decodeNioBuff = ByteBuffer.wrap(this.bytes, index, cstrSize - 1);
        CharBuffer chBuff = charset.decode(decodeNioBuff);
        return chBuff.toString();
    }

    /**
     * Reads a C string of the given size (including the terminating zero) at the read index and advances it.
     */
    public String readCstr(int cstrSize, Charset charset) {
        // No padding is skipped, unlike readPack4CString.
        String str = getCstr(this.readIndex, cstrSize, charset);
        this.readIndex += cstrSize;
        return str;
    }

    /**
     * Fills the whole given array from an absolute index; readIndex is unchanged.
     */
    public Buffer getByte(int index, byte[] bin) {
        int len = bin.length;
        checkIndexForRead(index, len);
        System.arraycopy(this.bytes, index, bin, 0, len);
        return this;
    }

    /**
     * Reads a string of the given length and advances the read index by the 4-byte aligned length.
     *
     * @param length the string length in bytes
     */
    public String readPack4String(int length, Charset charset) {
        // Length 5 decodes 5 bytes and moves readIndex by 8; only length is bounds-checked, not
        // the padding.
        String string = getString(this.readIndex, length, charset);
        this.readIndex += alignPack4(length);
        return string;
    }
    
    
    /**
     * Reads a C string and advances the read index by the 4-byte aligned length.
     *
     * @param length the C string length in bytes, including the terminating zero
     */
    public String readPack4CString(int length, Charset charset) {
        // Decodes length - 1 bytes, leaving out the terminator, then skips the padded length:
        // length 6 decodes 5 and advances by 8.
        String string = getString(this.readIndex, length - 1, charset);
        this.readIndex += alignPack4(length);
        return string;
    }    

    /**
     * Decodes exactly length bytes at an absolute index without moving either cursor.
     */
    public String getString(int index, int length, Charset charset) {
        checkIndexForRead(index, length);
        ByteBuffer decodeNioBuff = ByteBuffer.wrap(this.bytes, index, length);
        CharBuffer chBuff = charset.decode(decodeNioBuff);
        return chBuff.toString();
    }    
    
    
    /**
     * Returns the live backing array, which may be longer than writeIndex and is replaced on
     * resize.
     */
    public byte[] array() {
        return bytes;
    }

}
