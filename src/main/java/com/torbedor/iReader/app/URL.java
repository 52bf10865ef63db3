/*
 * Holds the server base addresses and every endpoint string built from them, and decorates request
 * URLs with shared parameters. useServer sets all base fields, then buildEndpoints concatenates
 * the endpoint fields, so each endpoint is a snapshot of the bases at that moment.
 * appendURLParamNoSign adds account parameters, then device parameters from Device.getDeviceParam,
 * skipping any key already present. appendURLParam also strips any old timestamp and sign, passes
 * the decoded query to BaseLoginRequest.signParams, and appends the returned timestamp and encoded
 * sign. Query editing is plain string splitting on '?' and '&' in the private helpers.
 */
package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import account.login.BaseLoginRequest;

/**
 * 服务地址与接口常量, 以及给请求地址追加公共参数(账号参数 + 设备参数)并签名.
 * <p>
 * 系统属性 {@value #SERVER_PROPERTY} (如 http://127.0.0.1:8080) 设定时, 全部服务地址都指向它;
 * 测试和启动命令用它指向本地的后台替身. 未设定时用占位域名(.example, 不可解析).
 * ServerConfig 切换环境时会改写 URL_BASE_* 字段.
 */
public class URL {

    /**
     * Read only once, by the static initializer. Changing the property later has no effect unless
     * useServer is called.
     */
    public static final String SERVER_PROPERTY = "ireader.server";

    /**
     * Endpoint strings copy these bases when they are built. Assigning a base field directly
     * leaves every endpoint on the old host until useServer runs again.
     */
    public static String URL_BASE_PHP;
    public static String URL_BASE_R;
    public static String URL_MSG_BASE;
    public static String URL_SYS_BASE;
    public static String URL_BASE_CLOUD;
    public static String URL_BASE_PUSH;
    public static String URL_BASE_EXP;
    public static String URL_UC_BASE;
    public static String URL_UC_HTTPS_BASE;
    public static String URL_BASE_CPS;
    public static String URL_LOG_BASE;
    public static String URL_AD_API_BASE;
    public static String URL_CHAP_BASE;
    public static String URL_SHARE_BASE;
    public static String URL_UC_REPORT;
    public static String URL_DOWN_NOTEBOOK_BASE;

    /** 书籍页尾跳转的在线地址, 运行时由页面设置 */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";

    // 书城页面
    public static String URL_ONLINE_HOMEPAGE;
    public static String URL_ONLINE_CATEGORY;
    public static String URL_ONLINE_SPECIAL_BOOK;
    public static String URL_ONLINE_SHOP_ENTRANCE;
    public static String URL_ONLINE_ACCOUNT;
    public static String URL_CHANNEL_CARTOON;
    public static String URL_CHANNEL_LISTEN_BOOK;
    public static String URL_CHANNEL_NAV;
    public static String URL_SAVE_USER_CHANNEL_NAV;
    public static String URL_MARKET;
    public static String URL_HELPER_CENTER;
    public static String URL_MY_FEEDBACK;
    public static String URL_BOOK_REPORT;
    public static String URL_BOOK_DETAIL;
    public static String URL_BOOK_ONLINE_DETAIL;
    public static String URL_BOOK_ONLINE_DETAIL3;
    public static String URL_BOOK_REWARD;
    public static String URL_BOOK_BBS;
    public static String URL_MORE_BOOK;
    public static String URL_BOOKLIST;
    public static String URL_BOOKLIST_DETAIL_H5;
    public static String URL_READ_RANK;
    public static String URL_GET_SEARCH_KEYS;
    public static String URL_BUTTONINFO;

    // 我的
    public static String URL_MINE;
    public static String URL_USER_ACT_MENU;
    public static String URL_READ_PLAN_REQUEST;
    public static String URL_ACCOUNT;
    public static String URL_USER_INFO;
    public static String URL_UNBIND_PAGE;
    public static String URL_RECHARGE;
    public static String URL_VIP;
    public static String URL_CARD;
    public static String URL_SIGN;
    public static String URL_SIGN_DATA;
    public static String URL_SIGN_JUMP_DEFAULT;
    public static String URL_CIRCLE;
    public static String URL_CIRCLE_RECENT_COUNT;
    public static String URL_AVATAR_FRAME;
    public static String URL_UPLOAD_ICON;
    public static String URL_EDITOR_IMG_UPLOAD;
    public static String URL_SHARE_CLUB_DETAIL;

