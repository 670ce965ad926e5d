/*
 * Encodes and decodes the database-location message, type DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG,
 * whose UTF-8 JSON body holds cluster, dbip and dbport. decode reads the received header, moves to
 * offset 8, parses the body into a temporary instance and copies the three fields. encode builds
 * the frame from a caller-supplied JSONObject, not from this instance's fields. validMessage
 * compares the stored type, so it reflects the received header only after decode.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Objects;

public class DbmanproxydriverGetPortResponse extends DbmanproxydriverAuthMsg {
    /**
     * Same value, 8, as the inherited constant it hides.
     */
    private static final int PROTOCOL_HEADER_LENGTH = 8;

    @JSONField(name = "cluster")
    private String cluster;

    @JSONField(name = "dbip")
    private String dbIp;

    /**
     * Integer rather than int, so a body without dbport leaves it null instead of 0.
     */
    @JSONField(name = "dbport")
    private Integer dbPort;

    private void parseJsonObj(DbmanproxydriverGetPortResponse dbmanproxydriverGetPortResponse) {
        this.dbPort = dbmanproxydriverGetPortResponse.getDbPort();
        this.dbIp = dbmanproxydriverGetPortResponse.getDbIp();
        this.cluster = dbmanproxydriverGetPortResponse.getCluster();
    }

    public boolean validMessage() {
        return this.getMsgType() == MsgHeader.DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG;
    }

    public void decode(ByteBuffer msgbuf) throws SQLException {
        decodeHeader(msgbuf);

        // Resets to absolute offset 8 whatever position decodeHeader left.
        Objects.requireNonNull(msgbuf).position(DbmanproxydriverAuthMsg.PROTOCOL_HEADER_LENGTH);
        Charset charset = Charset.forName("utf-8");
        String msg = charset.decode(msgbuf).toString();
        // Only the three JSON fields are copied; the header values stay as decodeHeader set them.
        parseJsonObj(JSON.parseObject(msg, DbmanproxydriverGetPortResponse.class));
    }

    public void encode(Buffer outbuf, JSONObject jsonObject) throws UnsupportedEncodingException {
        byte[] writeByte = new byte[0];
        if (jsonObject != null) {
            writeByte = JSON.toJSONString(jsonObject).getBytes("UTF-8");
        }
        // Example: a 30-byte JSON body gives a length of 38.
        outbuf.writeInt(writeByte.length + PROTOCOL_HEADER_LENGTH);
        outbuf.writeInt(MsgHeader.DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG);
        // Body written at absolute index 8 assumes the header above started at index 0 of outbuf.
        // writeIndex then marks the end of the frame.
        outbuf.put(PROTOCOL_HEADER_LENGTH, writeByte, writeByte.length);
        outbuf.writeIndex(PROTOCOL_HEADER_LENGTH + writeByte.length);
    }

    public String getCluster() {
        return this.cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public String getDbIp() {
        return this.dbIp;
    }

    public void setDbIp(String dbIp) {
        this.dbIp = dbIp;
    }

    public Integer getDbPort() {
        return this.dbPort;
    }

    public void setDbPort(Integer dbPort) {
        this.dbPort = dbPort;
    }

    public String toString() {
        // Prints all three location fields; a missing port shows as null.
        return "DbmanproxydriverGetPortResponse{cluster='" + this.cluster + '\'' + ", dbIp='" + this.dbIp + '\'' + ", dbPort=" + this.dbPort + '}';
    }
}
