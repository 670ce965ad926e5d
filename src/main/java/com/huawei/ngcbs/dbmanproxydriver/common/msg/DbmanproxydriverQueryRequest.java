/*
 * Builds and reads the query request, type DBMANPROXY_PROTOCOL_TYPE_QUERY_REQUEST, sent as the
 * 8-byte header plus a UTF-8 JSON body. Fields start with defaults: version 1, clusterType
 * "gdbcloud", mode "native" and an empty params map. encode serializes a caller-supplied
 * JSONObject, not these fields, so callers pass the payload explicitly. decode reads the header,
 * parses the body into a temporary instance and copies only cluster, vnode and mode. Version,
 * clusterType and params keep their current values after decode, and validMessage checks the type
 * taken from the header.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class DbmanproxydriverQueryRequest extends DbmanproxydriverAuthMsg {
    @JSONField(name = "version")
    private int version = 1;

    @JSONField(name = "clusterType")
    private String clusterType = "gdbcloud";

    @JSONField(name = "cluster")
    private String cluster;

    @JSONField(name = "vnode")
    private int vnode;

    @JSONField(name = "mode")
    private String mode = "native";

    /**
     * Starts as an empty mutable HashMap, so callers can add entries through getParams without
     * calling setParams first.
     */
    @JSONField(name = "params")
    private Map<String, String> params = new HashMap<>();

    /**
     * Uses the inherited 8-byte header length; a null object yields a header-only frame of length
     * 8.
     */
    public void encode(Buffer outbuf, JSONObject object) throws UnsupportedEncodingException {
        byte[] writeByte = new byte[0];
        if (object != null) {
            writeByte = JSON.toJSONString(object).getBytes("UTF-8");
        }
        // Example: a 40-byte JSON body is framed with length 48.
        outbuf.writeInt(writeByte.length + PROTOCOL_HEADER_LENGTH);
        outbuf.writeInt(MsgHeader.DBMANPROXY_PROTOCOL_TYPE_QUERY_REQUEST);
        // Body placed at absolute index 8 assumes the two header ints were written from index 0.
        // writeIndex then points past the body.
        outbuf.put(PROTOCOL_HEADER_LENGTH, writeByte, writeByte.length);
        outbuf.writeIndex(PROTOCOL_HEADER_LENGTH + writeByte.length);
    }

    /**
     * Only these three fields are taken from the parsed body.
     */
    private void parseJsonObj(DbmanproxydriverQueryRequest dbmanproxydriverQueryRequest) {
        this.cluster = dbmanproxydriverQueryRequest.getCluster();
        this.vnode = dbmanproxydriverQueryRequest.getVnode();
        this.mode = dbmanproxydriverQueryRequest.getMode();
    }

    public boolean validMessage() {
        return this.getMsgType() == MsgHeader.DBMANPROXY_PROTOCOL_TYPE_QUERY_REQUEST;
    }

    public void decode(ByteBuffer msgbuf) {
        decodeHeader(msgbuf);
        // After decodeHeader the position is 8 when reading began at 0; this makes the body start
        // at absolute offset 8 in every case.
        Objects.requireNonNull(msgbuf).position(PROTOCOL_HEADER_LENGTH);
        Charset charset = Charset.forName("utf-8");
        String msg = charset.decode(msgbuf).toString();
        this.parseJsonObj(JSON.parseObject(msg, DbmanproxydriverQueryRequest.class));
    }

    public int getVersion() {
        return this.version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getClusterType() {
        return this.clusterType;
    }

    public void setClusterType(String clusterType) {
        this.clusterType = clusterType;
    }

    public String getCluster() {
        return this.cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public int getVnode() {
        return this.vnode;
    }

    public void setVnode(int vnode) {
        this.vnode = vnode;
    }

    public String getMode() {
        return this.mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public Map<String, String> getParams() {
        return this.params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
