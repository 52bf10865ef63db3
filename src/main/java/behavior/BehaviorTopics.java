/*
 * Lists the topic names that reports are sent under, grouped by the kind of report. The entries
 * near the end are aliases whose values are copied from other fields, or from BID, when the class
 * loads.
 */
package behavior;

import com.torbedor.iReader.Platform.Collection.behavior.BID;

/**
 * 行为上报的 topic 名. 测试环境由 ServerConfig.setTopicNames 换成 "test." 开头的名字, 所以都不是 final.
 */
public class BehaviorTopics {
    /**
     * User, exception, feedback and network-exception topics for the ireader side.
     */
    public static String TOPIC_USER_STATIC = "android.ireader.user.static";
    public static String TOPIC_USER_BEHAVIOR = "android.ireader.user.behavior";
    public static String TOPIC_USER_BEHAVIOR_V2 = "android.ireader.user.behaviorv2";
    public static String TOPIC_EXCEPTION = "android.ireader.exception";
    public static String TOPIC_FEEDBACK = "android.ireader.user.feedback";
    public static String TOPIC_NETWORK_EXCEPTION = "android.ireader.networking.exception";

    /**
     * Treader topics, kept separate from the ireader topics above.
     */
    public static String TOPIC_TREADER_BEHAVIOR = "android.treader.user.behavior";
    public static String TOPIC_TREADER_EXCEPTION = "android.treader.exception";

    /**
     * Topics for the click log and for uploads of local txt files.
     */
    public static String TOPIC_CLICK_LOG = "android.ireader.clicklog";
    public static String TOPIC_LOCAL_TXT_UPLOAD = "android.ireader.localtxt.upload";

    /**
     * Topics for realtime events, client data, experience, failures, clicks, shown items, the app
     * list and reading-party playback.
     */
    public static String TOPIC_REALTIME_EVENT = "android.ireader.realtime.event";
    public static String TOPIC_CLIENT_DATA = "android.ireader.user.clientdata";
    public static String TOPIC_EXPERIENCE = "android.ireader.user.experience";
    public static String TOPIC_FAILED = "android.ireader.failed";
    public static String TOPIC_USER_CLICK = "ireader.user.click";
    public static String TOPIC_SHOWN_REALTIME = "ireader.user.shown.rt";
    public static String TOPIC_SHOWN = "ireader.user.shown";
    public static String TOPIC_ALL_APPS = "ireader.user.allapps";
    public static String TOPIC_READING_PARTY_PLAY = "app.reading_party.play";

    /** 实时事件, 与 BEvent 使用的 BID.TOPIC_REALTIME 相同 */
    public static String TOPIC_REALTIME = BID.TOPIC_REALTIME;
    /** 非实时点击/展示 (PluginRely 的补发场景 7/6) */
    public static String TOPIC_CLICK = TOPIC_USER_CLICK;
    /**
     * Like the other aliases, this copies the value only once. Reassigning TOPIC_SHOWN later, for
     * example to a test name, leaves TOPIC_SHOW unchanged, so each alias needs its own
     * reassignment.
     */
    public static String TOPIC_SHOW = TOPIC_SHOWN;
    public static String TOPIC_EVENT = "android.ireader.user.event";
    public static String TOPIC_EVENT_NEW = "android.ireader.user.eventnew";
    /** 行为日志打包上传未指定 topic 时 */
    public static String DEFAULT_TOPIC = TOPIC_USER_BEHAVIOR;
    /** 用户中心事件 (EventCacheManager) */
    public static String USER_CENTER_TOPIC = "android.ireader.user.center";
    /** 崩溃日志上传 (ConfigManager) */
    public static String CRASH_LOG = "android.ireader.crash";
}
