/*
 * Exposes when an object last sent and last received, as System.currentTimeMillis values.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

public interface Accessable {

    long getLastSendTime();

    long getLastReceiveTime();

}
