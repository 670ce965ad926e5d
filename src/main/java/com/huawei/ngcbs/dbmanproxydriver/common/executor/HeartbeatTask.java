/*
 * Periodic task that sends a fixed heartbeat request over one connector. If nothing has been
 * received from the peer for more than 1.2 times the heartbeat timeout, it closes that connector
 * instead. The message is encoded once in the constructor, and the same buffer is resent on every
 * run.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.executor;

import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.MsgConstants;
import com.huawei.ngcbs.dbmanproxydriver.common.NetPerfStat;
import com.huawei.ngcbs.dbmanproxydriver.common.cfg.Config;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.HeatbeartMsg;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;

/**
 * To send heartbeat
 */
public class HeartbeatTask extends TimerTask {
    private Connector connector;
    private long hbTimeout;
    private Buffer fixHeatbeatBuff;

    public HeartbeatTask(Connector connector, long serverHbTimeout) {
        this.connector = connector;
        this.hbTimeout = serverHbTimeout;
        this.fixHeatbeatBuff = connector.allocate(MsgHeader.REQ_HEAD_SIZE);
        this.fixHeatbeatBuff.clear();
        HeatbeartMsg msg = new HeatbeartMsg();
        msg.setOneWay(false);
        msg.encode(this.fixHeatbeatBuff);
        // 设置长度
        this.fixHeatbeatBuff.putInt(MsgConstants.MSG_SIZE_OFFSET, MsgHeader.REQ_HEAD_SIZE);
    }

    @Override
    protected void execute() {
        try {
            fixHeatbeatBuff.readIndex(0);
            long now = System.currentTimeMillis();
            long lastReadTime = connector.getLastReceiveTime();
            // Example: with hbTimeout 10000, a gap of 12001 ms closes the connector, while 12000
            // still sends.
            if (now - lastReadTime > hbTimeout * 1.2) {
                throw new IOException("Peer HeartBeat Timeout " + (now - lastReadTime) + " ms.");
            }
            // Rewinding the read index lets the same encoded bytes go out again on each run.
            fixHeatbeatBuff.readIndex(0);
            Utils.print("Send Heartbeat node " + connector.identifyString());
            connector.send(fixHeatbeatBuff, Config.getSendTimeout(), NetPerfStat.DUMMY);
        } catch (IOException ioe) {
            Utils.printErrorStack("Send Heartbeat msg failed.", ioe);
            // Only IOException, including the timeout above, closes the connector; other
            // exceptions are logged and the next run tries again.
            Utils.closeQuietly(connector, ioe.getMessage());
        } catch (Exception ex) {
            Utils.printErrorStack("send Heartbeatd failed.", ex);
        }
    }

}
