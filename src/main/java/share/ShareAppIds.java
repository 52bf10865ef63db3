/*
 * Holds the share-platform keys, permission scopes and per-variant app ids, and picks which id to
 * use for a platform. getAppId reads the running package name; for Weixin and Weibo it picks an id
 * by matching the end of that name, while QQ has one id for every package.
 */
package share;

import android.content.Context;

public class ShareAppIds {
    public static final String APP_TAG = "ZY_iReader";
    /**
     * Keys passed as the filter of getAppId; only QQ, WEIXIN and WEIBO select an id there, and the
     * other keys yield an empty string.
     */
    public static final String ALIPAY = "alipay";
    public static final String AP_SHARE = "ap_share";
    public static final String QQ = "qq";
    public static final String WEIBO = "weibo";
    public static final String WEIXIN = "weixin";
    public static final String YOUDAO = "youdao";
    /**
     * Comma-separated permission scopes, kept as one string.
     */
    public static final String SCOPE_MESSAGE = "snsapi_message,snsapi_userinfo,snsapi_friend";
    public static final String SITE_URL = "https://www.reader-site.example";
    public static final String FOLLOW_OFFICIAL_WEIBO = "follow_app_official_microblog";

    /***** QQ *****/
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /******* 新浪微博 *********/
    public static final String WEIBO_SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,"
            + "list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
    public static final String WEIBO_APP_ID_DEFAULT = "YOUR_WEIBO_APP_ID_DEFAULT";
    public static final String WEIBO_APP_ID_FREE15 = "YOUR_WEIBO_APP_ID_FREE15";
    public static final String WEIBO_APP_ID_FREE_AZ = "YOUR_WEIBO_APP_ID_FREE_AZ";
    public static final String WEIBO_APP_ID_STORE = "YOUR_WEIBO_APP_ID_STORE";
    public static final String WEIBO_APP_ID_IREADER = "YOUR_WEIBO_APP_ID_IREADER";
    public static final String WEIBO_APP_ID_ALT = "YOUR_WEIBO_APP_ID_FREE15";

    /********** 微信 **********/
    public static final String WEIXIN_APP_ID_DEFAULT = "YOUR_WEIXIN_APP_ID_DEFAULT";
    public static final String WEIXIN_APP_ID_FREE15 = "YOUR_WEIXIN_APP_ID_FREE15";
    public static final String WEIXIN_APP_ID_FREE_AZ = "YOUR_WEIXIN_APP_ID_FREE_AZ";
    public static final String WEIXIN_APP_ID_STORE = "YOUR_WEIXIN_APP_ID_STORE";
    public static final String WEIXIN_APP_ID_IREADER = "YOUR_WEIXIN_APP_ID_IREADER";
    /**
     * Gionee and Nubia packages get their own Weixin ids, whereas getAppId maps both to
     * WEIBO_APP_ID_ALT for Weibo.
     */
    public static final String WEIXIN_APP_ID_GIONEE = "YOUR_WEIXIN_APP_ID_GIONEE";
    public static final String WEIXIN_APP_ID_NUBIA = "YOUR_WEIXIN_APP_ID_NUBIA";

    public static final Object LOCK = new Object();

    /**
     * Picks the app id of the given share platform for the current package variant.
     */
    public static final String getAppId(Context context, String filter) {

        // Returned unchanged when the package name is empty or the filter names no handled
        // platform.
        String g_tmpId = "";

        String pkgName = context.getApplicationContext().getPackageName();

        if (pkgName == null || pkgName.equals(""))
            return g_tmpId;

        // filter must be non-null, since equals is called on it; QQ uses the same id whatever the
        // package.
        if (filter.equals(ShareAppIds.QQ)) {
            g_tmpId = ShareAppIds.QQ_APP_ID;
        } else if (filter.equals(ShareAppIds.WEIXIN)) {

            if (pkgName == null || pkgName.equals(""))
                return g_tmpId;

            // Suffixes are tested in order and the first match wins, e.g. a package ending in
            // .iReaderFree15.store does not end with .iReaderFree15, so it falls through to the
            // store id.
            if (pkgName.endsWith(".iReaderFree15")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_FREE15;
            } else if (pkgName.endsWith(".iReaderFreeAz")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_FREE_AZ;
            } else if (pkgName.endsWith(".iReaderFree15.store")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_STORE;
            } else if (pkgName.endsWith(".iReader")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_IREADER;
            } else if (pkgName.endsWith(".iReaderGionee")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_GIONEE;
            } else if (pkgName.endsWith("iReaderNubia")) {
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_NUBIA;
            } else {
                // Any package whose name matches no listed suffix gets the default Weixin id.
                g_tmpId = ShareAppIds.WEIXIN_APP_ID_DEFAULT;
            }

        } else if (filter.equals(ShareAppIds.WEIBO)) {
            // The same suffix order as for Weixin, but the Gionee and Nubia variants share
            // WEIBO_APP_ID_ALT.
            if (pkgName.endsWith(".iReaderFree15")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_FREE15;
            } else if (pkgName.endsWith(".iReaderFreeAz")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_FREE_AZ;
            } else if (pkgName.endsWith(".iReaderFree15.store")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_STORE;
            } else if (pkgName.endsWith(".iReader")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_IREADER;
            } else if (pkgName.endsWith(".iReaderGionee")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_ALT;
            } else if (pkgName.endsWith(".iReaderNubia")) {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_ALT;
            } else {
                g_tmpId = ShareAppIds.WEIBO_APP_ID_DEFAULT;
            }
        }

        // The empty string means no id, so callers should check for it before using the result.
        return g_tmpId;
    }
}
