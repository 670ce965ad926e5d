/*
 * Checks two lookup tables: the replica order given for a read mode and the display name given for
 * a command id.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RoutingLookupTest {
    @Test
    void readOrderGivesTheModesRolesOrFallsBackToTheLocalReplica() {
        assertEquals("3,4,2,1", ReadOrder.matchOrder("read_DRM"));
        // An unknown mode gives "2".
        assertEquals("2", ReadOrder.matchOrder("read_X"));
    }

    @Test
    void cmdNameIgnoresTheAckBitAndNamesUnknownIds() {
        assertEquals("HEARTBEAT", MsgConstants.getCmdName(0x80000000 | CommandId.DBSA_CMD_HEARTBEAT));
        // ECHO has no name entry, so it comes back in the UnkownCmd form.
        assertEquals("UnkownCmd(2b)", MsgConstants.getCmdName(CommandId.DBSA_CMD_ECHO));
    }
}
