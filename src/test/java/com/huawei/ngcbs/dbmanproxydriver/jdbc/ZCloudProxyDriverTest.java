package com.huawei.ngcbs.dbmanproxydriver.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.huawei.ngcbs.dbmanproxydriver.common.ZCloudProxyConnectorInfo;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;

import dbmanproxy.DbmanproxyServer;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

class ZCloudProxyDriverTest {
    private static final String USER = "proxyuser";
    private static final String PASSWORD = "proxypass";

    private static Server database;
    private static DbmanproxyServer proxy;
    private static int proxyPort;

    @BeforeAll
    static void startStandIns() throws Exception {
        // Port 0 picks a free port for each server; the proxy hands the database's actual port to
        // clients that log in.
        database = DbmanproxyServer.startDatabase(0);
        proxy = new DbmanproxyServer(database.getPort(), "c1", USER, PASSWORD);
        proxyPort = proxy.start(0);
        // Loading the class lets DriverManager find the driver for its URLs, as the first test
        // expects.
        Class.forName("com.huawei.ngcbs.dbmanproxydriver.jdbc.ZCloudProxyDriver");
    }

    @AfterAll
    static void stopStandIns() {
        proxy.close();
        database.stop();
    }

    private static String url(int port, String query) {
        return ZCloudProxyDriver.DRIVER_PREFIX + "127.0.0.1:" + port + query;
    }

    private static SQLException refused(String url, String password) {
        return assertThrows(SQLException.class, () -> DriverManager.getConnection(url, USER, password));
    }

    @Test
    void driverManagerFindsTheDriverForItsUrlsOnly() throws SQLException {
        assertTrue(DriverManager.getDriver(url(proxyPort, "?cluster=c1&vnode=1")) instanceof ZCloudProxyDriver);
        Driver driver = new ZCloudProxyDriver();
        assertFalse(driver.acceptsURL("jdbc:h2:mem:other"));
        // For a foreign URL the driver returns null instead of throwing, so DriverManager can try
        // other drivers.
        assertNull(driver.connect("jdbc:h2:mem:other", new Properties()));
    }

    @Test
    void connectsThroughTheProxyAndRoundTripsRows() throws SQLException {
        // Statements pass through to the H2 database the proxy routed to.
        try (Connection conn = DriverManager.getConnection(url(proxyPort, "?cluster=c1&vnode=1"), USER, PASSWORD);
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE item (id INT, name VARCHAR(16))");
            try (PreparedStatement insert = conn.prepareStatement("INSERT INTO item VALUES (?, ?)")) {
                insert.setInt(1, 7);
                insert.setString(2, "seven");
                insert.executeUpdate();
            }
            try (ResultSet rs = stmt.executeQuery("SELECT id, name FROM item")) {
                assertTrue(rs.next());
                assertEquals(7, rs.getInt(1));
                assertEquals("seven", rs.getString(2));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    void refusalsAndBadInputFailTheConnect() throws Exception {
        String good = url(proxyPort, "?cluster=c1&vnode=1");
        assertTrue(refused(good, "wrong").getCause().getMessage()
                .contains("\"code\":" + MsgHeader.DBMANPROXY_ERROR_MSG_AUTH_FAILED));
        assertTrue(refused(url(proxyPort, "?cluster=nope&vnode=1"), PASSWORD).getCause().getMessage()
                .contains("\"code\":" + MsgHeader.DBMANPROXY_ERROR_MSG_NO_SUCH_DATABASE));

        Properties noPassword = new Properties();
        noPassword.setProperty(ZCloudProxyDriver.USER_KEY, USER);
        // A missing password fails with the message on the SQLException itself, not on a cause.
        assertEquals("user or password is empty",
                assertThrows(SQLException.class, () -> DriverManager.getConnection(good, noPassword)).getMessage());
        assertEquals("Url param vnode can not be null.",
                refused(url(proxyPort, "?cluster=c1"), PASSWORD).getMessage());

        // The port is bound and released at once, so nothing listens on it and the connect is
        // refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(refused(url(closedPort, "?cluster=c1&vnode=1"), PASSWORD).getMessage()
                .startsWith("Connect to router get zcloud nodes failed"));

        // The socket accepts connections but never replies, so the driver's login read must time
        // out after 5000 ms. The 30 s guard stops the test if it waits forever.
        try (ServerSocket silentProxy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String silent = url(silentProxy.getLocalPort(), "?cluster=c1&vnode=1");
            assertEquals("read data timeout timeout(ms) 5000", assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> refused(silent, PASSWORD)).getCause().getMessage());
        }

        try (DbmanproxyServer routesToPortZero = new DbmanproxyServer(0, "c1", USER, PASSWORD)) {
            int port = routesToPortZero.start(0);
            assertEquals("Get zcloud nodes from response is null",
                    refused(url(port, "?cluster=c1&vnode=1"), PASSWORD).getCause().getMessage());
        }

        // The loader sees only the driver's and fastjson's code; its parent is above the system
        // class loader. The database driver is therefore not visible, and connect must fail with
        // "Has no gauss Driver".
        URL[] withoutDatabaseDriver = {
            ZCloudProxyDriver.class.getProtectionDomain().getCodeSource().getLocation(),
            JSON.class.getProtectionDomain().getCodeSource().getLocation()
        };
        try (URLClassLoader loader = new URLClassLoader(withoutDatabaseDriver,
                ClassLoader.getSystemClassLoader().getParent())) {
            Driver isolated = (Driver) loader.loadClass(ZCloudProxyDriver.class.getName()).newInstance();
            Properties credentials = new Properties();
            credentials.setProperty(ZCloudProxyDriver.USER_KEY, USER);
            credentials.setProperty(ZCloudProxyDriver.PWD_KEY, PASSWORD);
            assertEquals("Has no gauss Driver",
                    assertThrows(SQLException.class, () -> isolated.connect(good, credentials)).getMessage());
        }
    }

    @Test
    void urlRules() throws SQLException {
        ZCloudProxyConnectorInfo info = new ZCloudProxyConnectorInfo(
                "jdbc:zcloudproxy@h1:1,h2:2;h3:3?cluster=c&vnode=4", new Properties());
        assertEquals(Arrays.asList("h1:1", "h2:2", "h3:3"), info.getSocketList());
        assertEquals("c", info.getCluster());
        assertEquals(4, info.getVnode());
        assertEquals("native", info.getMode());
        assertEquals("read_R",
                new ZCloudProxyConnectorInfo("jdbc:zcloudproxy@h1:1?cluster=c&vnode=4&mode=read_R", null).getMode());
        assertThrows(SQLException.class,
                () -> new ZCloudProxyConnectorInfo("jdbc:zcloudproxy@h1:1:h2?cluster=c&vnode=4", null));
    }
}
