/*
 * Stand-in for the short-video module's server (com.draralio.sdk.data.net.Urls / Path): channels,
 * the channel feeds and the little-video (UGC) feed, detail and related videos, albums, search,
 * likes, providers and follows, comments, the ad slot settings and the behaviour reports.
 * GET with query parameters; answers are JSON {code, msg, data}, code 0 = success. State is kept in
 * memory: the video catalogue, likes and follows per user_hash, comments per video, feed cursors,
 * the ad slot settings and the reports received.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class VideoBackend {

    /** Provider type: 1 = 横屏(PGC), 2 = 竖屏小视频(UGC) */
    public static final int PGC = 1;
    public static final int UGC = 2;
    /** load_type */
    static final int LOAD_NEXT = 0;
    static final int LOAD_REFRESH = 1;
    static final int LOAD_FIRST = 2;
    public static final int FEED_PAGE = 6;
    static final int RELATE_SIZE = 6;
    static final int ALBUM_PAGE = 5;
    public static final int COMMENT_MAX = 140;
    public static final int CODE_ERROR = 1;
    public static final int CODE_NOT_LOGIN = 401;

    public static final class Video {
        public final String id;
        public final String title;
        public final String channelId;
        public final String cpId;
        public final double duration;
        public String albumId;
        public int orderNum;

        Video(String id, String title, String channelId, String cpId, double duration) {
            this.id = id;
            this.title = title;
            this.channelId = channelId;
            this.cpId = cpId;
            this.duration = duration;
        }
    }

    /** 频道: id -> 名称, 按顺序 */
    public static final Map<String, String> CHANNELS = new LinkedHashMap<>();
    /** 作者: id -> {name, avatar, aword, type} */
    public static final Map<String, Map<String, Object>> PROVIDERS = new LinkedHashMap<>();
    /** 全部视频, 新的在前 */
    public static final List<Video> VIDEOS = new ArrayList<>();
    /** 专辑: album_id -> 名称 */
    public static final Map<String, String> ALBUMS = new LinkedHashMap<>();
    /** "user_hash|video_id" */
    public static final Set<String> LIKES = new HashSet<>();
    /** "user_hash|cp_id" */
    public static final Set<String> FOLLOWS = new HashSet<>();
    /** video_id -> 评论 {nickname, content}, 新的在前 */
    public static final Map<String, List<Map<String, Object>>> COMMENTS = new HashMap<>();
    /** 广告位设置: name -> AdPageConfig JSON */
    public static final Map<String, Map<String, Object>> AD_CONFIGS = new LinkedHashMap<>();
    /** 收到的上报, 按到达顺序 */
    public static final List<Map<String, String>> REPORTS = new ArrayList<>();
    /** 信息流游标: "channel_id" / "ugc:prid" -> 已下发条数 */
    static final Map<String, Integer> CURSORS = new HashMap<>();

    private static final Gson GSON = new Gson();

    private VideoBackend() {
    }

    public static void register() {
        seed();
        StandInServer.OTHER.put("/video/channel", ex -> ok(ex, channels()));
        StandInServer.OTHER.put("/video/feed", VideoBackend::feed);
        StandInServer.OTHER.put("/video/detail", VideoBackend::detail);
        StandInServer.OTHER.put("/video/relate", VideoBackend::relate);
        StandInServer.OTHER.put("/video/ugc/feed", VideoBackend::ugcFeed);
        StandInServer.OTHER.put("/video/ugc/album", VideoBackend::album);
        StandInServer.OTHER.put("/video/search", VideoBackend::search);
        StandInServer.OTHER.put("/video/like", VideoBackend::like);
        StandInServer.OTHER.put("/video/cp/videos", VideoBackend::cpVideos);
        StandInServer.OTHER.put("/video/cp/follow", VideoBackend::follow);
        StandInServer.OTHER.put("/video/comment/list", VideoBackend::comments);
        StandInServer.OTHER.put("/video/comment/add", VideoBackend::addComment);
        StandInServer.OTHER.put("/video/ad/config", ex -> ok(ex, new ArrayList<>(AD_CONFIGS.values())));
        StandInServer.OTHER.put("/video/report", VideoBackend::report);
    }

    // ---------------------------------------------------------------- catalogue

    private static void seed() {
        CHANNELS.put("1", "推荐");
        CHANNELS.put("2", "搞笑");
        CHANNELS.put("3", "美食");
        provider("cp1", "美食日记", "每天一道家常菜", PGC);
        provider("cp2", "开心一刻", "", PGC);
        provider("cp3", "随手拍", "记录生活", UGC);
        ALBUMS.put("al1", "家常菜教程");
        String[] dishes = {"红烧肉", "糖醋排骨", "宫保鸡丁", "鱼香肉丝", "麻婆豆腐", "回锅肉", "水煮鱼", "酸菜鱼"};
        for (int i = 0; i < dishes.length; i++) {
            Video v = add("3", "cp1", "家常菜第" + (i + 1) + "集: " + dishes[i], 300 + i * 20);
            v.albumId = "al1";
            v.orderNum = i + 1;
        }
        for (int i = 1; i <= 14; i++) {
            add(i % 2 == 0 ? "2" : "1", "cp2", "搞笑合集" + i, 60 + i);
        }
        String[] clips = {"猫咪跳舞", "街头美食", "海边日落", "小狗洗澡", "夜市烧烤", "雪地猫咪", "早餐煎饼", "猫咪睡觉",
                "烤串摊", "城市夜景"};
        for (String clip : clips) {
            add("1", "cp3", clip, 15);
        }
        // alli: 1xxx 广点通, 2xxx 穿山甲, 3xxx 快手, 4xxx 百度; 前一个来源没有广告时换下一个
        config("feed", 3, 6, "feed", 1004);
        config("feed_vertical", 4, 8, "draw", 2011);
        config("pause_player", 0, 0, "pause", 1005);
        config("post_player", 0, 0, "post", 2009);
        config("vertical_box", 0, 0, "box", 3000);
        config("reward_video", 0, 0, "reward", 2005, 1006);
        config("splash", 0, 0, "splash", 2000, 1000);
    }

    private static void provider(String id, String name, String aword, int type) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("name", name);
        p.put("avatar", "");
        p.put("aword", aword);
        p.put("type", type);
        PROVIDERS.put(id, p);
    }

    /** 新视频排在最前 */
    public static Video add(String channelId, String cpId, String title, double duration) {
        Video v = new Video("v" + (VIDEOS.size() + 1), title, channelId, cpId, duration);
        VIDEOS.add(0, v);
        return v;
    }

    /** 广告位设置: 从 firstPos 起每隔 interval 条一个, 打底来源依次为 allis */
    public static void config(String name, int firstPos, int interval, String style, int... allis) {
        List<Object> bottoms = new ArrayList<>();
        for (int alli : allis) {
            Map<String, Object> bottom = new LinkedHashMap<>();
            bottom.put("alli", alli);
            bottom.put("appid", "app" + alli / 1000);
            // 广告位 id 为数字串(快手 SDK 按 long 解析)
            bottom.put("psid", String.valueOf(alli * 100L + AD_CONFIGS.size()));
            bottom.put("style", style);
            bottoms.add(bottom);
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("name", name);
        c.put("first_pos", firstPos);
        c.put("interval_num", interval);
        c.put("bottoms", bottoms);
        AD_CONFIGS.put(name, c);
    }

    static Video find(String id) {
        for (Video v : VIDEOS) {
            if (v.id.equals(id)) {
                return v;
            }
        }
        return null;
    }

    static int typeOf(Video v) {
        Map<String, Object> p = PROVIDERS.get(v.cpId);
        return p == null ? PGC : (Integer) p.get("type");
    }

    /** 视频的 JSON, isLike / followd 对 user 而言 */
    static Map<String, Object> json(HttpExchange ex, Video v, String user) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("video_id", v.id);
        m.put("title", v.title);
        m.put("image", "");
        m.put("url", "http://" + StandInServer.header(ex, "Host") + "/video/media/" + v.id + ".mp4");
        m.put("duration", v.duration);
        m.put("isLike", LIKES.contains(user + "|" + v.id) ? 1 : 0);
        m.put("like_num", likeCount(v.id));
        List<Map<String, Object>> comments = COMMENTS.get(v.id);
        m.put("comment_num", comments == null ? 0 : comments.size());
        m.put("provider", provider(v.cpId, user));
        if (v.albumId != null) {
            Map<String, Object> album = new LinkedHashMap<>();
            album.put("album_id", v.albumId);
            album.put("order_num", v.orderNum);
            album.put("order_desc", "第" + v.orderNum + "集");
            album.put("display", ALBUMS.get(v.albumId));
            album.put("icon", "");
            m.put("albumInfo", album);
        }
        return m;
    }

    static Map<String, Object> provider(String cpId, String user) {
        Map<String, Object> p = new LinkedHashMap<>(PROVIDERS.get(cpId));
        p.put("followd", FOLLOWS.contains(user + "|" + cpId));
        return p;
    }

    static int likeCount(String videoId) {
        int n = 0;
        for (String like : LIKES) {
            if (like.endsWith("|" + videoId)) {
                n++;
            }
        }
        return n;
    }

    static List<Object> list(HttpExchange ex, List<Video> videos, String user) {
        List<Object> out = new ArrayList<>();
        for (Video v : videos) {
            out.add(json(ex, v, user));
        }
        return out;
    }

    // ---------------------------------------------------------------- endpoints

    static List<Object> channels() {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<String, String> c : CHANNELS.entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", c.getKey());
            m.put("name", c.getValue());
            out.add(m);
        }
        return out;
    }

    /** 频道信息流: 首次/下拉从头给一页, 上拉给下一页, 到底给空 */
    static void feed(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String channel = p.get("channel_id");
        if (channel == null || !CHANNELS.containsKey(channel)) {
            fail(ex, CODE_ERROR, "频道不存在");
            return;
        }
        List<Video> all = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (v.channelId.equals(channel) && typeOf(v) == PGC) {
                all.add(v);
            }
        }
        ok(ex, list(ex, page(channel, all, parseInt(p.get("load_type"), LOAD_FIRST), FEED_PAGE), p.get("user_hash")));
    }

    /** 小视频信息流, 分页同信息流, 每页 sz 条 */
    static void ugcFeed(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        List<Video> all = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (typeOf(v) == UGC) {
                all.add(v);
            }
        }
        int size = Math.max(1, parseInt(p.get("sz"), FEED_PAGE));
        ok(ex, list(ex, page("ugc:" + p.get("prid"), all, parseInt(p.get("load_type"), LOAD_FIRST), size), p.get("user_hash")));
    }

    private static List<Video> page(String cursorKey, List<Video> all, int loadType, int size) {
        int from = loadType == LOAD_NEXT ? CURSORS.getOrDefault(cursorKey, 0) : 0;
        int to = Math.min(all.size(), from + size);
        from = Math.min(from, to);
        CURSORS.put(cursorKey, to);
        return new ArrayList<>(all.subList(from, to));
    }

    static void detail(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Video v = find(p.get("video_id"));
        if (v == null) {
            fail(ex, CODE_ERROR, "视频不存在");
            return;
        }
        ok(ex, json(ex, v, p.get("user_hash")));
    }

    /** 相关视频: 同专辑/同作者优先, 再同频道, 不含自身 */
    static void relate(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Video self = find(p.get("video_id"));
        if (self == null) {
            fail(ex, CODE_ERROR, "视频不存在");
            return;
        }
        List<Video> out = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (v != self && v.cpId.equals(self.cpId) && out.size() < RELATE_SIZE) {
                out.add(v);
            }
        }
        for (Video v : VIDEOS) {
            if (v != self && !out.contains(v) && v.channelId.equals(self.channelId) && out.size() < RELATE_SIZE) {
                out.add(v);
            }
        }
        ok(ex, list(ex, out, p.get("user_hash")));
    }

    /** 专辑分页: load_type 0 取 order_num 之前的一页, 1 取之后的一页 */
    static void album(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String albumId = p.get("album_id");
        if (albumId == null || !ALBUMS.containsKey(albumId)) {
            fail(ex, CODE_ERROR, "专辑不存在");
            return;
        }
        int order = parseInt(p.get("order_num"), 0);
        boolean before = parseInt(p.get("load_type"), 1) == 0;
        List<Video> in = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (albumId.equals(v.albumId) && (before ? v.orderNum < order : v.orderNum > order)) {
                in.add(v);
            }
        }
        in.sort((a, b) -> Integer.compare(a.orderNum, b.orderNum));
        int from = before ? Math.max(0, in.size() - ALBUM_PAGE) : 0;
        ok(ex, list(ex, in.subList(from, Math.min(in.size(), from + ALBUM_PAGE)), p.get("user_hash")));
    }

    /** 标题含关键词的视频; video_type 1 只要横屏, 2 只要小视频, 其它不限; pg 从 1 起 */
    static void search(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String keyword = p.get("keyword") == null ? "" : p.get("keyword").trim();
        if (keyword.isEmpty()) {
            fail(ex, CODE_ERROR, "请输入关键词");
            return;
        }
        int type = parseInt(p.get("video_type"), 0);
        List<Video> hits = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (v.title.contains(keyword) && (type != PGC && type != UGC || typeOf(v) == type)) {
                hits.add(v);
            }
        }
        int size = Math.max(1, parseInt(p.get("sz"), 8));
        int from = Math.min(hits.size(), (Math.max(1, parseInt(p.get("pg"), 1)) - 1) * size);
        ok(ex, list(ex, hits.subList(from, Math.min(hits.size(), from + size)), p.get("user_hash")));
    }

    /** 点赞 / is_del=1 取消 */
    static void like(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String user = p.get("user_hash");
        if (user == null || user.isEmpty()) {
            fail(ex, CODE_NOT_LOGIN, "请先登录");
            return;
        }
        Video v = find(p.get("id"));
        if (v == null) {
            fail(ex, CODE_ERROR, "视频不存在");
            return;
        }
        if ("1".equals(p.get("is_del"))) {
            LIKES.remove(user + "|" + v.id);
        } else {
            LIKES.add(user + "|" + v.id);
        }
        ok(ex, json(ex, v, user));
    }

    static void cpVideos(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String cpId = p.get("cp_id");
        if (cpId == null || !PROVIDERS.containsKey(cpId)) {
            fail(ex, CODE_ERROR, "作者不存在");
            return;
        }
        List<Video> out = new ArrayList<>();
        for (Video v : VIDEOS) {
            if (v.cpId.equals(cpId)) {
                out.add(v);
            }
        }
        ok(ex, list(ex, out, p.get("user_hash")));
    }

    /** 关注 / is_del=1 取消关注 */
    static void follow(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String user = p.get("user_hash");
        String cpId = p.get("cp_id");
        if (user == null || user.isEmpty()) {
            fail(ex, CODE_NOT_LOGIN, "请先登录");
            return;
        }
        if (cpId == null || !PROVIDERS.containsKey(cpId)) {
            fail(ex, CODE_ERROR, "作者不存在");
            return;
        }
        if ("1".equals(p.get("is_del"))) {
            FOLLOWS.remove(user + "|" + cpId);
        } else {
            FOLLOWS.add(user + "|" + cpId);
        }
        ok(ex, provider(cpId, user));
    }

    static void comments(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Video v = find(p.get("video_id"));
        if (v == null) {
            fail(ex, CODE_ERROR, "视频不存在");
            return;
        }
        List<Map<String, Object>> list = COMMENTS.get(v.id);
        ok(ex, list == null ? new ArrayList<>() : list);
    }

    static void addComment(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String user = p.get("user_hash");
        String content = p.get("content") == null ? "" : p.get("content").trim();
        Video v = find(p.get("video_id"));
        if (user == null || user.isEmpty()) {
            fail(ex, CODE_NOT_LOGIN, "请先登录");
        } else if (v == null) {
            fail(ex, CODE_ERROR, "视频不存在");
        } else if (content.isEmpty()) {
            fail(ex, CODE_ERROR, "评论内容不能为空");
        } else if (content.length() > COMMENT_MAX) {
            fail(ex, CODE_ERROR, "评论不能超过" + COMMENT_MAX + "个字");
        } else {
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("nickname", "用户" + user.substring(Math.max(0, user.length() - 4)));
            c.put("content", content);
            COMMENTS.computeIfAbsent(v.id, k -> new ArrayList<>()).add(0, c);
            ok(ex, c);
        }
    }

    /** 上报: 记下参数, 缺 type 时拒收 */
    static void report(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        if (p.get("type") == null || p.get("type").isEmpty()) {
            StandInServer.reply(ex, 400, "text/plain; charset=utf-8", "missing type".getBytes(StandardCharsets.UTF_8));
            return;
        }
        REPORTS.add(p);
        StandInServer.reply(ex, 200, "text/plain; charset=utf-8", ("ok " + REPORTS.size()).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- answers

    static void ok(HttpExchange ex, Object data) throws IOException {
        answer(ex, 0, "success", data);
    }

    static void fail(HttpExchange ex, int code, String msg) throws IOException {
        answer(ex, code, msg, null);
    }

    private static void answer(HttpExchange ex, int code, String msg, Object data) throws IOException {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", code);
        a.put("msg", msg);
        a.put("data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
    }

    static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }
}
