/*
 * Logs in to the proxy over an NIO socket and learns the database port it should use. doLogin
 * installs a big-endian allocator, then authaticate runs a three-step exchange. First it sends a
 * query JSON with cluster, vnode and mode. Next it reads an auth response carrying salt and
 * iteration count, and answers with the user and a cipher derived from the password. Last it reads
 * a reply whose decoded port is stored in portX. cluster, vnode and mode feed the first message,
 * so they must be set before doLogin; dump is a separate hex formatter.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.ch;

import com.alibaba.fastjson.JSONObject;
import com.huawei.ngcbs.dbmanproxydriver.common.BuffAllocator;
import com.huawei.ngcbs.dbmanproxydriver.common.NetPerfStat;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverBaseMsg;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetAuthInfoRequest;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetAuthInfoResponse;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverGetPortResponse;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.DbmanproxydriverQueryRequest;
import com.huawei.ngcbs.dbmanproxydriver.common.msg.MsgHeader;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.AESEncrypt;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Buffer;
import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.SQLException;
import java.util.Objects;
import java.util.Properties;

/**
 * dbmanproxy driver Channel
 */
public class DbmanproxyDriverChannel extends AbstractChannel {
    // cluster
    private String cluster;
    // 数据库端口
    private volatile Integer portX;
    /**
     * Sent in the login query; volatile, like portX and mode, so writes from one thread are seen
     * by the thread running the login.
     */
    private volatile Integer vnode;
    //模式
    private volatile String mode;

    /**
     * Constructor
     *
     * @param socketChannel socketChannel
     * @param selector      selector
     * @param cluster       cluster
     * @param vnode         vnode
     * @param mode          mode
     * @throws IOException throw exception
     */
    public DbmanproxyDriverChannel(SocketChannel socketChannel, Selector selector, String cluster, Integer vnode,
                                   String mode) throws IOException {
        // These three values fill the query message of the login exchange.
        super(socketChannel, selector);
        this.cluster = cluster;
        this.vnode = vnode;
        this.mode = mode;
    }

    /**
     * Constructor
     *
     * @param socketChannel socketChannel
     * @param selector      selector
     * @throws IOException throw exception
     */
    public DbmanproxyDriverChannel(SocketChannel socketChannel, Selector selector) throws IOException {
        // Leaves cluster, vnode and mode null; only cluster and vnode have setters to fill them
        // before login.
        super(socketChannel, selector);
    }

    /**
     * The allocator must exist before authaticate, because both send steps allocate their message
     * buffers from it. If the exchange throws, portX keeps its previous value.
     */
    @Override
    public void doLogin(Properties logInfo) throws Exception {
        setAllocator(new BuffAllocator(ByteOrder.BIG_ENDIAN));
        portX = authaticate(logInfo);
        Utils.print("login success." + identifyString());
    }

    /**
     * Installs the same big-endian allocator without running the exchange.
     */
    public void beforeLogin() {
        setAllocator(new BuffAllocator(ByteOrder.BIG_ENDIAN));
    }

    // dbmanproxy鉴权
    private Integer authaticate(Properties logInfo) throws IOException, NoSuchAlgorithmException,
        InvalidKeySpecException, SQLException {
        // 1
        sendQueryMsgToDbmanproxy();
        // 2
        dealAuthMsgFromDbmanproxy(logInfo);
        // 3
        ByteBuffer buff = readOnMessage();
        // A null read is reported as an SQLException here instead of failing later on buff.
        if (buff == null) {
            throw new SQLException("Decode massage from dbmanproxy failed, please check dbmanproxy container log.");
        }
        // A second view over the same backing array, so decoding the base header moves only
        // tmpBuff's position and buff stays untouched.
        ByteBuffer tmpBuff = ByteBuffer.wrap(buff.array());

        DbmanproxydriverBaseMsg baseMsg = new DbmanproxydriverBaseMsg();
        baseMsg.decode(tmpBuff);

        // 5: get port response
        if (MsgHeader.DBMANPROXY_PROTOCOL_TYPE_DATABASE_MSG != baseMsg.getMsgType()) {
            // After the header decode, the rest of tmpBuff is decoded as UTF-8 and put in both the
            // log and the exception message.
            String json = Charset.forName("utf-8").decode(tmpBuff).toString();
            Utils.print("Get port response json error:" + json);
            throw new SQLException("Get port response json error:" + json);
        }

        // Rewinds buff so the port response decodes from the first byte, header included.
        Objects.requireNonNull(buff).position(0);

        DbmanproxydriverGetPortResponse portResponse = new DbmanproxydriverGetPortResponse();
        portResponse.decode(buff);
        // Null and zero both count as failure, so a successful login never leaves portX at 0.
        if (portResponse.getDbPort() == null || portResponse.getDbPort() == 0) {
            throw new SQLException("Get zcloud nodes from response is null");
        }
        Utils.print("Get portResponse response:" + portResponse);
        return portResponse.getDbPort();
    }