    // 账号
    public static String URL_ACCOUNT_PHONENUM_LOGIN;
    public static String URL_ACCOUNT_PWD_LOGIN;
    public static String URL_ACCOUNT_AUTHCODE_LOGIN;
    public static String URL_ACCOUNT_SMS_LOGIN;
    public static String URL_ACCOUNT_PLATFORM_LOGIN;
    public static String URL_ACCOUNT_ZYEID;
    public static String URL_ACCOUNT_AUTH;
    public static String URL_ACCOUNT_TASK_REPORT;
    public static String URL_ACCOUNT_SEND_PCODE;
    public static String URL_ACCOUNT_CHANGE_PWD;
    public static String URL_ACCOUNT_SET_PWD;

    // 书籍/章节下载
    public static String URL_COVER_DOWNLOAD;
    public static String URL_VOICE_COVER;
    public static String URL_HEADER_DOWNLOAD;
    public static String URL_EPUB_HEADER_DOWNLOAD;
    public static String URL_EBK3_KEY_DOWNLOAD;
    public static String URL_CHAP_FEE;
    public static String URL_CHAP_LIST_NEW;
    public static String URL_CHAPTER_UPDATE;
    public static String URL_CHAP_GIFT;
    public static String URL_BOOKSHELF_DOWNLOAD_BOOK;
    public static String URL_BOOK_FREETIME;
    public static String URL_FREE_GET;
    public static String URL_FREE_SET;
    public static String URL_READ_BOOK;
    public static String URL_READ_SECRET;
    public static String URL_RELATION;

    // DRM
    public static String URL_DRM_TIMESTAMP;
    public static String URL_DRM_MARKET_TOKEN_DOWNLOAD;
    public static String URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD;
    public static String URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD;
    public static String URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD;
    public static String URL_DRM_FREE_TOKEN_DOWNLOAD;
    public static String URL_DRM_FREE_TOKEN_CARTOON_DOWNLOAD;
    public static String URL_DRM_FREE_CHAP_TOKEN_DOWNLOAD;
    public static String URL_DRM_FREE_PACK_TOKEN_DOWNLOAD;
    public static String URL_DRM_TOKEN_DOWNLOAD;
    public static String URL_DRM_TOKEN_CARTOON_DOWNLOAD;
    public static String URL_DRM_CHAP_TOKEN_DOWNLOAD;
    public static String URL_DRM_PACK_TOKEN_DOWNLOAD;

    // 漫画
    public static String URL_CARTOON_ASSET;
    public static String URL_CARTOON_BATCH;
    public static String URL_CARTOON_ORDER_CREATEBATCH;
    public static String URL_CARTOON_CHAPLIST_UPDATE;
    public static String URL_CARTOON_DANMU;
    public static String URL_CARTOON_DANMU_COUNT;
    public static String URL_CARTOON_DANMU_PUBLISH;

    // 听书
    public static String URL_VOICE_ASSET;
    public static String URL_VOICE_ASSET_LIST;
    public static String URL_VOICE_CHAPTERS;
    public static String URL_VOICE_BOOK_INFO;
    public static String URL_VOICE_BATCH_FEE;
    public static String URL_VOICE_READ_EBK3;
    public static String URL_EXIST_ASSET_BOOK;

    // 想法
    public static String URL_IDEA_LIST_PARAGRAPH_V720;
    public static String URL_IDEA_NUM_PARAGRAPH;
    public static String URL_IDEA_LIST_PERCENT;
    public static String URL_IDEA_NUM_PERCENT;
    public static String URL_PRAISE_IDEA;

