/*
 * A MsgHeader with command DBSA_CMD_HEARTBEAT and no body; encode writes only the header, leaving
 * its size slot skipped.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.msg;

import com.huawei.ngcbs.dbmanproxydriver.common.CommandId;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;

public final class HeatbeartMsg extends MsgHeader {
    public HeatbeartMsg() {
        super(CommandId.DBSA_CMD_HEARTBEAT);
    }

    public void encode(Buffer buffer) {
        this.encodeHeader(buffer);
    }

}
