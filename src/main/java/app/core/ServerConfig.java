/*
 * Holds the process-wide server environment and writes the matching base addresses into the static
 * fields of URL, and topic names into BehaviorTopics and BID. initConfig is the entry point, and
 * its order sets precedence. Stored preferences pick the environment, the environment picks a URL
 * set, and an optional dg.dg JSON file in the base directory can override channel, version and
 * addresses. A non-empty system property named by URL.SERVER_PROPERTY is applied last, so it wins
 * over all of them. All state lives in static fields, so calling initConfig again re-runs the
 * whole chain.
 */
package app.core;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.Platform.Collection.behavior.BID;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;

import storage.PathUtil;

import behavior.BehaviorTopics;

import org.json.JSONObject;

/**
 * 服务器环境配置，
 * 可以从SharedPreferences和dg文件中加载配置信息。
 */
public class ServerConfig {

    // 下面是所有的配置项的名称
    public static final String PREFS_NAME = "com.torbedor.iReader.dg.SP";
    /**
     * loadPrefs and getChannel read these keys from the store named PREFS_NAME; nothing in this
     * class writes them.
     */
    public static final String KEY_URL_TYPE = "com.torbedor.iReader.UrlType";
    public static final String KEY_CONFIGURE = "com.torbedor.iReader.configure";
    public static final String KEY_CHANNEL = "com.torbedor.iReader.channel";
    public static final String KEY_INNER_VERSION = "com.torbedor.iReader.innerversion";
    public static final String KEY_CUSTOM_HOST = "com.torbedor.iReader.custom_host";
    public static final String KEY_TOPIC = "com.torbedor.iReader.topic";

    // 下面是所有的配置项的值
    public static int currentEnv = EnvMode.FORMAL;
    /**
     * Picks the serverUrls entry for the PHP base when the environment is SIMULATE.
     */
    public static int configureFlag;
    /**
     * When set, each URL-setting method puts it into the PHP base, and the gray and formal sets
     * also put it into the R base.
     */
    public static String customHost = ""; // 自定义host，如果设置了就一直使用它
    public static boolean debugEnabled;
    /**
     * Environment for event topic names; only GRAY changes anything, by switching initConfig to
     * the test topics.
     */
    public static int topicEnv = EnvMode.FORMAL;
    /**
     * Numbered base addresses keyed by the integers stored under KEY_CONFIGURE or given as
     * configure in the dg file; filled once when the class loads.
     */
    public static SparseArray<String> serverUrls = new SparseArray<String>();


    static {
        fillServerUrls();
    }

    public static void fillServerUrls() {
        serverUrls.put(0, "http://prerelease.example");
        serverUrls.put(1, "http://203.0.113.50:12345");
        serverUrls.put(2, "http://203.0.113.10:12345");
        serverUrls.put(3, "http://203.0.113.50:8810");
        serverUrls.put(4, "http://203.0.113.50:8811");
        serverUrls.put(5, "http://203.0.113.50:8812");
        serverUrls.put(6, "http://203.0.113.50:8813");
        serverUrls.put(7, "http://203.0.113.50:8814");
        serverUrls.put(8, "http://203.0.113.50:8815");
        serverUrls.put(9, "http://203.0.113.50:8816");
        serverUrls.put(10, "http://203.0.113.50:8817");
        serverUrls.put(11, "http://203.0.113.50:8818");
        serverUrls.put(12, "http://203.0.113.50:8819");
        serverUrls.put(13, "http://203.0.113.50:8820");
        serverUrls.put(14, "http://203.0.113.50:8821");
        serverUrls.put(15, "http://203.0.113.50:8822");
        serverUrls.put(16, "http://203.0.113.50:8823");
        serverUrls.put(17, "http://203.0.113.50:8824");
        serverUrls.put(18, "http://203.0.113.50:8825");
        serverUrls.put(19, "http://203.0.113.50:8826");
        serverUrls.put(20, "http://203.0.113.50:8827");
        serverUrls.put(21, "http://203.0.113.50:8828");
        serverUrls.put(22, "http://203.0.113.50:8829");
        serverUrls.put(23, "http://203.0.113.50:8830");
        serverUrls.put(24, "http://203.0.113.10:12311");
        serverUrls.put(25, "http://203.0.113.10:18801");
    }

