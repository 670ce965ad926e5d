/*
 * Data holder for one node entry. fastjson fills it from JSON objects, and toString prints every
 * field for logging.
 */
package com.huawei.ngcbs.dbmanproxydriver.common;

import com.alibaba.fastjson.annotation.JSONField;

public class RouterNode {
    /**
     * The JSONField names map hyphenated JSON keys to these fields. A key such as "node-id" fills
     * node, and "zdb-port" fills zdbPort. A key spelled differently is not bound, so the field
     * stays null.
     */
    @JSONField(name = "node-id")
    private Integer node;
    @JSONField(name = "service-ip")
    private String serviceIp;
    @JSONField(name = "private-ip")
    private String privateIp;
    @JSONField(name = "zdb-port")
    private Integer zdbPort;
    @JSONField(name = "host-name")
    private String hostName;
    @JSONField(name = "user-name")
    private String userName;
    @JSONField(name = "machine-id")
    private String machineId;

    public Integer getNode() {
        return node;
    }

    public void setNode(Integer node) {
        this.node = node;
    }

    public String getServiceIp() {
        return serviceIp;
    }

    public void setServiceIp(String serviceIp) {
        this.serviceIp = serviceIp;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    public void setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
    }

    public Integer getZdbPort() {
        return zdbPort;
    }

    public void setZdbPort(Integer zdbPort) {
        this.zdbPort = zdbPort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMachineId() {
        return machineId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    /**
     * Includes every field, userName and machineId among them, so anything logging this object
     * records them too.
     */
    @Override
    public String toString() {
        return "RouterNode{" +
                "node=" + node +
                ", serviceIp='" + serviceIp + '\'' +
                ", privateIp='" + privateIp + '\'' +
                ", zdbPort=" + zdbPort +
                ", hostName='" + hostName + '\'' +
                ", userName='" + userName + '\'' +
                ", machineId='" + machineId + '\'' +
                '}';
    }
}
