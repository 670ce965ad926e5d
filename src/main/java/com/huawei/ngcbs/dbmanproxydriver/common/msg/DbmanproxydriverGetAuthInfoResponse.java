/*
 * Decodes the server's auth-factor reply: the 8-byte header followed by a UTF-8 JSON body with
 * version, iter and salt. decode reads the header through decodeHeader, so validMessage can check
 * the received type. It then reparses the body from offset 8 into a temporary instance and copies
 * the three values. The class has no encode method; it is only read from the wire.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Objects;

public class DbmanproxydriverGetAuthInfoResponse extends DbmanproxydriverAuthMsg {
    /**
     * The JSONField names are the keys expected in the received body.
     */
    @JSONField(name = "version")
    private int version;

    @JSONField(name = "iter")
    private int iter;

    @JSONField(name = "salt")
    private String salt;

    /**
     * 获取版本
     *
     * @return 版本
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * 设置版本
     *
     * @param version version
     */
    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * 获取迭代次数
     *
     * @return 迭代次数
     */
    public int getIter() {
        return this.iter;
    }

    /**
     * 设置迭代次数
     *
     * @param iter iter
     */
    public void setIter(int iter) {
        this.iter = iter;
    }

    /**
     * 获取盐
     *
     * @return 盐
     */
    public String getSalt() {
        return this.salt;
    }

    /**
     * 设置salt
     *
     * @param salt salt
     */
    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * 对象的toString
     *
     * @return Message String
     */
    public String toString() {
        return "RouteAuthFactor{" + "version=" + version + ", iter=" + iter + ", salt='" + salt + '\'' + '}';
    }

    /**
     * 解析JSON对象
     *
     * @param zCloudGetAuthInfoResponse zCloudGetAuthInfoResponse
     */
    private void parseJsonObj(DbmanproxydriverGetAuthInfoResponse zCloudGetAuthInfoResponse) {
        // Keys absent from the body leave version and iter at 0 and salt null.
        version = zCloudGetAuthInfoResponse.getVersion();
        iter = zCloudGetAuthInfoResponse.getIter();
        salt = zCloudGetAuthInfoResponse.getSalt();
    }

    /**
     * Only meaningful after decode, since the type comes from the received header.
     */
    public boolean validMessage() {
        return this.getMsgType() == MsgHeader.ZCLOUD_PROTOCOL_TYPE_SERVER_AUTH_FACTOR;
    }

    /**
     * Decode消息
     *
     * @param msgbuf AuthMsg消息
     */
    public void decode(ByteBuffer msgbuf) {
        decodeHeader(msgbuf);

        // If the header was read from position 0, the position is already 8 and this is a no-op.
        // Otherwise it forces the body to start at absolute offset 8.
        Objects.requireNonNull(msgbuf).position(DbmanproxydriverAuthMsg.PROTOCOL_HEADER_LENGTH);
        Charset charset = Charset.forName("utf-8");
        String msg = charset.decode(msgbuf).toString();
        parseJsonObj(JSON.parseObject(msg, DbmanproxydriverGetAuthInfoResponse.class));
    }
}