    // 云书架/云笔记/备份
    public static String URL_BOOKSHELF_UPLOAD;
    public static String URL_BOOKSHELF_DOWNLOAD;
    public static String URL_BOOKSHELF_DIGEST_LIST;
    public static String URL_BOOKSHELF_DIGEST_READTIME;
    public static String URL_CLOUDBOOKLIST;
    public static String URL_CLOUDBOOKLIST_ALL;
    public static String URL_CLOUD_DELBOOK;
    public static String URL_CLOUD_RESERVE;
    public static String URL_CLOUD_DELRESERVE;
    public static String URL_CLOUD_MY_NOTEBOOK;
    public static String URL_CLOUD_DEL;
    public static String URL_BACKUP;
    public static String URL_RESTORE;

    // 系统/统计/插件
    public static String URL_SYS_INIT;
    public static String URL_INIT_MSG_TASK;
    public static String URL_CLIENT_PLUGIN;
    /** 可下载字体列表, 参数 type: 1 中文, 7 英文 */
    public static String URL_FONT_LIST;
    public static String URL_WEBVIEW_CACHE;
    public static String URL_BEHAVIOR_UPLOAD;
    public static String URL_REALTIME_BEHAVIOR_UPLOAD;
    public static String URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER;
    public static String URL_AD_USER_AND_BOOK;
    public static String URL_APKREPORT_DOWNLOAD_INFO;

    static {
        // Runs at class load, after the field initializers above it, so every endpoint field is
        // set before any other code can read the class.
        useServer(System.getProperty(SERVER_PROPERTY));
    }

    /**
     * 把全部服务地址指向 server(形如 scheme://host[:port]), 并重建各接口地址.
     * server 为空时用占位域名.
     */
    public static void useServer(String server) {
        // Both null and "" select the default hosts.
        boolean local = !TextUtils.isEmpty(server);
        String base = local ? trimSlash(server) : null;
        // With a server given, all sixteen base fields hold the same string, so every service goes
        // to that one host.
        URL_BASE_PHP = local ? base : "http://php.example";
        URL_BASE_R = local ? base : "http://php.example";
        URL_MSG_BASE = local ? base : "http://notify.example";
        URL_SYS_BASE = local ? base : "http://system.example";
        URL_BASE_CLOUD = local ? base : "http://storage.example";
        URL_BASE_PUSH = local ? base : "http://alerts.example";
        URL_BASE_EXP = local ? base : "http://experience.example";
        URL_UC_BASE = local ? base : "http://account.example";
        URL_UC_HTTPS_BASE = local ? base : "https://account.example";
        URL_BASE_CPS = local ? base : "http://php.example";
        URL_LOG_BASE = local ? base : "http://logging.example";
        URL_AD_API_BASE = local ? base : "http://ads.example";
        URL_CHAP_BASE = local ? base : "http://chapter.example";
        URL_SHARE_BASE = local ? base : "http://share.example";
        URL_UC_REPORT = local ? base : "https://account.example";
        URL_DOWN_NOTEBOOK_BASE = local ? base : "http://storage.example";
        // Must come after the base assignments, because every endpoint is concatenated from the
        // current base values.
        buildEndpoints();
    }

    private static String trimSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    private static String page(String ca) {
        // For example, page("User.Index") gives "<php base>/zybook3/app/app.php?ca=User.Index".
        // Since a query is already open, later parts join with "&".
        return URL_BASE_PHP + "/zybook3/app/app.php?ca=" + ca;
    }

