/*
 * Timing hooks around a network send and its reply.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

public interface NetPerfStat {

    void startLock();

    void startSend();

    void endSend();

    void recieved();

    /**
     * Shared instance whose hooks do nothing, for callers that pass a stat to send without
     * collecting timings.
     */
    NetPerfStat DUMMY= new NetPerfStat(){
        @Override
        public void startLock() {

        }

        @Override
        public void startSend() {

        }

        @Override
        public void endSend() {

        }

        @Override
        public void recieved() {

        }
    };
}
