package com.huawei.ngcbs.dbmanproxydriver.common.utils;

/**
 * Issues ids from minId upward under a lock, so concurrent callers never get the same value from
 * one pass.
 */
public class IdGenerator {

    private final Object sync = new Object();
    private long minId;
    private long maxId;
    private long current;

    public IdGenerator(long minId, long maxId) {
        this.minId = minId;
        this.maxId = maxId;
        this.current = minId;
    }

    public long nextId() {
        synchronized (sync) {
            long currentVal = this.current;
            // After maxId is returned, current becomes maxId + 1 and this branch restarts at
            // minId, with minId + 1 next.
            if (currentVal < minId || currentVal > maxId) {
                this.current = minId + 1;
                return minId;
            } else {
                this.current++;
                return currentVal;
            }
        }
    }
}
