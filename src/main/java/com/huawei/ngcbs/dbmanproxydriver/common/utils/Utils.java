/*
 * Static helpers that close connectors, sessions and other closeables while printing, rather than
 * rethrowing, any failure. They also reduce a collection by pairwise comparison and format a
 * socket's remote address.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.utils;

import com.huawei.ngcbs.dbmanproxydriver.common.Connector;
import com.huawei.ngcbs.dbmanproxydriver.common.Session;

import java.net.Socket;
import java.sql.SQLException;
import java.util.Collection;
import java.util.function.BiPredicate;

public class Utils {
    /**
     * Exceptions from close are caught and printed, so cleanup paths can keep closing other
     * resources.
     */
    public static void closeQuietly(Connector connector, String cause) {
        if (connector == null) {
            return;
        }
        try {
            connector.close(cause);
        } catch (Exception ex) {
            printErrorStack(ex);
        }
    }


    public static void closeQuietly(Session session) {
        if (null == session) {
            return;
        }
        try {
            session.close();
        } catch (Exception ex) {
            printErrorStack(ex);
        }
    }

    public static void closeQuietly(AutoCloseable autoCloseable) {
        try {
            if (null != autoCloseable) {
                autoCloseable.close();
            }
        } catch (Exception ex) {
            printErrorStack(ex);
        }
    }


    /**
     * Keeps a running pick: the first element starts it, and each later element replaces it when
     * biPredicate(pick, element) is false. For example, (a, b) -> a <= b over [3, 1, 2] goes 3,
     * then 1, and stays 1.
     */
    public static <T> T compareFind(Collection<T> list, BiPredicate<T, T> biPredicate) {
        if (list.isEmpty()) {
            return null;
        }

        T result = null;

        for (T obj : list) {
            if (result != null) {
                if (!biPredicate.test(result, obj)) {
                    result = obj;
                }
            } else {
                result = obj;
            }
        }

        return result;
    }

    public static void print(Object message) {
        System.out.println(message);
    }

    public static void printErrorStack(Exception ex) {
        printErrorStack(null, ex);
    }

    /**
     * The message goes to standard output, but the stack trace goes to standard error.
     */
    public static void printErrorStack(Object message, Exception ex) {
        if (message != null) {
            print(message);
        }

        ex.printStackTrace();
    }

    /**
     * A null socket raises SQLException, so JDBC callers see a driver error; the result is the
     * remote peer's IP and port.
     */
    public static String getAddress(Socket socket) throws SQLException {
        if (socket == null) {
            throw new SQLException("socket is null.");
        }
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }
}
