package com.huawei.ngcbs.dbmanproxydriver.jdbc;

import com.huawei.ngcbs.dbmanproxydriver.common.ZCloudProxyConnectorInfo;
import com.huawei.ngcbs.dbmanproxydriver.common.ch.DbmanproxyDriverChannel;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Asks a dbmanproxy endpoint for a port, then hands the connection to the Zenith driver at that ip
 * and port.
 */
public class ZCloudProxyDriver implements Driver {
    /**
     * driver prefix.
     */
    public static final String DRIVER_PREFIX = "jdbc:zcloudproxy@";
    /**
     * retrieve the username.
     */
    public static final String USER_KEY = "user";
    /**
     * retrieve the password.
     */
    public static final String PWD_KEY = "password";

    private static final ZCloudProxyDriver ZCLOUD_PROXY_INSTANT = new ZCloudProxyDriver();
    private static final int MINOR_VERSION = 20;
    private static final String GAUSS_JDBC_URL_PREFIX = "jdbc:zenith:@";
    private static final String GAUSS_CONNECTION_PARAMS = "?isUseEnvForSsl=false";

    static {
        // Registering in the static initializer makes the driver available to DriverManager once
        // the class is loaded. A failure is printed, not rethrown.
        try {
            DriverManager.registerDriver(ZCLOUD_PROXY_INSTANT);
        } catch (SQLException e) {
            e.printStackTrace();
            Utils.print("can not retist zcloud jdbc dirver " + ZCloudProxyDriver.class.getName());
        }
    }

    /**
     * Attempts to make a database connection to the given URL.
     *
     * @param url  zcloudproxy jdbc url
     * @param info connection arguments
     * @return a Connection object that represents a connection to the URL
     * @throws SQLException if user or password is missing or the connection fails
     */
    @Override
    public Connection connect(String url, Properties info)
            throws SQLException {
        // Returning null for URLs without the prefix follows the Driver contract, so DriverManager
        // can try other drivers.
        if (url == null || !url.startsWith(DRIVER_PREFIX)) {
            return null;
        }

        if (info == null || info.getProperty(USER_KEY) == null ||
                info.getProperty(PWD_KEY) == null) {
            throw new SQLException("user or password is empty");
        }

        ZCloudProxyConnectorInfo connInfo = new ZCloudProxyConnectorInfo(url, info);

        String gaussUrl = getIpPortXWithClusterAndVnode(connInfo);

        if (gaussUrl == null) {
            throw new SQLException("The URL " + url + " is null.");
        }
        try {
            // Loading the Zenith driver class lets getDriver below find a driver for the Zenith
            // URL. The caller's properties, credentials included, are passed through unchanged.
            Class.forName("com.huawei.gauss.jdbc.ZenithDriver");
        } catch (ClassNotFoundException e) {
            Utils.print("Has no gauss Driver");
            throw new SQLException("Has no gauss Driver", e);
        }
        Driver sqlagentDriver = DriverManager.getDriver(gaussUrl);
        return sqlagentDriver.connect(gaussUrl, info);
    }

    /**
     * get gaussdb jdbc url , such as jdbc:zenith:@ip:port
     *
     * @param zCloudConnectorInfo get ip port according zcloud dbmanproxy
     * @return gaussdb jdbc url
     */
    String getIpPortXWithClusterAndVnode(ZCloudProxyConnectorInfo zCloudConnectorInfo) throws SQLException {
        String ipAndPortX = connectDbManProxyGetPortX(zCloudConnectorInfo);
        String url = buildGaussUrl(ipAndPortX);
        Utils.print("Success to get DBSqlagent url:" + url);
        return url;
    }

    private String buildGaussUrl(String ipAndPortX) {
        StringBuffer urlBuffer = new StringBuffer(GAUSS_JDBC_URL_PREFIX);
        urlBuffer.append(ipAndPortX).append(GAUSS_CONNECTION_PARAMS);
        return urlBuffer.toString();
    }

    /**
     * Only the first socket entry is tried, and it must have the form "ip:port". An empty list
     * yields "", so the URL then has no host.
     */
    private String connectDbManProxyGetPortX(ZCloudProxyConnectorInfo zCloudConnectorInfo) throws SQLException {
        Iterator<String> iterator = zCloudConnectorInfo.getSocketList().iterator();
        if (iterator.hasNext()) {
            String ipAndPort = iterator.next();
            String ip = ipAndPort.split(":")[0];
            String port = ipAndPort.split(":")[1];
            return ip + ":" + connect(ip, port, zCloudConnectorInfo);
        } else {
            return "";
        }
    }

