package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import java.util.concurrent.TimeUnit;

/**
 * Uses only differences of System.nanoTime(), so changes to the wall clock do not affect it.
 */
public final class Clock {

    private long start; // NanoSeconds
    private long timeout; // NanoSeconds

    private Clock(long timeout) {
        this.start = System.nanoTime();
        this.timeout = timeout;
    }

    /**
     * Creates a new clock that expires after Integer.MAX_VALUE nanoseconds.
     */
    public static Clock create() {
        // Integer.MAX_VALUE nanoseconds is about 2.1 seconds.
        return new Clock(Integer.MAX_VALUE);
    }

    /**
     * Creates a new clock set to expire in a number of milliseconds.
     *
     * @param timeout amount of milliseconds which must pass for the clock to expire
     */
    public static Clock create(long timeout) {
        return new Clock(TimeUnit.MILLISECONDS.toNanos(timeout));
    }

    /**
     * Restart this clock
     */
    public void restart() {
        this.start = System.nanoTime();
    }

    /**
     * Elapsed nanoseconds since start.
     */
    public long elapsedNanos() {
        return System.nanoTime() - this.start;
    }

    /**
     * Elapsed milliseconds since start.
     */
    public long elapsedMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.start);
    }

    /**
     * Remaining milliseconds until timeout, never negative.
     */
    public long remainMillis() {
        // Truncates to whole milliseconds, so 1.9 ms remaining reads as 1.
        final long remain = TimeUnit.NANOSECONDS.toMillis(this.start + this.timeout - System.nanoTime());
        return remain > 0 ? remain : 0;
    }

    /**
     * Check if this clock is timeout.
     *
     * @return {@code true} if timer has expired
     */
    public boolean isTimeout() {
        // Compares the elapsed difference rather than absolute times, so it still works if
        // nanoTime wraps. Expiry needs strictly more than timeout.
        return (System.nanoTime() - this.start) > this.timeout;
    }

}