    private static void buildEndpoints() {
        // The prefix ends with "/", so the relative paths below are appended without a separator.
        String api = URL_BASE_PHP + "/zybk/api/";

        URL_ONLINE_HOMEPAGE = page("Channel.Index&key=ch_feature");
        URL_ONLINE_CATEGORY = page("Category.Index");
        URL_ONLINE_SPECIAL_BOOK = page("Special.Index");
        // Endpoints ending in "=" expect the caller to append a value, such as a user name or a
        // book id.
        URL_ONLINE_SHOP_ENTRANCE = page("Shop.Index") + "&usr=";
        URL_ONLINE_ACCOUNT = page("User.Index");
        URL_CHANNEL_CARTOON = page("Channel.Index&key=ch_cartoon");
        URL_CHANNEL_LISTEN_BOOK = page("Channel.Index&key=ch_voice");
        URL_CHANNEL_NAV = api + "channel/nav";
        URL_SAVE_USER_CHANNEL_NAV = api + "channel/nav/save";
        URL_MARKET = page("Market.Index");
        URL_HELPER_CENTER = page("Help.Index");
        URL_MY_FEEDBACK = page("Feedback.Index");
        URL_BOOK_REPORT = page("Report.Index");
        URL_BOOK_DETAIL = api + "book/detail?bid=";
        URL_BOOK_ONLINE_DETAIL = page("Detail.Index") + "&bid=";
        URL_BOOK_ONLINE_DETAIL3 = page("Detail.Index3") + "&bid=";
        URL_BOOK_REWARD = page("Reward.Index") + "&bid=";
        URL_BOOK_BBS = page("Bbs.Index") + "&bid=";
        URL_MORE_BOOK = page("Book.More") + "&bid=";
        URL_BOOKLIST = page("Booklist.Index");
        URL_BOOKLIST_DETAIL_H5 = page("Booklist.Detail") + "&id=";
        URL_READ_RANK = page("Rank.Read");
        URL_GET_SEARCH_KEYS = api + "search/keys";
        URL_BUTTONINFO = api + "book/button";

        URL_MINE = api + "user/mine";
        URL_USER_ACT_MENU = api + "user/menu";
        URL_READ_PLAN_REQUEST = api + "user/readplan";
        URL_ACCOUNT = page("User.Assets");
        URL_USER_INFO = page("User.Info");
        URL_UNBIND_PAGE = page("User.Unbind");
        URL_RECHARGE = page("Recharge.Index");
        URL_VIP = page("Vip.Index");
        URL_CARD = page("Vip.Card");
        URL_SIGN = page("Sign.Index");
        URL_SIGN_DATA = api + "sign/data";
        URL_SIGN_JUMP_DEFAULT = page("Sign.Index");
        URL_CIRCLE = page("Circle.Index");
        URL_CIRCLE_RECENT_COUNT = api + "circle/recent?v=1";
        URL_AVATAR_FRAME = api + "user/avatarframe";
        URL_UPLOAD_ICON = api + "user/avatar/upload";
        URL_EDITOR_IMG_UPLOAD = api + "circle/upload?circleId=";
        URL_SHARE_CLUB_DETAIL = URL_SHARE_BASE + "/club/detail?id=";

        URL_ACCOUNT_PHONENUM_LOGIN = URL_UC_HTTPS_BASE + "/open/login/phone";
        URL_ACCOUNT_PWD_LOGIN = URL_UC_HTTPS_BASE + "/open/login/password";
        URL_ACCOUNT_AUTHCODE_LOGIN = URL_UC_HTTPS_BASE + "/open/login/authcode";
        URL_ACCOUNT_SMS_LOGIN = URL_UC_HTTPS_BASE + "/open/login/sms";
        URL_ACCOUNT_PLATFORM_LOGIN = URL_UC_HTTPS_BASE + "/open/login/platform";
        URL_ACCOUNT_ZYEID = URL_UC_HTTPS_BASE + "/open/zyeid";
        URL_ACCOUNT_AUTH = URL_UC_BASE + "/open/auth?client=1";
        URL_ACCOUNT_TASK_REPORT = URL_UC_BASE + "/open/task/report";
        URL_ACCOUNT_SEND_PCODE = URL_UC_HTTPS_BASE + "/open/pcode/send";
        URL_ACCOUNT_CHANGE_PWD = URL_UC_HTTPS_BASE + "/open/password/change";
        URL_ACCOUNT_SET_PWD = URL_UC_HTTPS_BASE + "/open/password/set";

        URL_COVER_DOWNLOAD = api + "book/cover?bid=";
        URL_VOICE_COVER = api + "voice/cover?bid=";
        URL_HEADER_DOWNLOAD = api + "book/header?bid=";
        URL_EPUB_HEADER_DOWNLOAD = api + "epub/header?bid=";
        URL_EBK3_KEY_DOWNLOAD = api + "book/key?bid=";
        URL_CHAP_FEE = api + "chapter/fee?bid=";
        URL_CHAP_LIST_NEW = api + "chapter/list?v=2";
        URL_CHAPTER_UPDATE = api + "chapter/update";
        URL_CHAP_GIFT = api + "chapter/gift?v=1";
        URL_BOOKSHELF_DOWNLOAD_BOOK = api + "shelf/add?bid=";
        URL_BOOK_FREETIME = api + "book/freetime";
        URL_FREE_GET = api + "free/get";
        URL_FREE_SET = api + "free/set";
        URL_READ_BOOK = api + "voice/readbook";
        URL_READ_SECRET = api + "voice/secret?v=1";
        URL_RELATION = api + "voice/relation?v=1";

        URL_DRM_TIMESTAMP = api + "drm/timestamp";
        URL_DRM_MARKET_TOKEN_DOWNLOAD = api + "drm/token";
        URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD = api + "drm/token/cartoon";
        URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD = api + "drm/token/chapter";
        URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD = api + "drm/token/pack";
        URL_DRM_FREE_TOKEN_DOWNLOAD = api + "drm/free/token";
        URL_DRM_FREE_TOKEN_CARTOON_DOWNLOAD = api + "drm/free/token/cartoon";
        URL_DRM_FREE_CHAP_TOKEN_DOWNLOAD = api + "drm/free/token/chapter";
        URL_DRM_FREE_PACK_TOKEN_DOWNLOAD = api + "drm/free/token/pack";
        // The unprefixed DRM names are aliases that hold the same strings as the market variants.
        URL_DRM_TOKEN_DOWNLOAD = URL_DRM_MARKET_TOKEN_DOWNLOAD;
        URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL_DRM_MARKET_TOKEN_CARTOON_DOWNLOAD;
        URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_DRM_MARKET_CHAP_TOKEN_DOWNLOAD;
        URL_DRM_PACK_TOKEN_DOWNLOAD = URL_DRM_MARKET_PACK_TOKEN_DOWNLOAD;

        // Ends in "?", so a later join adds the first pair directly with no "&".
        URL_CARTOON_ASSET = api + "cartoon/asset?";
        URL_CARTOON_BATCH = api + "cartoon/batch?v=1";
        URL_CARTOON_ORDER_CREATEBATCH = page("Cartoon.BatchOrder");
        URL_CARTOON_CHAPLIST_UPDATE = api + "cartoon/chapters?v=1";
        URL_CARTOON_DANMU = api + "danmu/list?v=1";
        URL_CARTOON_DANMU_COUNT = api + "danmu/count?usr=";
        URL_CARTOON_DANMU_PUBLISH = api + "danmu/publish?v=1";

        URL_VOICE_ASSET = api + "voice/asset";
        URL_VOICE_ASSET_LIST = api + "voice/assets?v=1";
        URL_VOICE_CHAPTERS = api + "voice/chapters?v=1";
        URL_VOICE_BOOK_INFO = api + "voice/book?v=1";
        URL_VOICE_BATCH_FEE = api + "voice/fee";
        URL_VOICE_READ_EBK3 = api + "voice/ebk3?v=1";
        URL_EXIST_ASSET_BOOK = api + "voice/exist?v=1";

        URL_IDEA_LIST_PARAGRAPH_V720 = api + "idea/paragraph/list";
        URL_IDEA_NUM_PARAGRAPH = api + "idea/paragraph/num";
        URL_IDEA_LIST_PERCENT = api + "idea/percent/list";
        URL_IDEA_NUM_PERCENT = api + "idea/percent/num";
        URL_PRAISE_IDEA = api + "idea/praise";

        URL_BOOKSHELF_UPLOAD = URL_BASE_CLOUD + "/cloud/shelf/upload";
        URL_BOOKSHELF_DOWNLOAD = URL_BASE_CLOUD + "/cloud/shelf/download";
        URL_BOOKSHELF_DIGEST_LIST = api + "shelf/digest";
        URL_BOOKSHELF_DIGEST_READTIME = api + "shelf/readtime";
        URL_CLOUDBOOKLIST = URL_BASE_CLOUD + "/cloud/books";
        URL_CLOUDBOOKLIST_ALL = URL_BASE_CLOUD + "/cloud/books/all";
        URL_CLOUD_DELBOOK = URL_BASE_CLOUD + "/cloud/books/delete";
        URL_CLOUD_RESERVE = URL_BASE_CLOUD + "/cloud/reserve";
        URL_CLOUD_DELRESERVE = URL_BASE_CLOUD + "/cloud/reserve/delete";
        URL_CLOUD_MY_NOTEBOOK = URL_DOWN_NOTEBOOK_BASE + "/cloud/notebook";
        URL_CLOUD_DEL = URL_BASE_CLOUD + "/cloud/note/delete";
        URL_BACKUP = URL_BASE_CLOUD + "/cloud/note/backup";
        URL_RESTORE = URL_BASE_CLOUD + "/cloud/note/restore";

        URL_SYS_INIT = URL_SYS_BASE + "/sys/init";
        URL_INIT_MSG_TASK = URL_MSG_BASE + "/msg/init";
        URL_CLIENT_PLUGIN = api + "plugin/check";
        URL_FONT_LIST = api + "font/list";
        URL_WEBVIEW_CACHE = api + "webcache";
        URL_BEHAVIOR_UPLOAD = URL_LOG_BASE + "/log/behavior";
        URL_REALTIME_BEHAVIOR_UPLOAD = URL_LOG_BASE + "/log/realtime";
        URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER = URL_UC_BASE + "/log/realtime";
        URL_AD_USER_AND_BOOK = URL_AD_API_BASE + "/ad/userbook";
        URL_APKREPORT_DOWNLOAD_INFO = URL_AD_API_BASE + "/ad/apkreport";
    }

