/*
 * Stand-in for the ad servers the code talks to itself (the ad SDKs are stand-ins in stubs/):
 * - /ad/userbook (URL.URL_AD_USER_AND_BOOK, ChargeManager): whether the user is in the ad group and
 *   whether a book shows ads and from which position; answer {code, msg, body:{usr, book:[...]}}.
 * - /ad/get?name=<slot> (the video module's own ads, YLAdEngine): the slot's next own ad in turn,
 *   {code, msg, data:[ad]} (data empty when the slot has none), with its tracking URLs (show, click,
 *   close, skip) pointing at /ad/track/<event>?pid=<pid>.
 * - /ad/track/<event> : the ads' tracking URLs (AdReport); each hit is recorded in arrival order.
 * - /ad/file/<name> : creatives (splash images); a file can be set to fail its next N requests.
 * State: the ad group's users, the books' ad settings, the own ads per slot and how many each slot
 * has served, the tracking hits, the files and failures.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdsBackend {

    public static final String USER_BOOK = "/ad/userbook";
    public static final String TRACK = "/ad/track/";
    public static final String FILE = "/ad/file/";
    public static final String OWN = "/ad/get";
    static final String[] EVENTS = {"show", "click", "close", "skip"};

    /** 自有广告: 广告位名 -> 广告(YLAdEntity 的 JSON), 轮流投放 */
    public static final Map<String, List<Map<String, Object>>> OWN_ADS = new HashMap<>();
    /** 每个广告位已投出的条数 */
    static final Map<String, Integer> SERVED = new HashMap<>();

    /** 广告组里的用户名 */
    public static final Set<String> GROUP_USERS = new HashSet<>();
    /** 出广告的书: bookId -> 从第几个位置起收费(-1 不限) */
    public static final Map<String, Integer> AD_BOOKS = new HashMap<>();
    /** 收到的书籍广告查询: "usr|bookId", 按到达顺序 */
    public static final List<String> USER_BOOK_REQUESTS = new ArrayList<>();
    /** 收到的监测请求: 路径(含查询串), 按到达顺序 */
    public static final List<String> TRACKS = new ArrayList<>();
    /** 素材: name -> bytes */
    public static final Map<String, byte[]> FILES = new HashMap<>();
    /** 素材接下来要失败的次数 */
    public static final Map<String, Integer> FAILS = new HashMap<>();
    /** 每个素材被请求的次数 */
    public static final Map<String, Integer> FILE_HITS = new HashMap<>();

    private static final Gson GSON = new Gson();

    private AdsBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(USER_BOOK, AdsBackend::userBook);
        StandInServer.OTHER.put(TRACK, AdsBackend::track);
        StandInServer.OTHER.put(FILE, AdsBackend::file);
        StandInServer.OTHER.put(OWN, AdsBackend::own);
    }

    static void own(HttpExchange ex) throws IOException {
        String name = SettingsBackend.params(ex).get("name");
        List<Map<String, Object>> ads = OWN_ADS.getOrDefault(name, new ArrayList<>());
        List<Object> data = new ArrayList<>();
        if (!ads.isEmpty()) {
            Map<String, Object> ad = new LinkedHashMap<>(ads.get((SERVED.merge(name, 1, Integer::sum) - 1) % ads.size()));
            Map<String, Object> events = new LinkedHashMap<>();
            for (String event : EVENTS) {
                String url = "http://" + StandInServer.header(ex, "Host") + TRACK + event + "?pid=" + ad.get("pid");
                events.put(event, Collections.singletonMap("urls", Collections.singletonList(url)));
            }
            ad.put("reportEvent", events);
            data.add(ad);
        }
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", 0);
        a.put("msg", "success");
        a.put("data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
    }

    static void userBook(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bookId");
        USER_BOOK_REQUESTS.add(p.get("usr") + "|" + bookId);
        Map<String, Object> a = new LinkedHashMap<>();
        if (bookId == null || bookId.isEmpty()) {
            a.put("code", 1);
            a.put("msg", "缺少书籍 id");
        } else {
            Map<String, Object> usr = new LinkedHashMap<>();
            usr.put("isGroup", GROUP_USERS.contains(p.get("usr")) ? 1 : 0);
            Integer chargeBegin = AD_BOOKS.get(bookId);
            Map<String, Object> book = new LinkedHashMap<>();
            book.put("id", bookId);
            book.put("showAd", chargeBegin == null ? 0 : 1);
            book.put("chargeBegin", chargeBegin == null ? 0 : chargeBegin);
            List<Object> books = new ArrayList<>();
            books.add(book);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("usr", usr);
            body.put("book", books);
            a.put("code", 0);
            a.put("msg", "Success");
            a.put("body", body);
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
    }

    static void track(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        TRACKS.add(ex.getRequestURI().getPath() + (query == null ? "" : "?" + query));
        StandInServer.reply(ex, 204, "text/plain", new byte[0]);
    }

    static void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(FILE.length());
        FILE_HITS.merge(name, 1, Integer::sum);
        byte[] bytes = FILES.get(name);
        int fails = FAILS.getOrDefault(name, 0);
        if (bytes == null || fails > 0) {
            if (fails > 0) {
                FAILS.put(name, fails - 1);
            }
            StandInServer.reply(ex, bytes == null ? 404 : 503, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(ex, 200, name.endsWith(".png") ? "image/png" : "application/octet-stream", bytes);
    }
}
