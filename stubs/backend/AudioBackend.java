/*
 * Stand-in for the reader's audio-book servers: the related editions of a book (voice/relation:
 * the text book's audio edition, or the audio book's plain and fine text editions), from a small
 * catalogue kept here; tests may add editions to it. Also the albums (voice/chapters: program
 * list, voice/book: album info), the per-chapter fee (voice/fee: a token for a free or bought
 * chapter, otherwise "not paid" with an order address) and the order (voice/order: the address
 * of the purchase page, voice/buy: that page). Answers are the reader's {"code", "msg", "body"} JSON.
 * Batch downloads: voice/asset (the programs a user bought) and the media files (media/voice, only
 * of free or bought programs, or the preview of a program marked with preview()).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AudioBackend {

    public static final String RELATION = "/zybk/api/voice/relation";
    public static final String CHAPTERS = "/zybk/api/voice/chapters";
    public static final String BOOK = "/zybk/api/voice/book";
    public static final String FEE = "/zybk/api/voice/fee";
    public static final String ORDER = "/zybk/api/voice/order";
    public static final String BUY_PAGE = "/zybk/page/voice/buy";
    public static final String ASSET = "/zybk/api/voice/asset";
    public static final String MEDIA = "/zybk/media/voice/";
    /** 计费状态: 3 未购买 */
    public static final int STATUS_NOT_PAID = 3;
    /** 关联类型: 1 按章节对应 */
    public static final int BY_CHAPTER = 1;

    /** 版本目录: {普通版(文字) id, 精装版 id (0 无), 听书版 id, 关联类型} */
    public static final List<int[]> EDITIONS = new ArrayList<>();
    /** 每本书被问关联的次数: bid -> count */
    public static final Map<Integer, Integer> RELATION_HITS = new LinkedHashMap<>();

    /** 专辑: id -> 专辑 */
    public static final Map<Integer, Album> ALBUMS = new LinkedHashMap<>();
    /** 已购的节目: "usr_bookId_chapterId" */
    public static final Set<String> BOUGHT = new LinkedHashSet<>();
    /** 发出的播放 token: token -> "usr_bookId_chapterId" */
    public static final Map<String, String> TOKENS = new LinkedHashMap<>();
    /** 计费问过的节目("bookId_chapterId"), 下单问过的节目, 依次 */
    public static final List<String> FEE_ASKED = new ArrayList<>();
    public static final List<String> ORDER_ASKED = new ArrayList<>();

    public static final class Album {
        public final int id;
        public final String name;
        public final String author;
        /** 节目: {id, 时长(毫秒), 1 免费}, 名称在 names */
        final List<int[]> programs = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        /** 可试听(前十分之一)的收费节目 */
        final Set<Integer> previews = new LinkedHashSet<>();

        Album(int id, String name, String author) {
            this.id = id;
            this.name = name;
            this.author = author;
        }

        public Album program(int chapterId, String name, int duration, boolean free) {
            programs.add(new int[]{chapterId, duration, free ? 1 : 0});
            names.add(name);
            return this;
        }

        public Album preview(int chapterId) {
            previews.add(chapterId);
            return this;
        }

        int indexOf(int chapterId) {
            for (int i = 0; i < programs.size(); i++) {
                if (programs.get(i)[0] == chapterId) {
                    return i;
                }
            }
            return -1;
        }
    }

    public static synchronized Album addAlbum(int id, String name, String author) {
        Album album = new Album(id, name, author);
        ALBUMS.put(id, album);
        return album;
    }

    static {
        EDITIONS.add(new int[]{11662505, 0, 30001, BY_CHAPTER});
        EDITIONS.add(new int[]{11164815, 11164816, 30002, 0});
    }

    private AudioBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(RELATION, AudioBackend::relation);
        StandInServer.OTHER.put(CHAPTERS, AudioBackend::chapters);
        StandInServer.OTHER.put(BOOK, AudioBackend::book);
        StandInServer.OTHER.put(FEE, AudioBackend::fee);
        StandInServer.OTHER.put(ORDER, AudioBackend::order);
        StandInServer.OTHER.put(BUY_PAGE, AudioBackend::buyPage);
        StandInServer.OTHER.put(ASSET, AudioBackend::asset);
        StandInServer.OTHER.put(MEDIA, AudioBackend::media);
    }

    /** 用户已购的节目 id */
    static void asset(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Album album = album(p, "id");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; album != null && i < album.programs.size(); i++) {
            if (BOUGHT.contains(p.get("usr") + "_" + album.id + "_" + album.programs.get(i)[0])) {
                ids.add(album.programs.get(i)[0]);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("assetList", ids);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8",
                new com.google.gson.Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** 节目音频(media/voice/专辑/节目.mp3): 免费或有人买过的节目才给, 长度随时长 */
    static void media(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(MEDIA.length());
        boolean pre = path.endsWith(".pre.mp3");
        String[] parts = path.replace(".pre.mp3", "").replace(".mp3", "").split("/");
        Album album = ALBUMS.get(toInt(parts[0], 0));
        int index = album == null || parts.length < 2 ? -1 : album.indexOf(toInt(parts[1], 0));
        boolean bought = false;
        for (String key : BOUGHT) {
            bought |= index >= 0 && key.endsWith("_" + album.id + "_" + parts[1]);
        }
        if (index < 0 || (album.programs.get(index)[2] != 1 && !bought && !(pre && album.previews.contains(album.programs.get(index)[0])))) {
            StandInServer.reply(ex, 403, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(ex, 200, "audio/mpeg", new byte[album.programs.get(index)[1] / (pre ? 1000 : 100)]);
    }

    /** from=read: bid 为文字书, 回听书版; from=ting: bid 为听书, 回普通版与精装版 */
    static void relation(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        int bid;
        try {
            bid = Integer.parseInt(p.get("bid"));
        } catch (RuntimeException e) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        String from = p.get("from");
        if (!"read".equals(from) && !"ting".equals(from)) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        RELATION_HITS.merge(bid, 1, Integer::sum);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("relationPzBookId", 0);
        body.put("relationJzBookId", 0);
        body.put("relationType", 0);
        for (int[] e : EDITIONS) {
            if ("read".equals(from) && (e[0] == bid || e[1] == bid)) {
                body.put("relationPzBookId", e[2]);
                body.put("relationType", e[3]);
            } else if ("ting".equals(from) && e[2] == bid) {
                body.put("relationPzBookId", e[0]);
                body.put("relationJzBookId", e[1]);
                body.put("relationType", e[3]);
            }
        }
        SettingsBackend.answer(ex, 0, "", body);
    }

    private static Album album(Map<String, String> p, String key) {
        try {
            return ALBUMS.get(Integer.parseInt(p.get(key)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int toInt(String value, int def) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /** 节目表: 从 chapterId 起(没有或 -1 时从头), size 为 0 时到末尾 */
    static void chapters(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Album album = album(p, "id");
        if (album == null) {
            SettingsBackend.answer(ex, 1, "专辑不存在", null);
            return;
        }
        String usr = p.get("usr");
        int from = Math.max(0, album.indexOf(toInt(p.get("chapterId"), -1)));
        int size = toInt(p.get("size"), 0);
        int to = size > 0 ? Math.min(album.programs.size(), from + size) : album.programs.size();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = from; i < to; i++) {
            int[] program = album.programs.get(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", program[0]);
            item.put("name", album.names.get(i));
            item.put("bookId", album.id);
            item.put("type", toInt(p.get("reqType"), 26));
            item.put("duration", program[1]);
            item.put("isFree", program[2]);
            item.put("isBuy", BOUGHT.contains(usr + "_" + album.id + "_" + program[0]) ? 1 : 0);
            item.put("isEnd", i == album.programs.size() - 1 ? 1 : 0);
            list.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bookName", album.name);
        body.put("programList", list);
        SettingsBackend.answer(ex, 0, "", body);
    }

    static void book(HttpExchange ex) throws IOException {
        Album album = album(SettingsBackend.params(ex), "id");
        if (album == null) {
            SettingsBackend.answer(ex, 1, "专辑不存在", null);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("id", album.id);
        body.put("name", album.name);
        body.put("author", album.author);
        body.put("player", album.author);
        body.put("totalPrograms", String.valueOf(album.programs.size()));
        SettingsBackend.answer(ex, 0, "", body);
    }

    /** 单个节目的计费: 免费或已购给 token 与地址, 否则"未购买"并给下单地址 */
    static void fee(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Album album = album(p, "id");
        String[] ids = p.getOrDefault("programId", "").split(",");
        String usr = p.getOrDefault("usrName", p.get("usr"));
        int index = -1;
        // 批量时看第一个未购的节目
        for (int i = ids.length - 1; i >= 0; i--) {
            int at = album == null ? -1 : album.indexOf(toInt(ids[i], 0));
            if (at < 0) {
                SettingsBackend.answer(ex, 1, "节目不存在", null);
                return;
            }
            int[] one = album.programs.get(at);
            if (index < 0 || (one[2] != 1 && !BOUGHT.contains(usr + "_" + album.id + "_" + one[0]))) {
                index = at;
            }
        }
        int[] program = album.programs.get(index);
        String key = usr + "_" + album.id + "_" + program[0];
        FEE_ASKED.add(album.id + "_" + program[0]);
        Map<String, Object> body = new LinkedHashMap<>();
        if (program[2] == 1 || BOUGHT.contains(key)) {
            String token = UUID.randomUUID().toString();
            TOKENS.put(token, key);
            Map<String, Object> download = new LinkedHashMap<>();
            download.put("token", token);
            download.put("url", base(ex) + "/zybk/media/voice/" + album.id + "/" + program[0] + ".mp3");
            download.put("quality", 0);
            download.put("type", "3");
            body.put("status", program[2] == 1 ? 0 : 1);
            body.put("downloadInfo", download);
        } else {
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("url", base(ex) + ORDER + "?reqType=" + p.get("reqType") + "&bookId=" + album.id
                    + "&chapterId=" + program[0]);
            body.put("status", STATUS_NOT_PAID);
            boolean preview = album.previews.contains(program[0]);
            body.put("isPreview", preview ? "Y" : "N");
            if (preview) {
                body.put("preAudioUrl", base(ex) + MEDIA + album.id + "/" + program[0] + ".pre.mp3");
                body.put("preAudioDuration", program[1] / 10);
            }
            body.put("audioDuration", program[1]);
            body.put("orderInfo", order);
        }
        SettingsBackend.answer(ex, 0, "", body);
    }

    /** 下单: 未购买的节目回购买页地址, 已购的回下载信息 */
    static void order(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Album album = album(p, "bookId");
        int chapterId = toInt(p.get("chapterId"), 0);
        if (album == null || album.indexOf(chapterId) < 0) {
            SettingsBackend.answer(ex, 1, "节目不存在", null);
            return;
        }
        ORDER_ASKED.add(album.id + "_" + chapterId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("orderUrl", base(ex) + BUY_PAGE + "?bookId=" + album.id + "&chapterId=" + chapterId);
        SettingsBackend.answer(ex, 0, "", body);
    }

    static void buyPage(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        Album album = album(p, "bookId");
        int index = album == null ? -1 : album.indexOf(toInt(p.get("chapterId"), 0));
        if (index < 0) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "<html><body>购买: " + album.name + " " + album.names.get(index) + "</body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }
}