    /** 书城频道页 */
    public static String getBookChannelUrl(String channelKey) {
        // The key is not encoded. getBookChannelUrl("ch_feature") yields the same string as
        // URL_ONLINE_HOMEPAGE.
        return page("Channel.Index") + "&key=" + channelKey;
    }

    // ---------------- 公共参数与签名 ----------------

    /** 追加账号参数和设备参数(地址中已有的同名参数不再追加), 不签名 */
    public static String appendURLParamNoSign(String url) {
        // Null or empty input is returned unchanged rather than becoming a bare query.
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        // Order matters. Keys already in the URL win over account parameters, and account
        // parameters win over device parameters with the same key, because appendMissing skips any
        // key already present.
        appendMissing(sb, Account.getInstance().getUrlParams());
        appendMissing(sb, Device.getDeviceParam());
        return sb.toString();
    }

    /**
     * 追加公共参数后签名: 对全部查询参数(解码后)按 BaseLoginRequest.signParams 加时间戳并计算 sign,
     * 原有的 timestamp/sign 先去掉.
     */
    public static String appendURLParam(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // Stripping old timestamp and sign pairs lets an already signed URL be re-signed without
        // ending up with duplicate pairs.
        String full = removeParam(removeParam(appendURLParamNoSign(url),
                BaseLoginRequest.TIMESTAMP_PARAM), BaseLoginRequest.SIGN_PARAM);
        // Values are decoded before signing, so the signature covers the decoded text while the
        // URL keeps its encoded form. If a key repeats, only its last value is signed.
        Map<String, String> params = parseQuery(full);
        BaseLoginRequest.signParams(params);
        StringBuilder sb = new StringBuilder(full);
        // Both values are read back from the map, so this relies on signParams having stored them
        // there. The timestamp is appended raw, and only the sign is URL-encoded.
        join(sb, BaseLoginRequest.TIMESTAMP_PARAM + "=" + params.get(BaseLoginRequest.TIMESTAMP_PARAM));
        join(sb, BaseLoginRequest.SIGN_PARAM + "=" + encode(params.get(BaseLoginRequest.SIGN_PARAM)));
        return sb.toString();
    }

