/*
 * Stand-in for the reader's UI-shell endpoints: the channel navigation (ChannelNavigator: fetch and
 * save the user's channels), the avatar frame (AvatarFrameManager) and avatar upload
 * (CacheFileHelper / MultipartUploader), plain H5 pages for the in-app web view, and the store's
 * search hot words (the names of the books sold by chapter, most read first). State is kept
 * per reader user (the "usr" query parameter).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ShellBackend {

    public static final String NAV_PATH = "/zybk/api/channel/nav";
    public static final String NAV_SAVE_PATH = "/zybk/api/channel/nav/save";
    public static final String FRAME_PATH = "/zybk/api/user/avatarframe";
    public static final String UPLOAD_PATH = "/zybk/api/user/avatar/upload";
    public static final String SEARCH_KEYS_PATH = "/zybk/api/search/keys";
    /** 搜索热词至多几个 */
    static final int HOT_WORDS = 10;
    /** 站内 H5 页: /h5/<name>, 页面标题取名字, 正文写出第几次打开 */
    public static final String PAGE_PATH = "/h5/";
    /** 头像框有效天数 */
    static final long FRAME_DAYS = 30;

    /** 频道目录: id -> {name, url, isNative} */
    static final Map<String, String[]> CATALOGUE = new LinkedHashMap<>();
    /** 新用户的默认频道 */
    static final List<String> DEFAULT_MY = Arrays.asList("ch_feature", "ch_male", "ch_female");

    /** usr -> 我的频道(有序) */
    public static final Map<String, List<String>> MY_CHANNELS = new HashMap<>();
    /** usr -> 客户端保存时间 */
    public static final Map<String, Long> SAVED_AT = new HashMap<>();
    /** usr -> 上传的头像 */
    public static final Map<String, byte[]> AVATARS = new HashMap<>();
    /** usr -> 头像框领取时间 */
    static final Map<String, Long> FRAME_SINCE = new HashMap<>();
    /** page name -> 打开次数 */
    public static final Map<String, Integer> PAGE_LOADS = new HashMap<>();

    static {
        channel("ch_feature", "精选", false);
        channel("ch_male", "男生", false);
        channel("ch_female", "女生", false);
        channel("ch_publish", "出版", false);
        channel("ch_cartoon", "漫画", true);
        channel("ch_earclub", "听书", true);
    }

    private ShellBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(NAV_PATH, ShellBackend::nav);
        StandInServer.OTHER.put(FRAME_PATH, ShellBackend::frame);
        StandInServer.OTHER.put(UPLOAD_PATH, ShellBackend::upload);
        StandInServer.OTHER.put(PAGE_PATH, ShellBackend::page);
        StandInServer.OTHER.put(SEARCH_KEYS_PATH, ShellBackend::searchKeys);
    }

    private static void channel(String id, String name, boolean isNative) {
        CATALOGUE.put(id, new String[]{name, "/zybook3/app/app.php?ca=Channel.Index&key=" + id, String.valueOf(isNative)});
    }

    static String user(HttpExchange ex) {
        String usr = ToolsBackend.parseForm(ex.getRequestURI().getRawQuery(), true).get("usr");
        return usr == null ? "" : usr;
    }

    /** GET nav: the user's channels then the rest; POST nav/save: channel_list=[ids]&timestamp=t */
    static void nav(HttpExchange ex) throws IOException {
        String usr = user(ex);
        String path = ex.getRequestURI().getPath();
        if (path.startsWith(NAV_SAVE_PATH)) {
            Map<String, String> p = ToolsBackend.parseForm(
                    new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), false);
            List<String> ids = new ArrayList<>();
            try {
                JsonArray list = new JsonParser().parse(p.get("channel_list")).getAsJsonArray();
                for (int i = 0; i < list.size(); i++) {
                    String id = list.get(i).getAsString();
                    if (!CATALOGUE.containsKey(id)) {
                        ToolsBackend.answer(ex, 2, "没有这个频道: " + id, null);
                        return;
                    }
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            } catch (RuntimeException e) {
                ToolsBackend.answer(ex, 1, "channel_list 格式错误", null);
                return;
            }
            if (ids.isEmpty()) {
                ToolsBackend.answer(ex, 3, "至少保留一个频道", null);
                return;
            }
            MY_CHANNELS.put(usr, ids);
            SAVED_AT.put(usr, parseLong(p.get("timestamp")));
            JsonObject body = new JsonObject();
            body.add("myChannel", ids(ids));
            ToolsBackend.answer(ex, 0, "ok", body);
            return;
        }
        if (!path.equals(NAV_PATH)) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        List<String> my = MY_CHANNELS.getOrDefault(usr, DEFAULT_MY);
        JsonArray myArr = new JsonArray();
        JsonArray moreArr = new JsonArray();
        for (String id : my) {
            myArr.add(channelJson(id));
        }
        for (String id : CATALOGUE.keySet()) {
            if (!my.contains(id)) {
                moreArr.add(channelJson(id));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        JsonObject body = new JsonObject();
        body.add("myChannel", myArr);
        body.add("moreChannel", moreArr);
        body.add("activity", new JsonArray());
        body.addProperty("preferenceKey", my.get(0));
        body.addProperty("timestamp", SAVED_AT.getOrDefault(usr, now));
        body.addProperty("time", now);
        body.addProperty("lastSupportVersion", 0);
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        o.add("body", body);
        JsonObject nav = new JsonObject();
        nav.add("a", ids(my));
        o.addProperty("navList", nav.toString());
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 搜索热词: 按章卖的书的书名, 章节被读得多的在前, 至多 HOT_WORDS 个 */
    static void searchKeys(HttpExchange ex) throws IOException {
        Map<Integer, Integer> reads = new HashMap<>();
        synchronized (DownloadBackend.CHAPTER_REQUESTS) {
            for (String r : DownloadBackend.CHAPTER_REQUESTS) {
                reads.merge(Integer.valueOf(r.substring(0, r.indexOf('|'))), 1, Integer::sum);
            }
        }
        List<Integer> bids;
        synchronized (DownloadBackend.CHAPTER_BOOKS) {
            bids = new ArrayList<>(DownloadBackend.CHAPTER_BOOKS.keySet());
        }
        bids.sort((a, b) -> reads.getOrDefault(b, 0) - reads.getOrDefault(a, 0));
        JsonArray keys = new JsonArray();
        for (int i = 0; i < bids.size() && i < HOT_WORDS; i++) {
            keys.add(DownloadBackend.CHAPTER_BOOKS.get(bids.get(i)));
        }
        JsonObject body = new JsonObject();
        body.add("keywords", keys);
        ToolsBackend.answer(ex, 0, "ok", body);
    }

    private static JsonObject channelJson(String id) {
        String[] c = CATALOGUE.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", c[0]);
        o.addProperty("url", c[1]);
        o.addProperty("isEdit", !"ch_feature".equals(id));
        o.addProperty("isNative", Boolean.parseBoolean(c[2]));
        return o;
    }

    /** 头像框: 首次请求时领取, 有效 FRAME_DAYS 天; 过期后 code 1 */
    static void frame(HttpExchange ex) throws IOException {
        String usr = user(ex);
        if (usr.isEmpty()) {
            ToolsBackend.answer(ex, 401, "未登录", null);
            return;
        }
        long since = FRAME_SINCE.computeIfAbsent(usr, k -> System.currentTimeMillis());
        long deadline = since + FRAME_DAYS * 24 * 3600 * 1000L;
        JsonObject o = new JsonObject();
        if (deadline < System.currentTimeMillis()) {
            o.addProperty("code", 1);
            o.addProperty("msg", "头像框已过期");
        } else {
            JsonObject data = new JsonObject();
            data.addProperty("avatarId", "frame_" + Math.abs(usr.hashCode() % 5));
            data.addProperty("avatarIcon", base(ex) + ToolsBackend.COVER_PATH + "96x96/frame_" + Math.abs(usr.hashCode() % 5) + ".png");
            data.addProperty("isFree", 1);
            data.addProperty("deadline", deadline / 1000);
            o.addProperty("code", 0);
            o.addProperty("msg", "ok");
            o.add("data", data);
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** multipart 上传头像(字段 upfile), 返回 picId; 取回: GET upload?picId= */
    static void upload(HttpExchange ex) throws IOException {
        String usr = user(ex);
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] img = AVATARS.get(usr);
            StandInServer.reply(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
            return;
        }
        byte[] body = StandInServer.readAll(ex.getRequestBody());
        String type = StandInServer.header(ex, "Content-Type");
        int b = type.indexOf("boundary=");
        byte[] file = b < 0 ? null : part(body, "--" + type.substring(b + 9).trim(), "upfile");
        if (usr.isEmpty()) {
            ToolsBackend.answer(ex, 401, "未登录", null);
        } else if (file == null || file.length == 0) {
            ToolsBackend.answer(ex, 1, "没有图片", null);
        } else {
            AVATARS.put(usr, file);
            JsonObject data = new JsonObject();
            data.addProperty("picId", ToolsBackend.md5(file).substring(0, 16));
            ToolsBackend.answer(ex, 0, "ok", data);
        }
    }

    /** 取出名为 name 的 multipart 段的内容 */
    static byte[] part(byte[] body, String delimiter, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headEnd = text.indexOf("\r\n\r\n", start);
            if (headEnd < 0) {
                return null;
            }
            int next = text.indexOf("\r\n" + delimiter, headEnd);
            if (next < 0) {
                return null;
            }
            if (text.substring(start, headEnd).contains("name=\"" + name + "\"")) {
                return text.substring(headEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            }
            start = next + 2;
        }
        return null;
    }

    /** H5 页: /h5/<name>; 名字以 broken 开头的页返回 500 (出错页与重试) */
    static void page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(PAGE_PATH.length());
        int n = PAGE_LOADS.merge(name, 1, Integer::sum);
        if (name.isEmpty() || name.startsWith("broken")) {
            StandInServer.reply(ex, 500, "text/html; charset=utf-8", "<html><body>error</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><title>" + name + "</title></head><body><h1>" + name + "</h1><p>第" + n
                + "次打开</p></body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String base(HttpExchange ex) {
        return "http://127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static JsonArray ids(List<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) {
            a.add(id);
        }
        return a;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
