/*
 * Numeric role codes for database nodes. ReadOrder builds its comma-separated lists from
 * getValue().
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

/**
 * 节点状态枚举
 *
 */
public enum NodeRole {
    ROLE_EMPTY(0), // 空状态
    ROLE_MASTER(1), // 本区主库
    ROLE_LOCAL_REPLICA(2), // 本区备库
    ROLE_DR_REPLICA_0(3), // 容灾区备机0
    ROLE_DR_REPLICA_1(4), // 容灾区备机1
    ROLE_FREE_NODE(5), // 不分配角色的node
    ROLE_REJECTED_MASTER(7); // 待打回主状态

    private Integer value;

    NodeRole(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
