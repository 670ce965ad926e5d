package com.huawei.ngcbs.dbmanproxydriver.common.cfg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ConfigTest {
    @Test
    void clientPropertiesApplyWithTheirMultiplier() {
        // heartbeat.time.out=1 is in seconds and read as milliseconds.
        assertEquals(1000, Config.getHeartbeatTimeout());
        // send.timeout=soon is not a number, so the default stays.
        assertEquals(5000, Config.getSendTimeout());
    }
}
