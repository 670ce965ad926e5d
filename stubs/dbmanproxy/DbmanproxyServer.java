package dbmanproxy;

import com.alibaba.fastjson.JSONObject;
import com.huawei.ngcbs.dbmanproxydriver.common.BuffAllocator;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverAuthMsg;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetAuthInfoRequest;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetPortResponse;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverQueryRequest;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.AESEncrypt;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.BytesUtil;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import org.h2.tools.Server;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.sql.SQLException;

/**
 * Stand-in for the dbmanproxy server, which no registry serves. It listens on 127.0.0.1 and runs
 * the server side of the handshake in DbmanproxyDriverChannel.doLogin: query (type 1), auth factor
 * with a fresh salt (type 3), the client's PBKDF2 cipher (type 4), then the database port of the
 * cluster (type 5) or an error (type 4) whose JSON body holds a DBMANPROXY_ERROR_MSG_* code.
 * Frames are big-endian [int length, header included][int type][UTF-8 JSON].
 */
public class DbmanproxyServer implements Closeable {
    private static final int ITERATIONS = 10000;

    private static final int MAX_FRAME_SIZE = 76800;

    private static final BuffAllocator ALLOCATOR = new BuffAllocator(ByteOrder.BIG_ENDIAN);

    private final int dbPort;

    private final String cluster;

    private final String user;

    private final String password;

    private ServerSocket serverSocket;

    /**
     * Routes cluster to the database at dbPort for user with password.
     *
     * @param dbPort   the database port given to a client that logs in
     * @param cluster  the one cluster this proxy knows
     * @param user     the user allowed to log in
     * @param password that user's password
     */
    public DbmanproxyServer(int dbPort, String cluster, String user, String password) {
        this.dbPort = dbPort;
        this.cluster = cluster;
        this.user = user;
        this.password = password;
    }

    /**
     * Starts the H2 TCP server and the proxy that routes to it, with the settings from the command
     * line, and runs until the process is stopped.
     *
     * @param args listen port, database port, cluster, user, password
     * @throws Exception if either server cannot start
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            Utils.print("usage: DbmanproxyServer <listenPort> <dbPort> <cluster> <user> <password>");
            return;
        }
        int dbPort = startDatabase(Integer.parseInt(args[1])).getPort();
        int port = new DbmanproxyServer(dbPort, args[2], args[3], args[4]).start(Integer.parseInt(args[0]));
        Utils.print("dbmanproxy stand-in on 127.0.0.1:" + port + ", cluster " + args[2] + " -> H2 on port " + dbPort);
        Thread.currentThread().join();
    }

    /**
     * Starts an H2 TCP server that creates a database on its first connection.
     *
     * @param port the port, 0 for a free one
     * @return the running server
     * @throws SQLException if it cannot start
     */
    public static Server startDatabase(int port) throws SQLException {
        return Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists").start();
    }

    /**
     * Listens on 127.0.0.1 and serves one connection after another on a daemon thread.
     *
     * @param listenPort the port, 0 for a free one
     * @return the port listened on
     * @throws IOException if the port cannot be bound
     */
    public int start(int listenPort) throws IOException {
        serverSocket = new ServerSocket(listenPort, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "dbmanproxy-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening.
     */
    @Override
    public void close() {
        Utils.closeQuietly(serverSocket);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                socket.setSoTimeout(5000);
                serve(socket);
            } catch (IOException | GeneralSecurityException ex) {
                if (!serverSocket.isClosed()) {
                    Utils.printErrorStack("dbmanproxy stand-in: connection failed", ex);
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException, GeneralSecurityException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        ByteBuffer queryFrame = readFrame(in, out, MsgHeader.DBMANPROXY_PROTOCOL_TYPE_QUERY_REQUEST);
        if (queryFrame == null) {
            return;
        }
        DbmanproxydriverQueryRequest query = new DbmanproxydriverQueryRequest();
        query.decode(queryFrame);

        String salt = BytesUtil.bytesToHexString(AESEncrypt.genRandomBytes(16));
        JSONObject authFactor = new JSONObject();
        authFactor.put("version", 1);
        authFactor.put("iter", ITERATIONS);
        authFactor.put("salt", salt);
        reply(out, MsgHeader.ZCLOUD_PROTOCOL_TYPE_SERVER_AUTH_FACTOR, authFactor);

        ByteBuffer authFrame = readFrame(in, out, MsgHeader.ZCLOUD_PROTOCOL_TYPE_CLIENT_AUTH_REQUEST);
        if (authFrame == null) {
            return;
        }
        DbmanproxydriverGetAuthInfoRequest auth = new DbmanproxydriverGetAuthInfoRequest();
        auth.decode(authFrame);
        if (!user.equals(auth.getUser())
                || !AESEncrypt.generateSecret(salt, ITERATIONS, password).equals(auth.getCipher())) {
            refuse(out, MsgHeader.DBMANPROXY_ERROR_MSG_AUTH_FAILED, "user or password is wrong");
            return;
        }
        if (!cluster.equals(query.getCluster())) {
            refuse(out, MsgHeader.DBMANPROXY_ERROR_MSG_NO_SUCH_DATABASE, "no such cluster: " + query.getCluster());
            return;
        }
        JSONObject route = new JSONObject();
        route.put("cluster", cluster);
        route.put("dbip", socket.getLocalAddress().getHostAddress());
        route.put("dbport", dbPort);
        reply(out, MsgHeader.DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG, route);
    }

    /**
     * Reads one whole frame, or refuses it and gives null when its type is not the expected one.
     */
    private static ByteBuffer readFrame(DataInputStream in, OutputStream out, int type) throws IOException {
        int length = in.readInt();
        if (length < DbmanproxydriverAuthMsg.PROTOCOL_HEADER_LENGTH || length > MAX_FRAME_SIZE) {
            throw new IOException("Message Size is Invalid " + length);
        }
        ByteBuffer frame = ByteBuffer.wrap(new byte[length]);
        frame.putInt(0, length);
        in.readFully(frame.array(), 4, length - 4);
        if (frame.getInt(4) == type) {
            return frame;
        }
        refuse(out, MsgHeader.DBMANPROXY_ERROR_MSG_PARAM_ERROR, "message type " + type + " was expected");
        return null;
    }

    private static void refuse(OutputStream out, int code, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("code", code);
        error.put("message", message);
        reply(out, MsgHeader.DBMANPROXY_PROTOCOL_TYPE_ERROR_MSG, error);
    }

    private static void reply(OutputStream out, int type, JSONObject body) throws IOException {
        Buffer msg = ALLOCATOR.allocat(256);
        // The port response's codec writes the frame layout that every reply shares; only the
        // type differs.
        new DbmanproxydriverGetPortResponse().encode(msg, body);
        msg.putInt(4, type);
        out.write(msg.array(), 0, msg.writeIndex());
        out.flush();
    }
}