    // 2
    private void dealAuthMsgFromDbmanproxy(Properties logInfo)
        throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // 鉴权信息
        ByteBuffer msgNioBuff = readOnMessage();

        // Unlike step 3, a null read here raises NullPointerException rather than an SQLException.
        Objects.requireNonNull(msgNioBuff).position(0);
        // 接收鉴权json
        DbmanproxydriverGetAuthInfoResponse response = new DbmanproxydriverGetAuthInfoResponse();
        response.decode(msgNioBuff);

        String password = logInfo.getProperty("password");
        // Only the secret derived with the salt and iteration count from the response goes on the
        // wire; the password property itself is never sent.
        String secret = AESEncrypt.generateSecret(response.getSalt(), response.getIter(), password);

        // 构建发送用户密码json
        JSONObject authObject = new JSONObject();
        authObject.put("user", logInfo.getProperty("user"));
        authObject.put("cipher", secret);

        DbmanproxydriverGetAuthInfoRequest sendPwdRequest = new DbmanproxydriverGetAuthInfoRequest();
        // Same fixed 76800-byte capacity and 2000L write timeout as the query message in step 1.
        Buffer msgBuff = allocator.allocat(76800);
        sendPwdRequest.encode(msgBuff, authObject);
        write(msgBuff, 2000L, NetPerfStat.DUMMY);
        msgBuff.clear();
    }

    // 1
    private void sendQueryMsgToDbmanproxy() throws IOException {
        // Step 1; it must run before dealAuthMsgFromDbmanproxy, which takes the next incoming
        // message as the auth info response.
        JSONObject queryObject = new JSONObject();
        queryObject.put("cluster", cluster);
        queryObject.put("vnode", vnode);
        queryObject.put("mode", mode);
        DbmanproxydriverQueryRequest queryRequest = new DbmanproxydriverQueryRequest();

        Buffer msgBuff = allocator.allocat(76800);

        queryRequest.encode(msgBuff, queryObject);
        write(msgBuff, 2000L, NetPerfStat.DUMMY);
        msgBuff.clear();
    }

    /**
     * Formats bytes from offset as two-digit hex pairs, clipped to the array end. Example: offset
     * 0 and lenth 40 on a 10-byte array gives maxIndex 9, so only 10 pairs are printed.
     */
    public String dump(int offset, int lenth, byte[] bytes) {
        StringBuilder asciiBuffer = new StringBuilder(lenth * 3);
        int cnt = 1;
        int maxIndex = Math.min(offset + lenth, bytes.length) - 1;
        for (int index = offset; index <= maxIndex; index++) {
            // A negative byte is sign-extended, so the high nibble is taken after masking with
            // 0xff; for -1 both digit indexes are 15.
            int val = bytes[index];
            asciiBuffer.append(Buffer.getDigitsArray()[(val & 0xff) >> 4])
                .append(Buffer.getDigitsArray()[val & 0xf]);
            // Separators go only between pairs, never after the last one; after every 32nd byte a
            // newline replaces the space.
            if (index != maxIndex) {
                if (cnt % 32 == 0) {
                    asciiBuffer.append('\n');
                } else {
                    asciiBuffer.append(' ');
                }
            }
            cnt++;
        }
        return asciiBuffer.toString();
    }

    /**
     * Null until doLogin succeeds or setPortX is called.
     */
    public Integer getPortX() {
        return portX;
    }

    public void setPortX(Integer portX) {
        this.portX = portX;
    }

    public String getCluster() {
        return cluster;
    }

    public void setCluster(String cluster) {
        this.cluster = cluster;
    }

    public Integer getVnode() {
        return vnode;
    }

    public void setVnode(Integer vnode) {
        this.vnode = vnode;
    }
}
