/*
 * Message header offsets, authentication message types, and helpers that split a raw command word
 * into its acknowledgement flag and command id. A fixed table maps command ids from CommandId to
 * printable names for logging. getCmdName masks the incoming word first, so acknowledgements and
 * requests resolve to the same name.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import java.util.HashMap;
import java.util.Map;

public abstract class MsgConstants {

    /* 扩展类型：random认证协商 */
    public static final int DBSA_AUTH_MSG_GETRANDOM_REQ = 1;
    public static final int DBSA_AUTH_MSG_GETRANDOM_RESP = 2;
    public static final int DBSA_AUTH_MSG_RANDOM_PASS_AUTH_REQ = 3;
    public static final int DBSA_AUTH_MSG_RANDOM_PASS_AUTH_RESP = 4;
    public static final int DBSA_AUTH_MSG_SERVER_NOT_SUPPORT = 5;
    public static final int DBSA_AUTH_MSG_CLIENT_NOT_SUPPORT = 6;
    public static final int DBSA_AUTH_MSG_CLIENT_SERVER_SAME_NODE = 7;

    /**
     * Start of the header's int length field, which AbstractConnector.send fills with the write
     * index.
     */
    public static final int MSG_SIZE_OFFSET = 0;

    /**
     * The request id sits 8 bytes after the size field.
     */
    public static final int REQ_MSG_ID_OFFSET = MSG_SIZE_OFFSET + 8;

    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<Integer, String> CMD_NAME_MAPPING;

    static {
        CMD_NAME_MAPPING = new HashMap<>();
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_PREPARE, "PREPARE");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_BAT_PREPARE, "BAT_PREPARE");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_EXECUTE, "EXECUTE");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_BAT_EXECUTE, "BAT_EXECUTE");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_FECH_NEXT, "FECH_NEXT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_COMMIT, "COMMIT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_ROLLBACK, "ROLLBACK");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_HEARTBEAT, "HEARTBEAT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_DS_STATUS, "DS_STATUS");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_CREATE_SESSION, "CREATE_SESSION");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_DELETE_SESSION, "DELETE_SESSION");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_CLOSE_CURSOR, "CLOSE_CURSOR");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_QUERY_VERSION, "QUERY_VERSION");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_CREATE_JDBC_SESSION, "CREATE_JDBC_SESSION");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_GET_AVAILABLE_AGENT, "GET_AVAILABLE_AGENT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_PUT_AVAILABLE_AGENT, "PUT_AVAILABLE_AGENT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_START, "XA_STAR");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_END, "XA_END");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_PREPARE, "XA_PREPARE");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_COMMIT, "XA_COMMIT");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_ROLLBACK, "XA_ROLLBACK");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_FORGET, "XA_FORGET");
        CMD_NAME_MAPPING.put(CommandId.DBSA_CMD_XA_RECOVER, "XA_RECOVER");
    }

    /**
     * Tests the top bit: 0x80010001 gives true and 0x00010001 gives false.
     */
    static boolean dbsaIsAck(int cmd) {
        return (cmd & 0x80000000) != 0;
    }

    /**
     * Keeps the low 24 bits and drops the top byte, including the acknowledgement bit. For
     * example, 0x80010001 becomes 0x10001.
     */
    static final int dbsaGetCmdid(int cmd) {
        return (cmd & 0xFFFFFF);
    }

    /**
     * 0x80010001 resolves to "PREPARE". An id with no entry, such as 0x2B, yields "UnkownCmd(2b)",
     * in lowercase hex.
     */
    public static String getCmdName(int cmd) {
        int realCmdId = dbsaGetCmdid(cmd);
        String name = CMD_NAME_MAPPING.get(realCmdId);
        if (name == null) {
            return "UnkownCmd(" + Integer.toHexString(realCmdId) + ")";
        }
        return name;
    }
}
