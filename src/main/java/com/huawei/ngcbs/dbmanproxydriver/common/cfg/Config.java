/*
 * Holds driver-wide tuning values as static ints and lets a classpath properties file override
 * them. The static block maps each @ConfigRule name to its field. It then loads the resource
 * through the context class loader and writes each recognized key back by reflection, scaled by
 * that rule's multiplier. Getters read volatile fields, so values reloaded by a later init call on
 * another thread are visible to readers.
 */
package com.huawei.ngcbs.dbmanproxydriver.common.cfg;

import com.huawei.ngcbs.dbmanproxydriver.common.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Configurations which are used to set some parameters in SQL-Agent
 */
public class Config {

    /**
     * Defaults are written in the unit the getters return, and the multiplier scales only file
     * values. So "query.timeout=30" gives 30 × 1000 = 30000 ms, while "login.timeout=30" stays 30.
     */
    @ConfigRule(name = "conn.count")
    private static volatile int connCount = 2;
    
    @ConfigRule(name = "same.site.conn.count")
    private static volatile int sameSiteConnCount = 3;

    @ConfigRule(name = "receiver.thread.count")
    private static volatile int receiverThreadCount = 10;

    @ConfigRule(name = "query.timeout", multiplier = 1000)
    private static volatile int queryTimeout  = 60 * 1000;

    @ConfigRule(name = "login.timeout")
    private static volatile int loginTimeout  = 2000;

    @ConfigRule(name = "send.timeout")
    private static volatile int sendTimeout  = 5000;

    @ConfigRule(name = "xa.trans.timeout")
    private static volatile int xaTransTimeout = 1800;

    @ConfigRule(name = "heartbeat.time.out", multiplier = 1000)
    private static volatile int heartbeatTimeout = 15000;

    @ConfigRule(name = "create.session.timeout")
    private static volatile int createSessionTimeout = 5000;

    @ConfigRule(name = "profile.cycle", multiplier = 1000)
    private static volatile int profileCycle = 60000;

    @ConfigRule(name = "connector.close.delay", multiplier = 1000)
    private static volatile int connectorCloseDelay = 5000;


    @ConfigRule(name = "fail.detection.cycle", multiplier = 1000)
    private static volatile int failDetectionCycle = 10000;

    @ConfigRule(name = "fail.detection.times")
    private static volatile int failDetectionTimes = 180;

    public static int getFailDetectionTimes() {
        return failDetectionTimes;
    }

    public static int getFailDetectionCycle() {
        return failDetectionCycle;
    }

    /**
     * 关闭无效的Connector,延迟时常，单位毫秒
     * 
     * @return
     */
    public static int getConnectorCloseDelay() {
        return connectorCloseDelay;
    }

    /**
     * 会话Profile维护周期。<br>
     * 
     * 
     * @return Profile回收周期。单位毫秒。
     */
    public static int getProfileCycle() {
        return profileCycle;
    }

    public static int getCreateSessionTimeout() {
        return createSessionTimeout;
    }

    /**
     * 获取心跳超时时长
     *
     * @return 心跳周期,单位毫秒.
     */
    public static int getHeartbeatTimeout() {
        return heartbeatTimeout;
    }

    /**
     * 获取XA Transaction 的超时时间。
     *
     * @return XA Transaction的超时时间，单位秒。
     */
    public static int getXaTransTimeout() {
        return xaTransTimeout;
    }

    /**
     * 获取可获取的最大连接数
     * @return
     */
    public static int getConnCount() {
        return connCount;
    }
    
    /**
     * 同站点Node的最大的连接数
     * @return
     */
    public static int getSameSiteConnCount() {
        return sameSiteConnCount;
    }

    /**
     * 获取接收消息的线程个数
     * @return
     */
    public static int getReceiverThreadCount() {
        return receiverThreadCount;
    }

    /**
     * 请求查询超时时间(为查询超时使用)
     * @return
     */
    public static int getQueryTimeout() {
        return queryTimeout;
    }

    /**
     * 登录超时设置
     * @return
     */
    public static int getLoginTimeout() {
        return loginTimeout;
    }

    /**
     * 发送超时设置
     * @return
     */
    public static int getSendTimeout() {
        return sendTimeout;
    }

    /**
     * Maps each property name to its annotated field. It must be declared above the static block,
     * because static initializers run in text order and the map would still be null when the block
     * fills it.
     */
    private static final Map<String, Field> FIELD_MAP = new HashMap<>();

    static {
        Field[] fields = Config.class.getDeclaredFields();
        for (Field f : fields) {
            // 排除一些非Config配置的属性
            ConfigRule cr = f.getAnnotation(ConfigRule.class);
            if (cr != null) {
                FIELD_MAP.put(cr.name(), f);
            }
        }
        // The field defaults above are already assigned when this runs, again by text order. So
        // file values replace the defaults rather than being overwritten by them.
        init();
    }

    /**
     * Can be called again to reload. Only keys present in the file change; the others keep their
     * current value, not their default.
     */
    public static void init() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        loadConfig(classLoader);
    }

    /**
     * Returns false, changing nothing, when there is no context class loader or no such resource.
     * Otherwise it returns true, even if loading stopped partway.
     */
    private static boolean loadConfig(ClassLoader classLoader) {
        if (classLoader != null) {

            Properties prop = new Properties();
            try (InputStream is = classLoader.getResourceAsStream("conf/sqlagent.client.properties")) {
                if (is == null) {
					return false;
                }
                prop.load(is);
            } catch (IOException ex) {
                // The IOException is only printed; any entries loaded before it are still applied
                // below.
                Utils.printErrorStack(ex);
            }

            for (Map.Entry<Object, Object> e : prop.entrySet()) {
                String key = (String) e.getKey();
                String value = (String) e.getValue();
                if (value != null) {
                    value = value.trim();
                }
                Field f = FIELD_MAP.get(key);
                // Unknown keys and blank values are skipped.
                if (f != null && (value != null && !value.isEmpty())) {
                    try {
                        ConfigRule cr = f.getAnnotation(ConfigRule.class);
                        // Field.set unboxes the Integer into the static int, and the null target
                        // is accepted because the field is static. A value that does not parse
                        // leaves the field unchanged.
                        f.set(null, Integer.parseInt(value) * cr.multiplier());
                    } catch (IllegalAccessException | NumberFormatException ex) {
                        Utils.printErrorStack(ex);
                        // 表示格式不正确导致解析出错，使用默认值（缺省值）
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Runtime retention lets getAnnotation see the rule in the static block. name is the property
     * key, and multiplier scales the parsed value.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface ConfigRule {
        public String name();

        public int multiplier() default 1;
    }
}