    public static final void initialize() {
        initConfig();
    }

    /**
     * 加载dg文件中的配置
     */
    public static void loadDgFile() {
        String jsonPath = "";

        String jsonName = "dg.dg";
        // Without the file the method returns before touching any setting; the path is the base
        // directory string joined directly to the file name.
        if (new File(PathUtil.getBaseDir() + jsonName).exists()) {
            jsonPath = PathUtil.getBaseDir() + jsonName;
        } else {
            return;
        }

        // An empty read skips everything, and a parse or other exception is only logged, so any
        // settings already applied stay in place.
        String json = Util.readJson(jsonPath);
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jo = new JSONObject(json);
                // Channel and version are applied whether or not the file turns on gray mode.
                applyJsonChannel(jo);
                String phpmode = jo.optString("huidu","");
                int configure = jo.optInt("configure", -1);
                // Only the exact string "true" turns on gray mode; a missing key gives "" and
                // falls through to the formal set.
                if ("true".equals(phpmode)) {
                    // 灰度环境

                    if (configure == -1) {
                        useGrayUrls();
                    } else {
                        useFormalUrls();
                        applyServerUrl(configure);
                    }

                    // 修改php地址
                    String base = jo.optString("base", "");
                    if (!TextUtils.isEmpty(base)) {
                        // Written after the URL-setting calls above, so base beats their own
                        // keepServerSetting call; the keepServerSetting at the end of initConfig
                        // still overrides it when the system property is set.
                        URL.URL_BASE_PHP = base;
                    }

                    // 修改topic
                    setTopicNames();

                } else {
                    // 非灰度正式环境

                    useFormalUrls();
                }
            } catch (Exception e) {
                LOG.E("DgConfig",e.toString());
            }

        }

    }

    /**
     * 初始化配置文件
     */

    public static void initConfig() {
        // FORMAL is always in range, so the environment is reset to FORMAL here, and that becomes
        // the value loadPrefs falls back to.
        if(isValidEnv(EnvMode.FORMAL)) {
            currentEnv = EnvMode.FORMAL;
        }
        loadPrefs();
        // SIMULATE starts from the formal set and then swaps only the PHP base for serverUrls
        // entry configureFlag.
        switch (currentEnv) {
            case EnvMode.GRAY:
                useGrayUrls();
                break;
            case EnvMode.SIMULATE:
                useFormalUrls();
                applyServerUrl(configureFlag);
                break;
            case EnvMode.FORMAL:
                useFormalUrls();
                break;
            default:
                break;
        }
        if (topicEnv == EnvMode.GRAY) {
            setTopicNames();
        }
        // 加载dg文件
        loadDgFile();
        // Runs after loadDgFile, so the system property overrides both the stored preferences and
        // the file's base address.
        keepServerSetting();
    }

    /**
     * 设置了 ireader.server 时, 服务地址始终指向它, 不用上面写死的地址
     */
    public static void keepServerSetting() {
        // Each URL-setting method ends with this call, so a non-empty property replaces whatever
        // it just wrote, through URL.useServer.
        String server = System.getProperty(URL.SERVER_PROPERTY);
        if (!TextUtils.isEmpty(server)) {
            URL.useServer(server);
        }
    }

    /**
     * 获取渠道号
     *
     * @return 渠道号
     */
    public static String getChannel() {
        // Reads the store on every call, so a stored channel wins over one that loadDgFile put
        // into Device.CURRENT_CHANNEL; without a stored channel it returns that current value.
        return IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME,
                APP.getPreferenceMode()).getString(KEY_CHANNEL, Device.CURRENT_CHANNEL);
    }

    public static String getEnvName() {
        // Maps currentEnv to a display label; values outside EnvMode keep the unknown label.
        String env = "未知";
        switch (currentEnv) {
            case EnvMode.GRAY:
                env = "灰度";
                break;
            case EnvMode.SIMULATE:
                env = "仿真";
                break;
            case EnvMode.FORMAL:
                env = "正式";
                break;
        }
        return env;
    }

    /**
     * 加载配置
     *
     */
    public static void loadPrefs() {
        SharedPreferences sp = IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME,
                APP.getPreferenceMode());

        // A stored environment counts only if isValidEnv passes; a stored 5, for example, is
        // ignored, and currentEnv keeps its value of 3.
        int url = sp.getInt(KEY_URL_TYPE, currentEnv);
        if(isValidEnv(url)) {
            currentEnv = url;
        }

        // The default is the environment just loaded, so without its own key the topic environment
        // follows the URL environment.
        int topic = sp.getInt(KEY_TOPIC, currentEnv);
        if(isValidEnv(topic)) {
            topicEnv = topic;
        }

        configureFlag = sp.getInt(KEY_CONFIGURE, configureFlag);

        customHost = sp.getString(KEY_CUSTOM_HOST, customHost);

        // 渠道号
        Device.CURRENT_CHANNEL = sp.getString(KEY_CHANNEL, Device.CURRENT_CHANNEL);

        // Channel and version use the current Device values as defaults, so missing keys leave
        // them unchanged.
        Device.APP_UPDATE_VERSION = sp.getString(KEY_INNER_VERSION, Device.APP_UPDATE_VERSION);
    }

    /**
     * 灰度环境
     */
    public static void useGrayUrls() {

        URL.URL_BASE_PHP = "http://staging.example";
        URL.URL_BASE_R = "http://staging-account.example";
        URL.URL_MSG_BASE = "http://203.0.113.10:12345";
        URL.URL_SYS_BASE = "http://staging-account.example:22000";
        URL.URL_BASE_CLOUD = "http://203.0.113.20:28000";
        URL.URL_BASE_PUSH = "http://staging-account.example:8080";
        URL.URL_BASE_EXP = "http://staging-account.example:24000";
        URL.URL_UC_BASE = "http://staging-account.example:8080";
        URL.URL_UC_HTTPS_BASE = "https://staging-account.example:443";
        URL.URL_BASE_CPS = "http://staging.example";
        URL.URL_LOG_BASE = "http://203.0.113.30:7779";
        URL.URL_AD_API_BASE = "http://ads-staging.example";
        URL.URL_CHAP_BASE = "http://203.0.113.10:12345";
        URL.URL_SHARE_BASE = "http://share-staging.example";
        URL.URL_UC_REPORT = "https://staging-account.example";
        URL.URL_DOWN_NOTEBOOK_BASE = "http://203.0.113.40:8980";


        // Besides addresses, the gray set also switches BID's real-time topic to its test name.
        BID.TOPIC_REALTIME = "test.android.ireader.user.readtime";

        // The PHP and R bases set above are rewritten here: to the same built-in values when no
        // custom host is stored, and to customHost otherwise.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = "http://staging.example";
            URL.URL_BASE_R = "http://staging-account.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_R = customHost;
        }
        keepServerSetting();
    }
    /**
     * 正式环境
     *
     */
    public static void useFormalUrls() {

        // 正式环境
        URL.URL_BASE_PHP = "http://php.example";
        URL.URL_BASE_R = "http://php.example";
        URL.URL_MSG_BASE = "http://notify.example";
        URL.URL_SYS_BASE = "http://system.example";
        URL.URL_BASE_CLOUD = "http://storage.example";
        URL.URL_BASE_PUSH = "http://alerts.example";
        URL.URL_BASE_EXP = "http://experience.example";
        URL.URL_UC_BASE = "http://account.example";
        URL.URL_UC_HTTPS_BASE = "https://account.example";
        URL.URL_BASE_CPS = "http://php.example";
        URL.URL_LOG_BASE = "http://logging.example";
        URL.URL_AD_API_BASE = "http://ads.example";
        // Unlike useGrayUrls, this set leaves URL_CHAP_BASE, URL_UC_REPORT, URL_DOWN_NOTEBOOK_BASE
        // and BID.TOPIC_REALTIME untouched, so they keep whatever value they already had.
        URL.URL_SHARE_BASE = "http://share.example";

        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = "http://php.example";
            URL.URL_BASE_R = "http://php.example";
        } else {
            URL.URL_BASE_PHP = customHost;
            URL.URL_BASE_R = customHost;
        }
        keepServerSetting();
    }

    /**
     * 设置为测试环境的topic名字
     */
    public static void setTopicNames() {
        // Called only for gray topic mode; nothing in this class writes the production names back.
        BehaviorTopics.TOPIC_USER_STATIC = "test.android.ireader.user.static";
        BehaviorTopics.TOPIC_USER_BEHAVIOR = "test.android.ireader.user.behavior";
        BehaviorTopics.TOPIC_USER_BEHAVIOR_V2 = "test.android.ireader.user.behaviorv2";
        BehaviorTopics.TOPIC_EXCEPTION = "test.android.ireader.exception";
        BehaviorTopics.TOPIC_FEEDBACK = "test.android.ireader.user.feedback";
        BehaviorTopics.TOPIC_NETWORK_EXCEPTION = "test.android.ireader.networking.exception";

        BehaviorTopics.TOPIC_TREADER_BEHAVIOR = "test.android.treader.user.behavior";
        BehaviorTopics.TOPIC_TREADER_EXCEPTION = "test.android.treader.exception";

        BehaviorTopics.TOPIC_CLICK_LOG = "test.android.ireader.clicklog ";
        BehaviorTopics.TOPIC_LOCAL_TXT_UPLOAD = "test.android.ireader.localtxt.upload";

        BehaviorTopics.TOPIC_REALTIME_EVENT = "test.android.ireader.realtime.event";
        BehaviorTopics.TOPIC_CLIENT_DATA = "test.android.ireader.user.clientdata";
        BehaviorTopics.TOPIC_EXPERIENCE = "test.android.ireader.user.experience";
        BehaviorTopics.TOPIC_FAILED = "test.android.ireader.failed";
        BehaviorTopics.TOPIC_USER_CLICK = "test.ireader.user.click";
        BehaviorTopics.TOPIC_SHOWN_REALTIME = "test.ireader.user.shown.rt";
        BehaviorTopics.TOPIC_SHOWN = "test.ireader.user.shown";
        BehaviorTopics.TOPIC_ALL_APPS = "test.ireader.user.allapps";
        BehaviorTopics.TOPIC_READING_PARTY_PLAY = "test.app.reading_party.play";
    }

    /**
     * 从json中读取渠道号和版本号
     */
    public static void applyJsonChannel(JSONObject jo) {
        // Empty or missing fields leave the current channel and version in place.
        String channel = jo.optString("channelId", "");
        String innerversion = jo.optString("versionId", "");
        if (!TextUtils.isEmpty(channel)) {
            Device.CURRENT_CHANNEL = channel;
        }
        if (!TextUtils.isEmpty(innerversion)) {
            Device.APP_UPDATE_VERSION = innerversion;
        }
    }

    /**
     * 根据配置编号设置php地址，有自定义host时使用自定义host
     *
     * @param configure 配置编号
     */
    public static void applyServerUrl(int configure) {
        // With no custom host, the PHP base comes from serverUrls, and an unknown number falls
        // back to key EnvMode.SIMULATE: configure 40 selects entry 2, while configure 5 selects
        // entry 5.
        if (TextUtils.isEmpty(customHost)) {
            URL.URL_BASE_PHP = serverUrls.indexOfKey(configure) >= 0 ? serverUrls
                    .get(configure) : serverUrls.get(EnvMode.SIMULATE);
        } else {
            URL.URL_BASE_PHP = customHost;
        }
        keepServerSetting();
    }

    public static boolean isValidEnv(int env) {
        // Inclusive range 1 to 3, GRAY to FORMAL; this relies on the three EnvMode values being
        // consecutive.
        return (env >= EnvMode.GRAY && env<= EnvMode.FORMAL);
    }

    /**
     * Numeric environment codes; the same numbers are stored under KEY_URL_TYPE and KEY_TOPIC.
     */
    public static class EnvMode {
        public static final int GRAY = 1;// 灰度发布环境
        public static final int SIMULATE = 2; // 仿真环境
        public static final int FORMAL = 3; // 正式环境
    }
}
