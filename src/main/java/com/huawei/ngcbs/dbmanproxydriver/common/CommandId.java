/*
 * Integer codes for the commands carried in protocol messages. MsgConstants.getCmdName masks a
 * received command to its low 24 bits and looks the result up by its full value, so each constant
 * here must keep its exact value for name lookup and matching to keep working.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

/**
 * 命令号定义
 */
public interface CommandId {

    /**
     * All of these values fit within the low 24 bits, so dbsaGetCmdid leaves them unchanged when
     * it clears the upper byte of a received command.
     */
    int DBSA_CMD_PREPARE = 0x10001;
    int DBSA_CMD_BAT_PREPARE = 0x10002;
    int DBSA_CMD_EXECUTE = 0x20005;
    int DBSA_CMD_BAT_EXECUTE = 0x20006;
    int DBSA_CMD_FECH_NEXT = 0x20007;
    int DBSA_CMD_COND_INSERT = 0x20008; /* 订单库logrec回放消息 */
    int DBSA_CMD_GET_SEQUENCE = 0x20009; /* 获取sequence */

    /* 切分命令 */
    int DBSA_CMD_TREE_PREPARE = 0x4000A;
    int DBSA_CMD_TREE_EXECUTE = 0x4000B;

    /* 表结构查询 */
    int DBSA_CMD_DESC_TABLE = 0x0C;
    int DBSA_CMD_EXEC_PROC = 0x2000D; /* 执行存储过程 */
    int DBSA_CMD_EXEC_DDL = 0x2000E; /* 执行ddl */
    int DBSA_CMD_DESC_TABLE_EX = 0x000F; /* 表结构查询新指令 */

    /* 事物命令 */
    int DBSA_CMD_COMMIT = 0x80011;
    int DBSA_CMD_ROLLBACK = 0x80012;

    int DBSA_CMD_HEARTBEAT = 0x80013;
    int DBSA_CMD_DS_STATUS = 0x80014;

    int DBSA_CMD_TREE_PREPARE_DELETE = 0x1D;
    int DBSA_CMD_TREE_EXECUTE_DELETE = 0x1E;

    int DBSA_CMD_CREATE_SESSION = 0x80021;
    int DBSA_CMD_DELETE_SESSION = 0x80022;
    int DBSA_CMD_CLOSE_CURSOR = 0x80023;

    int DBSA_CMD_QUERY_VERSION = 0x80024;

    int DBSA_CMD_CREATE_JDBC_SESSION = 0x80025;

    int DBSA_CMD_RECONNECT = 0x2A;

    /**
     * Only some constants have names in MsgConstants. An unmapped one such as DBSA_CMD_ECHO is
     * printed as "UnkownCmd(2b)".
     */
    int DBSA_CMD_ECHO = 0x2B;
    int DBSA_CMD_PROBE = 0x2C;
    int DBSA_CMD_STATUS_REPORT = 0x2D;//statistics
    int DBSA_CMD_GET_AVAILABLE_AGENT = 0x8002E;
    int DBSA_CMD_EXIT_SAFELY = 0x2F;

    int DBSA_CMD_PUT_AVAILABLE_AGENT = 0x30;
    int DBSA_CMD_PROBE_QUEUE_SIZE = 0x31;

    int DBSA_CMD_GET_AVAILABLE_AGENT_JAVA = 0x80034;

    /*xa命令*/
    int DBSA_CMD_XA_START = 0x35;
    int DBSA_CMD_XA_END = 0x80036;
    int DBSA_CMD_XA_PREPARE = 0x80037;
    int DBSA_CMD_XA_COMMIT = 0x80038;
    int DBSA_CMD_XA_ROLLBACK = 0x80039;
    int DBSA_CMD_XA_FORGET = 0x8003a;
    int DBSA_CMD_XA_RECOVER = 0x8003b;

    int DBSA_CMD_PDBRATIO = 0x40;
    int DBSA_CMD_PDBRATIO_TIMER = 0x41;
    int DBSA_CMD_PDBRATIO_AGENT = 0x42;
    int DBSA_CMD_ABORT = 0x43;


    int DBSA_MAX_CMD_COUNT = 128;

}
