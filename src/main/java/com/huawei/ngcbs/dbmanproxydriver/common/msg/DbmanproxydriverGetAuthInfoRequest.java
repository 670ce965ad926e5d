/*
 * Carries the client's user and cipher for the auth request as a UTF-8 JSON body behind the 8-byte
 * header. encode serializes a caller-supplied JSONObject rather than this instance's fields, and
 * always stamps the type ZCLOUD_PROTOCOL_TYPE_CLIENT_AUTH_REQUEST. decode skips the header without
 * reading it, parses the body into a temporary instance and copies user and cipher from it.
 * validMessage therefore tests whatever type was set before decoding.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Objects;

public class DbmanproxydriverGetAuthInfoRequest extends DbmanproxydriverAuthMsg {
    /**
     * Same value, 8, as the inherited constant it hides.
     */
    private static final int PROTOCOL_HEADER_LENGTH = 8;

    @JSONField(name = "cipher")
    private String cipher;

    @JSONField(name = "user")
    private String user;

    private void parseJsonObj(DbmanproxydriverGetAuthInfoRequest dbmanproxydriverGetAuthInfoRequest) {
        this.cipher = dbmanproxydriverGetAuthInfoRequest.getCipher();
        this.user = dbmanproxydriverGetAuthInfoRequest.getUser();
    }

    public boolean validMessage() {
        return this.getMsgType() == MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_AUTH_REQUEST;
    }

    public void decode(ByteBuffer msgbuf) {
        // Jumps straight to offset 8; the header ints are not read here, so msgType and msgLength
        // keep their earlier values.
        Objects.requireNonNull(msgbuf).position(PROTOCOL_HEADER_LENGTH);
        Charset charset = Charset.forName("utf-8");
        // Decodes from offset 8 up to the limit and consumes the buffer, leaving its position at
        // the limit.
        String msg = charset.decode(msgbuf).toString();
        this.parseJsonObj(JSON.parseObject(msg, DbmanproxydriverGetAuthInfoRequest.class));
    }

    public void encode(Buffer outbuf, JSONObject jsonObject) throws UnsupportedEncodingException {
        // With a null jsonObject the body stays empty and the message is header-only with length
        // 8.
        byte[] writeByte = new byte[0];
        if (jsonObject != null) {
            writeByte = JSON.toJSONString(jsonObject).getBytes("UTF-8");
        }
        // Length covers header plus body: a 12-byte body such as {"user":"a"} gives 20.
        outbuf.writeInt(writeByte.length + PROTOCOL_HEADER_LENGTH);
        outbuf.writeInt(MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_AUTH_REQUEST);
        // The body goes at absolute index 8, so the two header ints above must have started at
        // index 0. writeIndex then moves the write position past the body.
        outbuf.put(PROTOCOL_HEADER_LENGTH, writeByte, writeByte.length);
        outbuf.writeIndex(PROTOCOL_HEADER_LENGTH + writeByte.length);
    }

    public String toString() {
        // The cipher is masked with asterisks; only the user is printed.
        return "DbmanproxydriverGetAuthInfoRequest{" + "cipher='****', " + "user='" + this.user + '\'' + '}';
    }

    public String getCipher() {
        return this.cipher;
    }

    public void setCipher(String cipher) {
        this.cipher = cipher;
    }

    public String getUser() {
        return this.user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
