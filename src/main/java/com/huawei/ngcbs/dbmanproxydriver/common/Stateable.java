/*
 * Lifecycle state codes. AbstractConnector moves from INITIAL or VALID through MARKED_CLOSED to
 * CLOSED.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

public interface Stateable {

    int STATE_INITIAL = 0;
    int STATE_VALID = 1;
    int STATE_MARKED_CLOSED = 2;
    int STATE_CLOSED = 3;

    boolean isValid();

    boolean isMarkClosed();

    boolean isClosed();

}