    /** 去掉每次请求都会变的参数(时间戳, 签名, 网络类型), 得到可作缓存键的地址 */
    public static String toConversion(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        // For example, "a?x=1&p9=3&sign=ab" becomes "a?x=1". p9 is the network type written by
        // DeviceInfor.setURL.
        return removeParam(removeParam(removeParam(url, BaseLoginRequest.TIMESTAMP_PARAM),
                BaseLoginRequest.SIGN_PARAM), "p9");
    }

    /** 把参数 key 的值换成 value, 没有该参数时追加 */
    public static String replaceUrlParam(String url, String key, String value) {
        if (url == null) {
            return null;
        }
        // Every occurrence of key is removed and the new pair goes at the end, so order changes
        // and value is not encoded. For example, "a?k=1&m=2" with k=5 gives "a?m=2&k=5".
        StringBuilder sb = new StringBuilder(removeParam(url, key));
        join(sb, key + "=" + value);
        return sb.toString();
    }

    /** url 的主机是否为本应用的服务器之一 */
    public static boolean isIreaderHost(String url) {
        // Only hosts are compared, ignoring scheme and port. With a local server set, any URL on
        // that host matches whatever its port.
        String host = hostOf(url);
        if (host == null) {
            return false;
        }
        String[] bases = {URL_BASE_PHP, URL_BASE_R, URL_MSG_BASE, URL_SYS_BASE, URL_BASE_CLOUD, URL_BASE_PUSH,
                URL_BASE_EXP, URL_UC_BASE, URL_UC_HTTPS_BASE, URL_BASE_CPS, URL_LOG_BASE, URL_AD_API_BASE,
                URL_CHAP_BASE, URL_SHARE_BASE, URL_UC_REPORT, URL_DOWN_NOTEBOOK_BASE};
        for (String base : bases) {
            if (host.equalsIgnoreCase(hostOf(base))) {
                return true;
            }
        }
        return false;
    }

