/*
 * Stand-in for the reader's comic servers: bullet comments (danmu/list, danmu/count,
 * danmu/publish: kept per book, chapter and page, each new one on the next of six arcs) and the
 * comic DRM token (drm/token/cartoon), and the chapter fee check the comic reader runs before it
 * fetches a chapter header (chapter/fee): the first FREE_CHAPTERS chapters of a book and the BOUGHT
 * ones answer with the header's address (cartoon/head: the chapter's PAGES pages as plain, unencrypted
 * header JSON, which the decoder stand-in reads as it is); the others need buying and answer with
 * their price and order page (cartoon/order: the chapter and its price, and the page's buy command,
 * an alipay order kept in ORDERS, which the payment stand-in leaves unpaid). Each page
 * (cartoon/page) is a PNG of PAGE_WIDTH x PAGE_HEIGHT drawn from the book, chapter and page number.
 * Nothing is billed here and the stand-in cannot issue the maker's tokens, so every token request is
 * refused as "not bought".
 * Each comic has CHAPTER_COUNT chapters: the chapter list (cartoon/chapters, from sid on), the bought
 * chapters (cartoon/asset: BOUGHT, which tests may fill) and the batch order page (cartoon/batch:
 * the chosen chapters not yet bought and their total price). Also the chapter-end gift box of a book
 * (chapter/gift: its author, the gift switch, the gifts readers sent, kept in GIFTS).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class CartoonBackend {

    public static final String DANMU_LIST = "/zybk/api/danmu/list";
    public static final String DANMU_COUNT = "/zybk/api/danmu/count";
    public static final String DANMU_PUBLISH = "/zybk/api/danmu/publish";
    public static final String DRM_TOKEN = "/zybk/api/drm/token/cartoon";
    public static final String CHAPTER_FEE = "/zybk/api/chapter/fee";
    public static final String CARTOON_HEAD = "/zybk/api/cartoon/head";
    public static final String PAGE = "/zybk/api/cartoon/page";
    public static final int PAGES = 3;
    public static final int PAGE_WIDTH = 60;
    public static final int PAGE_HEIGHT = 80;
    public static final String CHAPTERS = "/zybk/api/cartoon/chapters";
    public static final String ASSET = "/zybk/api/cartoon/asset";
    public static final String BATCH = "/zybk/api/cartoon/batch";
    public static final String ORDER = "/zybk/api/cartoon/order";
    /** 订购页下的单: "usr|bookId|chapterId", 单号为序号 */
    public static final List<String> ORDERS = new ArrayList<>();
    public static final String CHAPTER_GIFT = "/zybk/api/chapter/gift";
    /** 书收到的礼物: bookId -> {user_nick, gift_name, default_comment} */
    public static final Map<String, List<Map<String, Object>>> GIFTS = new LinkedHashMap<>();
    public static final int FREE_CHAPTERS = 3;
    public static final int CHAPTER_COUNT = 12;
    /** 已购的话: "bookId|chapterId" */
    public static final java.util.Set<String> BOUGHT = new java.util.LinkedHashSet<>();
    /** 每章价格(阅饼) */
    public static final int CHAPTER_PRICE = 25;
    static final int MAX_LENGTH = 30;
    static final int ARCS = 6;
    /** 章节未购买 */
    public static final int CODE_NOT_BOUGHT = 20702;

    /** "bookId|chapterId|page" -> 弹幕 */
    public static final Map<String, List<Map<String, Object>>> DANMUS = new LinkedHashMap<>();
    /** 收到的计费请求: "bookId|chapterId" */
    public static final List<String> FEE_REQUESTS = new ArrayList<>();
    /** 收到的 token 请求: "bookId|chapterId" */
    public static final List<String> TOKEN_REQUESTS = new ArrayList<>();
    private static long sNextId = 1;

    private CartoonBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(DANMU_LIST, CartoonBackend::list);
        StandInServer.OTHER.put(DANMU_COUNT, CartoonBackend::count);
        StandInServer.OTHER.put(DANMU_PUBLISH, CartoonBackend::publish);
        StandInServer.OTHER.put(DRM_TOKEN, CartoonBackend::token);
        StandInServer.OTHER.put(CHAPTER_FEE, CartoonBackend::fee);
        StandInServer.OTHER.put(CARTOON_HEAD, CartoonBackend::head);
        StandInServer.OTHER.put(PAGE, CartoonBackend::page);
        StandInServer.OTHER.put(CHAPTERS, CartoonBackend::chapters);
        StandInServer.OTHER.put(ASSET, CartoonBackend::asset);
        StandInServer.OTHER.put(BATCH, CartoonBackend::batch);
        StandInServer.OTHER.put(ORDER, CartoonBackend::order);
        StandInServer.OTHER.put(CHAPTER_GIFT, CartoonBackend::gift);
    }

    /** 章末打赏盒: 作者(由书号得出), 有人送过礼物时打开开关, 收到的礼物依次带弹道 */
    static void gift(HttpExchange ex) throws IOException {
        String bookId = SettingsBackend.params(ex).get("bookId");
        if (parseInt(bookId) <= 0) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        List<Map<String, Object>> gifts = GIFTS.getOrDefault(bookId, new ArrayList<>());
        Map<String, Object> author = new LinkedHashMap<>();
        author.put("authorId", parseInt(bookId) % 100000);
        author.put("author_name", "作者" + bookId);
        author.put("authorUrl", "http://" + StandInServer.header(ex, "Host") + "/zybk/page/author?bookId=" + bookId);
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("giftSwitch", gifts.isEmpty() ? 0 : 1);
        box.put("lineSwitch", 1);
        box.put("sendGiftTitle", "给作者送个礼物吧");
        box.put("authorInfo", java.util.Collections.singletonList(author));
        List<Map<String, Object>> received = new ArrayList<>();
        for (Map<String, Object> g : gifts) {
            Map<String, Object> one = new LinkedHashMap<>(g);
            one.put("arc", received.size() % ARCS);
            received.add(one);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("giftBox", box);
        body.put("receivedGift", received);
        SettingsBackend.answer(ex, 0, "", body);
    }

    /** 章节表(从 sid 起), 前 FREE_CHAPTERS 话免费 */
    static void chapters(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bid");
        if (parseInt(bookId) <= 0) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> attr = new LinkedHashMap<>();
        attr.put("bookId", bookId);
        attr.put("bookName", "漫画" + bookId);
        attr.put("totalcp", CHAPTER_COUNT);
        attr.put("author", "画师" + bookId);
        attr.put("cs", "");
        attr.put("version", 1);
        List<Integer> free = new ArrayList<>();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int c = Math.max(1, parseInt(p.get("sid"))); c <= CHAPTER_COUNT; c++) {
            Map<String, Object> chapter = new LinkedHashMap<>();
            chapter.put("id", c);
            chapter.put("chapterName", "第" + c + "话");
            chapter.put("size", 100000 + c);
            list.add(chapter);
            if (c <= FREE_CHAPTERS) {
                free.add(c);
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("attr", attr);
        answer.put("freecp", free);
        answer.put("chapters", list);
        reply(ex, answer);
    }

    /** sid..eid 中各话是否已购 */
    static void asset(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bookIds");
        List<Map<String, Object>> chapters = new ArrayList<>();
        for (int c = parseInt(p.get("sid")); c > 0 && c <= parseInt(p.get("eid")); c++) {
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("cId", c);
            a.put("asset", BOUGHT.contains(bookId + "|" + c));
            chapters.add(a);
        }
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("asset", false);
        book.put("chapterAssetList", chapters);
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("bookAssetList", java.util.Collections.singletonList(book));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("res", res);
        reply(ex, answer);
    }

    /** 批量订购页: 选中的话里要付费的, 和总价 */
    static void batch(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bid");
        List<String> names = new ArrayList<>();
        for (String c : p.getOrDefault("chapters", "").split(",")) {
            int chapter = parseInt(c);
            if (chapter > FREE_CHAPTERS && chapter <= CHAPTER_COUNT && !BOUGHT.contains(bookId + "|" + chapter)) {
                names.add("第" + chapter + "话");
            }
        }
        String html = "<html><body>" + (names.isEmpty() ? "没有要购买的章节" : "购买" + String.join("、", names)
                + " 共" + names.size() + "话 " + names.size() * CHAPTER_PRICE + "阅饼") + "</body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** 免费或已购的话 */
    static boolean readable(String bookId, int chapter) {
        return chapter <= FREE_CHAPTERS || BOUGHT.contains(bookId + "|" + chapter);
    }

    /** 单话订购页: 价格, 页面的购买命令(order, 支付宝单) */
    static void order(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bid");
        int chapter = parseInt(p.get("cid"));
        if (parseInt(bookId) <= 0 || chapter <= 0 || chapter > CHAPTER_COUNT) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String html = "第" + chapter + "话已购买";
        if (!readable(bookId, chapter)) {
            ORDERS.add(p.get("usr") + "|" + bookId + "|" + chapter);
            Map<String, Object> charging = new LinkedHashMap<>();
            charging.put("FeeType", 1);
            Map<String, Object> download = new LinkedHashMap<>();
            download.put("Type", 1);
            download.put("FileId", parseInt(bookId));
            download.put("ChapterId", chapter);
            download.put("FileName", bookId + "_" + chapter);
            download.put("FeeUnit", 10);
            download.put("DownloadUrl", "http://" + StandInServer.header(ex, "Host") + CARTOON_HEAD + "?bid=" + bookId + "&cp=" + chapter);
            download.put("Ebk3DownloadUrl", "");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("Charging", charging);
            data.put("ChargingType", "alipay");
            data.put("SmsInfo", java.util.Collections.singletonMap("Payinfo", "partner=\"2088\"&out_trade_no=\"C" + ORDERS.size()
                    + "\"&total_fee=\"" + CHAPTER_PRICE / 100.0 + "\""));
            data.put("DownloadInfo", download);
            Map<String, Object> catalog = new LinkedHashMap<>();
            catalog.put("bookId", parseInt(bookId));
            catalog.put("type", 2);
            data.put("bookCatalog", catalog);
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("Action", "order");
            command.put("Data", data);
            html = "购买第" + chapter + "话 " + CHAPTER_PRICE + "阅饼<button onclick=\"iReaderJS.do_command(JSON.stringify(ORDER))\">购买</button>"
                    + "<script>var ORDER=" + new com.google.gson.Gson().toJson(command) + ";</script>";
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                ("<html><body>" + html + "</body></html>").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** 章节计费: 免费章给章节头地址, 其余给价格与订购地址 ({"Data":{...}}, 阅读器的原始格式) */
    static void fee(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bid");
        int chapter = parseInt(p.get("cp"));
        Map<String, Object> answer = new LinkedHashMap<>();
        if (parseInt(bookId) <= 0 || chapter <= 0) {
            answer.put("Status", 1);
            answer.put("Msg", "参数错误");
            reply(ex, answer);
            return;
        }
        FEE_REQUESTS.add(bookId + "|" + chapter);
        boolean free = readable(bookId, chapter);
        String base = "http://" + StandInServer.header(ex, "Host");
        Map<String, Object> charging = new LinkedHashMap<>();
        charging.put("FeeType", free ? 2 : 1);
        charging.put("DiscountInfo", "");
        charging.put("Price", free ? 0 : CHAPTER_PRICE);
        charging.put("OrderUrl", free ? "" : base + ORDER + "?bid=" + bookId + "&cid=" + chapter);
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("BookName", "漫画" + bookId);
        download.put("ChapterId", chapter);
        download.put("ChapterName", "第" + chapter + "话");
        download.put("FeeUnit", 10);
        if (free) {
            download.put("DownloadUrl", base + CARTOON_HEAD + "?bid=" + bookId + "&cp=" + chapter);
        }
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("bookType", 0);
        catalog.put("bookId", Long.parseLong(bookId));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Charging", charging);
        data.put("DownloadInfo", download);
        data.put("bookCatalog", catalog);
        data.put("IsBatch", !free);
        answer.put("Status", 0);
        answer.put("Data", data);
        reply(ex, answer);
    }

    /** 免费章的章节头: 明文的头 JSON(真正的头是加密的), 每页的地址、宽高与字节数 */
    static void head(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        int chapter = parseInt(p.get("cp"));
        if (parseInt(p.get("bid")) <= 0 || chapter <= 0 || !readable(p.get("bid"), chapter)) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        List<Map<String, Object>> pages = new ArrayList<>();
        for (int i = 1; i <= PAGES; i++) {
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("index", i);
            page.put("type", "png");
            page.put("url", "http://" + StandInServer.header(ex, "Host") + PAGE + "?bid=" + p.get("bid") + "&cp=" + chapter + "&p=" + i);
            page.put("width", PAGE_WIDTH);
            page.put("height", PAGE_HEIGHT);
            page.put("size", pagePng(p.get("bid"), chapter, i).length);
            pages.add(page);
        }
        Map<String, Object> head = new LinkedHashMap<>();
        head.put("bookID", p.get("bid"));
        head.put("bookName", "漫画" + p.get("bid"));
        head.put("chapID", chapter);
        head.put("chapName", "第" + chapter + "话");
        head.put("readType", 0);
        head.put("openType", 3);
        head.put("pageList", pages);
        reply(ex, head);
    }

    /** 一页图: 免费章的页, 颜色由书、章、页算出 */
    static void page(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        int chapter = parseInt(p.get("cp"));
        int page = parseInt(p.get("p"));
        if (parseInt(p.get("bid")) <= 0 || chapter <= 0 || !readable(p.get("bid"), chapter) || page <= 0 || page > PAGES) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(ex, 200, "image/png", pagePng(p.get("bid"), chapter, page));
    }

    static byte[] pagePng(String bookId, int chapter, int page) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(PAGE_WIDTH, PAGE_HEIGHT, java.awt.image.BufferedImage.TYPE_INT_RGB);
        int rgb = (bookId + "|" + chapter + "|" + page).hashCode() & 0xFFFFFF;
        for (int y = 0; y < PAGE_HEIGHT; y++) {
            for (int x = 0; x < PAGE_WIDTH; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, Map<String, Object> answer) throws IOException {
        StandInServer.reply(ex, 200, "application/json; charset=utf-8",
                new com.google.gson.Gson().toJson(answer).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    static void list(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        List<Map<String, Object>> page = DANMUS.get(p.get("bookId") + "|" + p.get("chapterId") + "|" + p.get("page"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", page == null ? new ArrayList<>() : page);
        SettingsBackend.answer(ex, 0, "Success", body);
    }

    /** 从 startChapterId 起各章各页的弹幕数: {"章":{"页":数}} */
    static void count(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String bookId = p.get("bookId");
        int start = parseInt(p.get("startChapterId"));
        Map<Integer, Map<Integer, Integer>> counts = new TreeMap<>();
        for (Map.Entry<String, List<Map<String, Object>>> e : DANMUS.entrySet()) {
            String[] key = e.getKey().split("\\|");
            int chapter = parseInt(key[1]);
            if (key[0].equals(bookId) && chapter >= start) {
                counts.computeIfAbsent(chapter, c -> new TreeMap<>()).put(parseInt(key[2]), e.getValue().size());
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chapter_counts", counts);
        SettingsBackend.answer(ex, 0, "Success", body);
    }

    static void publish(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        String content = p.get("content") == null ? "" : p.get("content").trim();
        if (content.isEmpty()) {
            SettingsBackend.answer(ex, 1, "弹幕内容不能为空", null);
            return;
        }
        if (content.length() > MAX_LENGTH) {
            SettingsBackend.answer(ex, 2, "弹幕不能超过" + MAX_LENGTH + "个字", null);
            return;
        }
        String key = p.get("bookId") + "|" + p.get("chapterId") + "|" + p.get("bookPage");
        List<Map<String, Object>> page = DANMUS.computeIfAbsent(key, k -> new ArrayList<>());
        Map<String, Object> danmu = new LinkedHashMap<>();
        danmu.put("id", String.valueOf(sNextId++));
        danmu.put("content", content);
        danmu.put("bookId", p.get("bookId"));
        danmu.put("chapterId", p.get("chapterId"));
        danmu.put("bookPage", p.get("bookPage"));
        danmu.put("arc", page.size() % ARCS);
        danmu.put("userName", p.get("usr"));
        page.add(danmu);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bulletData", danmu);
        SettingsBackend.answer(ex, 0, "Success", body);
    }

    static void token(HttpExchange ex) throws IOException {
        Map<String, String> p = SettingsBackend.params(ex);
        if (p.get("bookId") == null || p.get("chapterId") == null) {
            SettingsBackend.answer(ex, 1, "参数错误", null);
            return;
        }
        TOKEN_REQUESTS.add(p.get("bookId") + "|" + p.get("chapterId"));
        SettingsBackend.answer(ex, CODE_NOT_BOUGHT, "章节未购买", null);
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
