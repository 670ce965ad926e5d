/*
 * Maps a read-mode name to a comma-separated list of NodeRole codes that gives the order in which
 * node roles are tried.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

public enum ReadOrder {

    NATIVE("native", String.valueOf(NodeRole.ROLE_MASTER.getValue())),
    READ_R("read_R", String.valueOf(NodeRole.ROLE_LOCAL_REPLICA.getValue())),
    READ_D("read_D", NodeRole.ROLE_DR_REPLICA_0.getValue() + "," + NodeRole.ROLE_DR_REPLICA_1.getValue()),
    /**
     * Builds "3,4,2,1" from the role codes, in the order the terms are concatenated.
     */
    READ_DRM("read_DRM", NodeRole.ROLE_DR_REPLICA_0.getValue() + "," + NodeRole.ROLE_DR_REPLICA_1.getValue() + "," + NodeRole.ROLE_LOCAL_REPLICA.getValue() + "," + NodeRole.ROLE_MASTER.getValue()),
    READ_RDM("read_RDM", NodeRole.ROLE_LOCAL_REPLICA.getValue() + "," + NodeRole.ROLE_DR_REPLICA_0.getValue() + "," + NodeRole.ROLE_DR_REPLICA_1.getValue() + "," + NodeRole.ROLE_MASTER.getValue()),
    READ_MRD("read_MRD", NodeRole.ROLE_MASTER.getValue() + "," + NodeRole.ROLE_LOCAL_REPLICA.getValue() + "," + NodeRole.ROLE_DR_REPLICA_0.getValue() + "," + NodeRole.ROLE_DR_REPLICA_1.getValue()),
    READ_RD("read_RD", NodeRole.ROLE_LOCAL_REPLICA.getValue() + "," + NodeRole.ROLE_DR_REPLICA_0.getValue() + "," + NodeRole.ROLE_DR_REPLICA_1.getValue());

    private String mode;
    private String order;

    ReadOrder(String mode, String order) {
        this.mode = mode;
        this.order = order;
    }

    /**
     * Matching is exact and case-sensitive: "read_RD" gives "2,3,4", while "READ_RD", null or any
     * unknown name falls back to "2".
     */
    public static String matchOrder(String mode) {
        for (ReadOrder readOrder : ReadOrder.values()) {
            if (readOrder.getMode().equals(mode)) {
                return readOrder.getOrder();
            }
        }
        return NodeRole.ROLE_LOCAL_REPLICA.getValue().toString();
    }

    public String getMode() {
        return mode;
    }

    public String getOrder() {
        return order;
    }
}
