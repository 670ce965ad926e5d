package com.huawei.gauss.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the database driver that ZCloudProxyDriver loads by name; the real one is served by
 * no registry. It takes "jdbc:zenith:@host:port[?params]" and hands the connection on to the H2 TCP
 * server at that host and port, with the caller's properties unchanged.
 */
public class ZenithDriver implements Driver {
    private static final String URL_PREFIX = "jdbc:zenith:@";

    static {
        try {
            DriverManager.registerDriver(new ZenithDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Connects to the H2 database at the URL's host and port, or gives null for a foreign URL.
     *
     * @param url  jdbc:zenith:@host:port url
     * @param info user and password
     * @return the connection, or null
     * @throws SQLException if H2 refuses
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String hostPort = url.substring(URL_PREFIX.length()).split("\\?")[0];
        return new org.h2.Driver().connect("jdbc:h2:tcp://" + hostPort + "/mem:zenith;DB_CLOSE_DELAY=-1", info);
    }

    /**
     * True for URLs that start with jdbc:zenith:@.
     *
     * @param url the url
     * @return whether this driver takes it
     */
    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * No properties are described.
     *
     * @return an empty array
     */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * Major version.
     *
     * @return 1
     */
    @Override
    public int getMajorVersion() {
        return 1;
    }

    /**
     * Minor version.
     *
     * @return 0
     */
    @Override
    public int getMinorVersion() {
        return 0;
    }

    /**
     * Not a full JDBC implementation of its own.
     *
     * @return false
     */
    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * Not supported.
     *
     * @return never
     * @throws SQLFeatureNotSupportedException always
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