    private static String hostOf(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // A string with no scheme or authority parses to a null host, so isIreaderHost returns
            // false for it.
            return Uri.parse(url).getHost();
        } catch (Exception e) {
            return null;
        }
    }

    private static void appendMissing(StringBuilder url, String params) {
        if (TextUtils.isEmpty(params)) {
            return;
        }
        // A pair without '=' uses the whole pair as its key. The check runs against the growing
        // URL, so if params repeats a key, only its first pair is added.
        for (String pair : params.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // The URL is re-parsed for each pair. This is what lets pairs appended earlier in this
            // loop count as present.
            if (!parseQuery(url.toString()).containsKey(key)) {
                join(url, pair);
            }
        }
    }

    private static void join(StringBuilder url, String pair) {
        // No '?' adds '?'. A URL ending in '?' or '&' gets nothing extra. Otherwise '&' is added.
        // For example, "a" plus "x=1" gives "a?x=1", and "a?y=2" gives "a?y=2&x=1".
        if (url.indexOf("?") < 0) {
            url.append('?');
        } else {
            char last = url.charAt(url.length() - 1);
            if (last != '?' && last != '&') {
                url.append('&');
            }
        }
        url.append(pair);
    }

    /** 查询参数(值已解码), 保持原顺序 */
    private static Map<String, String> parseQuery(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = url.indexOf('?');
        if (q < 0) {
            return params;
        }
        int hash = url.indexOf('#', q);
        // A fragment after '#' is excluded from the parsed query.
        String query = hash < 0 ? url.substring(q + 1) : url.substring(q + 1, hash);
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // Keys are kept raw and values are decoded. A pair without '=' maps to "". A repeated
            // key keeps its first position but takes the last value.
            params.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return params;
    }

    private static String removeParam(String url, String key) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        boolean first = true;
        // The limit of -1 keeps empty pieces, so a trailing "&" survives. Matching needs the exact
        // key or "key=", so removing "p" leaves "p9=3" alone. Removing the only pair leaves the
        // URL ending in '?', which join handles.
        for (String pair : url.substring(q + 1).split("&", -1)) {
            if (pair.equals(key) || pair.startsWith(key + "=")) {
                continue;
            }
            if (!first) {
                sb.append('&');
            }
            sb.append(pair);
            first = false;
        }
        return sb.toString();
    }

    private static String encode(String value) {
        try {
            // Null becomes "". Encoding is form-style UTF-8, so a space becomes "+".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            // A malformed escape such as "%zz" makes URLDecoder throw, and the raw text is kept
            // instead of failing the whole parse.
            return value;
        }
    }
}