    /**
     * Returns the portX the proxy reports after login. Every failure is rethrown as SQLException
     * naming the router, and all resources are closed on every path.
     */
    private Integer connect(String destIp, String destPort, ZCloudProxyConnectorInfo zCloudConnectorInfo)
            throws SQLException {
        SocketChannel socketChannel = null;
        DbmanproxyDriverChannel zCloudChannel = null;
        Selector tmpSelector = null;

        try {
            socketChannel = SocketChannel.open();
            tmpSelector = Selector.open();
            long start = System.currentTimeMillis();

            socketChannel.configureBlocking(false);
            // Nagle's algorithm stays enabled. Both buffers are 2097152 bytes (2 MiB).
            socketChannel.setOption(StandardSocketOptions.TCP_NODELAY, false);
            socketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 2097152);
            socketChannel.setOption(StandardSocketOptions.SO_SNDBUF, 2097152);

            // 建链
            socketChannel.connect(new InetSocketAddress(destIp, Integer.parseInt(destPort)));

            SelectionKey register = socketChannel.register(tmpSelector, SelectionKey.OP_CONNECT);

            // Waits at most 1000 ms. If the connect is still pending, finishConnect returns false
            // and a timeout with the elapsed milliseconds is reported.
            tmpSelector.select(1000);

            if (!socketChannel.finishConnect()) {
                String hostString = destIp + ":" + destPort;
                throw new IOException("Connection timeout " + (System.currentTimeMillis() - start)
                        + " ms. host: " + hostString);
            }

            // The cancelled OP_CONNECT key is only dropped from the selector on the next
            // selection, so selectNow clears it before the selector is handed on.
            register.cancel();
            tmpSelector.selectNow();

            zCloudChannel = new DbmanproxyDriverChannel(socketChannel, tmpSelector, zCloudConnectorInfo.getCluster(),
                    zCloudConnectorInfo.getVnode(), zCloudConnectorInfo.getMode());

            zCloudChannel.doLogin(zCloudConnectorInfo.getProperties());
            Utils.print("zCloudChannel.getResIpAndPort():" + zCloudChannel.getPortX());
            // A null or zero portX cannot form a usable address, so it is rejected.
            if (zCloudChannel.getPortX() == null || zCloudChannel.getPortX() == 0) {
                throw new SQLException("Get portX can not be 0");
            }

            return zCloudChannel.getPortX();
        } catch (Exception ex) {
            throw new SQLException("Connect to router get zcloud nodes failed,router:" + destIp + ":" + destPort, ex);
        } finally {
            // The proxy link is used only to obtain the port. It is always closed here, and close
            // failures are printed and ignored.
            Utils.closeQuietly(socketChannel);
            Utils.closeQuietly(zCloudChannel);
            Utils.closeQuietly(tmpSelector);
        }
    }

    /**
     * unsupported now.
     *
     * @return an empty array
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
            throws SQLException {
        return new DriverPropertyInfo[0];
    }

    /**
     * if url start with zcloudproxy, it's a valid zcloudproxy jdbc url
     *
     * @param url such as jdbc:zcloudproxy@route.serv....
     * @return true is it a valid driver url.
     * @throws SQLException
     */
    @Override
    public boolean acceptsURL(String url) throws SQLException {
        // Unlike connect, a null url throws NullPointerException here.
        return url.startsWith(DRIVER_PREFIX);
    }


    /**
     * driver minor version.
     *
     * @return driver minor version
     */
    @Override
    public int getMinorVersion() {
        return MINOR_VERSION;
    }


    /**
     * driver major version.
     *
     * @return driver major version
     */
    @Override
    public int getMajorVersion() {
        return 5;
    }

    /**
     * Return the parent Logger of all Loggers used by this driver.
     * This feature is not supported.
     *
     * @return parent Logger of all Loggers used by this driver
     * @throws SQLFeatureNotSupportedException
     */
    @Override
    public Logger getParentLogger()
            throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * Report whether this driver is a JDBC compliant driver.
     *
     * @return true
     */
    @Override
    public boolean jdbcCompliant() {
        return true;
    }


}
