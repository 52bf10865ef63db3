/*
 * Stand-in for the reader's download servers: the font catalogue (font/list, by type: 1 Chinese,
 * 7 English) and the whole-book file host (book/file?bid=), both served with Range resume and
 * If-Modified-Since through NetBackend's file host. Books and fonts are kept in memory; a book's
 * bytes are made once from its id and name when it is first put on sale.
 * DRM for books: drm/timestamp (the server time) and the token packs (drm/token, drm/token/chapter,
 * drm/token/pack and their drm/free/ forms). The stand-in cannot make the maker's tokens, so every
 * token request is kept in DRM_REQUESTS and refused (HTTP 403, "not bought"): the book stays locked.
 * The whole-book fee address (chapter/fee with rt=3 and no chapter cp) is taken from the comic fee
 * check. Fetched as the file (the download task asks with Range) it is sent on to the book's file,
 * or refused for a PRICED book not BOUGHT; asked as the fee check (no Range) it gives the fee
 * answer: a free or bought book with its file address, an unpaid one with its price.
 * Books sold by chapter (addChapterBook): the fee check with a chapter cp (free, or for a PRICED book
 * not BOUGHT the price and no address) sends to the chapter file (with pack=1: the pack from cp on) (book/chapter?bid=&cp=: the chapter
 * text and its CRC32, the engine stand-in's chapter form); book/key?bid= gives the pack address and
 * the last chapter; book/pack?bid=&startChapID=[&endChapID=] zips up to PACK_CHAPTERS chapters as
 * <bid>_<n>.cap, with an "end" entry when the last chapter is in; book/header?bid= is the book file
 * before any chapter (its header line: name, id and type 10, or 24 for a serialized epub, tab-separated).
 * A priced chapter's fee answer also carries the order page (tplInfo: price, the user's balance, the
 * auto-buy switch, the buy and batch buttons and the video button) and its preview address (book/preread:
 * the chapter's first lines); chapter/buy?bid=&cp=&usr= pays CHAPTER_PRICE from the user's BALANCE
 * (which tests fill) and unlocks that chapter, or answers "not paid" with nothing taken. Serialized epubs (addSerialized): epub/header?bid= zips the
 * book's catalog, .zyepub file, resources and first chapter pack.
 * shelf/add?bid= (a book put on the shelf by id, from a link or the cloud shelf): the book command,
 * {"command":{"Data":{"DownloadInfo":{..},"bookCatalog":{..}}}}, whose download address is the
 * whole-book fee address above; an unknown id gets no command. book/button?bid= (a readbook link for a
 * book not on the shelf) answers {code, msg, body:[{cmd}]} with that command as its one button; for a book
 * sold by chapter the command reads it: DownloadInfo names its .ebk3 file, ChapterId 1, the chapter fee
 * address (FeeUrl) and the chapter file.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class DownloadBackend {

    public static final String FONT_LIST_PATH = "/zybk/api/font/list";
    public static final String BOOK_FILE_PATH = "/zybk/api/book/file";
    public static final String DRM_TIMESTAMP_PATH = "/zybk/api/drm/timestamp";
    /** 令牌请求被拒时的 code: 未购买 */
    public static final int CODE_NOT_BOUGHT = 20001;
    /** 令牌请求: "路径|bookId|chapterId" */
    public static final List<String> DRM_REQUESTS = Collections.synchronizedList(new ArrayList<>());

    /** 字体目录: type -> 字体(name, fileName, url, size, version, md5) */
    static final Map<Integer, List<Map<String, Object>>> FONTS = Collections.synchronizedMap(new TreeMap<>());
    public static final String CHAPTER_PATH = "/zybk/api/book/chapter";
    public static final String SHELF_ADD_PATH = "/zybk/api/shelf/add";
    public static final int PACK_CHAPTERS = 5;
    /** 按章卖的书: bid -> 书名; CHAPTERS: bid -> 章数; 连载 epub 的 bid */
    public static final Map<Integer, String> CHAPTER_BOOKS = Collections.synchronizedMap(new TreeMap<>());
    public static final Map<Integer, Integer> CHAPTERS = Collections.synchronizedMap(new TreeMap<>());
    public static final java.util.Set<Integer> SERIALIZED = Collections.synchronizedSet(new java.util.HashSet<>());
    /** 章节文件请求: "bid|cp" */
    public static final List<String> CHAPTER_REQUESTS = Collections.synchronizedList(new ArrayList<>());
    /** 书籍文件: bid -> 文件 */
    public static final Map<Integer, NetBackend.Blob> BOOKS = Collections.synchronizedMap(new TreeMap<>());
    /** 整本卖的书(要买才给文件)与已买的书: bid */
    public static final java.util.Set<Integer> PRICED = Collections.synchronizedSet(new java.util.HashSet<>());
    public static final java.util.Set<Integer> BOUGHT = Collections.synchronizedSet(new java.util.HashSet<>());
    /** 单章买下的章 "bid|cp"; 用户的余额(阅币): usr -> 余额; 一章的价格 */
    public static final java.util.Set<String> BOUGHT_CHAPTERS = Collections.synchronizedSet(new java.util.HashSet<>());
    public static final Map<String, Integer> BALANCE = Collections.synchronizedMap(new TreeMap<>());
    public static final int CHAPTER_PRICE = 10;
    /** 未支付时 chapter/buy 的 code */
    public static final int CODE_NOT_PAID = 20003;

    private static final Gson GSON = new Gson();

    private DownloadBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(FONT_LIST_PATH, DownloadBackend::fontList);
        StandInServer.OTHER.put(BOOK_FILE_PATH, DownloadBackend::bookFile);
        StandInServer.OTHER.put(DRM_TIMESTAMP_PATH, DownloadBackend::drmTimestamp);
        StandInServer.RawHandler comicFee = StandInServer.OTHER.get(CartoonBackend.CHAPTER_FEE);
        StandInServer.OTHER.put(CartoonBackend.CHAPTER_FEE, ex -> {
            if (NetBackend.query(ex, "cp") == null) {
                bookFee(ex);
            } else if (CHAPTER_BOOKS.containsKey(intOf(NetBackend.query(ex, "bid")))) {
                chapterFee(ex);
            } else {
                comicFee.handle(ex);
            }
        });
        StandInServer.OTHER.put(CHAPTER_PATH, DownloadBackend::chapterFile);
        StandInServer.OTHER.put(SHELF_ADD_PATH, DownloadBackend::shelfAdd);
        StandInServer.OTHER.put("/zybk/api/book/button", DownloadBackend::bookButton);
        StandInServer.OTHER.put("/zybk/api/book/key", DownloadBackend::bookKey);
        StandInServer.OTHER.put("/zybk/api/book/pack", DownloadBackend::pack);
        StandInServer.OTHER.put("/zybk/api/book/header", ex -> serve(ex, header(intOf(NetBackend.query(ex, "bid")))));
        StandInServer.OTHER.put("/zybk/api/book/preread", ex -> serve(ex, preread(intOf(NetBackend.query(ex, "bid")), intOf(NetBackend.query(ex, "cp")))));
        StandInServer.OTHER.put("/zybk/api/chapter/buy", DownloadBackend::buyChapter);
        StandInServer.OTHER.put("/zybk/api/epub/header", DownloadBackend::epubHeader);
        StandInServer.OTHER.put("/zybk/api/drm/token", DownloadBackend::drmToken);
        StandInServer.OTHER.put("/zybk/api/drm/free/token", DownloadBackend::drmToken);
        addFont(1, "方正楷体", "fzkt.ttf", 1.0);
        addFont(1, "思源黑体", "syht.ttf", 2.0);
        addFont(7, "Serif Book", "serifbook.ttf", 1.0);
    }

    /** Puts a font in the catalogue; its file goes to the file host under fonts/ */
    public static void addFont(int type, String name, String fileName, double version) {
        byte[] data = fontBytes(name, version);
        String fileKey = "fonts/" + fileName;
        NetBackend.FILES.put(fileKey, new NetBackend.Blob(data, System.currentTimeMillis()));
        Map<String, Object> font = new LinkedHashMap<>();
        font.put("name", name);
        font.put("fileName", fileName);
        font.put("path", NetBackend.FILES_PATH + fileKey);
        font.put("icon", "");
        font.put("size", String.format("%.1fK", data.length / 1024.0));
        font.put("version", version);
        font.put("md5", StandInServer.md5(new String(data, StandardCharsets.ISO_8859_1)));
        List<Map<String, Object>> list = FONTS.computeIfAbsent(type, k -> new ArrayList<>());
        list.removeIf(f -> fileName.equals(f.get("fileName")));
        list.add(font);
    }

    /** Puts a book on sale (once per id) and returns the size of its file */
    public static int addBook(int bid, String name) {
        NetBackend.Blob blob = BOOKS.get(bid);
        if (blob == null) {
            blob = new NetBackend.Blob(bookBytes(bid, name), System.currentTimeMillis());
            BOOKS.put(bid, blob);
        }
        return blob.data.length;
    }

    /** Puts a book on sale by chapter; a serialized epub is sold as a package */
    public static void addChapterBook(int bid, String name, int chapters, boolean serialized) {
        CHAPTER_BOOKS.put(bid, name);
        CHAPTERS.put(bid, chapters);
        if (serialized) {
            SERIALIZED.add(bid);
        }
    }

    /** A chapter file (cp from 1): its text, then the CRC32 of the text, 4 bytes big-endian */
    public static byte[] chapterBytes(int bid, int cp) {
        StringBuilder sb = new StringBuilder("第").append(cp).append("章\n");
        for (int p = 1; p <= 10; p++) {
            sb.append(CHAPTER_BOOKS.get(bid)).append(" 第").append(cp).append("章 第").append(p).append("段。\n");
        }
        byte[] text = sb.toString().getBytes(StandardCharsets.UTF_8);
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(text);
        return java.nio.ByteBuffer.allocate(text.length + 4).put(text).putInt((int) crc.getValue()).array();
    }

    /** 章节书的书头: 书名、书号、类型一行(Tab 分开, 阅读引擎替身从中读书的属性), 没有章节 */
    public static byte[] header(int bid) {
        String name = CHAPTER_BOOKS.get(bid);
        return name == null ? null : (name + "\t" + bid + "\t" + (SERIALIZED.contains(bid) ? 24 : 10) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** 试读: 这一章的前三行 */
    static byte[] preread(int bid, int cp) {
        if (!CHAPTER_BOOKS.containsKey(bid) || cp < 1 || cp > CHAPTERS.get(bid)) {
            return null;
        }
        String[] lines = new String(chapterBytes(bid, cp), StandardCharsets.UTF_8).split("\n");
        return (lines[0] + "\n" + lines[1] + "\n" + lines[2] + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** 单章购买: 余额够时扣掉价格并解锁这一章, 不够时未支付 */
    static void buyChapter(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        int cp = intOf(NetBackend.query(ex, "cp"));
        String usr = String.valueOf(NetBackend.query(ex, "usr"));
        synchronized (BALANCE) {
            int balance = BALANCE.getOrDefault(usr, 0);
            if (unpaid(bid, cp)) {
                if (balance < CHAPTER_PRICE) {
                    json(ex, 200, CODE_NOT_PAID, "余额不足，未支付", null);
                    return;
                }
                BALANCE.put(usr, balance - CHAPTER_PRICE);
                BOUGHT_CHAPTERS.add(bid + "|" + cp);
            }
        }
        json(ex, 200, 0, "购买成功", null);
    }

    static int intOf(String s) {
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    private static boolean unpaid(int bid) {
        return PRICED.contains(bid) && !BOUGHT.contains(bid);
    }

    private static boolean unpaid(int bid, int cp) {
        return unpaid(bid) && !BOUGHT_CHAPTERS.contains(bid + "|" + cp);
    }

    private static void serve(HttpExchange ex, byte[] data) throws IOException {
        NetBackend.serveBlob(ex, data == null ? null : new NetBackend.Blob(data, System.currentTimeMillis()),
                StandInServer.header(ex, "Range"), "");
    }

    /** 章节计费: 免费或已购给章节地址(pack=1 时给从该章起的章节包), 未购给价格 ({"Data":{...}}) */
    static void chapterFee(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        int cp = intOf(NetBackend.query(ex, "cp"));
        String base = "http://" + StandInServer.header(ex, "Host");
        boolean unpaid = unpaid(bid, cp);
        Map<String, Object> charging = new LinkedHashMap<>();
        charging.put("FeeType", unpaid ? 1 : 2);
        charging.put("Price", unpaid ? CHAPTER_PRICE : 0);
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("BookId", bid);
        download.put("BookName", CHAPTER_BOOKS.get(bid));
        download.put("ChapterId", cp);
        download.put("FeeUnit", 1);
        if (unpaid) {
            download.put("ChapterPreReadUrl", base + "/zybk/api/book/preread?bid=" + bid + "&cp=" + cp);
        } else {
            // pack=1: 从这一章起的章节包
            download.put("DownloadUrl", base + (NetBackend.query(ex, "pack") != null
                    ? "/zybk/api/book/pack?bid=" + bid + "&startChapID=" : CHAPTER_PATH + "?bid=" + bid + "&cp=") + cp);
        }
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("bookId", bid);
        catalog.put("bookName", CHAPTER_BOOKS.get(bid));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Charging", charging);
        data.put("DownloadInfo", download);
        data.put("bookCatalog", catalog);
        if (unpaid) {
            // 订购页: 价格, 余额, 自动购买开关, 购买本章 / 批量购买 / 看视频的按钮(type@@url)
            Map<String, Object> tpl = new LinkedHashMap<>();
            tpl.put("price", CHAPTER_PRICE + "阅币");
            tpl.put("amount", BALANCE.getOrDefault(String.valueOf(NetBackend.query(ex, "usr")), 0) + "阅币");
            tpl.put("autoBuy", false);
            tpl.put("buttons", java.util.Arrays.asList(
                    button("购买本章", "api_command", base + "/zybk/api/chapter/buy?bid=" + bid + "&cp=" + cp),
                    button("批量购买", "half_h5", base + ShellBackend.PAGE_PATH + "batch_order?bid=" + bid + "&cp=" + cp)));
            tpl.put("adInfo", button("看视频免费读", "video_ad", "reward"));
            data.put("tplInfo", tpl);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", 0);
        answer.put("Data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> button(String name, String type, String url) {
        Map<String, Object> button = new LinkedHashMap<>();
        button.put("name", name);
        button.put("type", type);
        button.put("url", url);
        return button;
    }

    static void chapterFile(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        int cp = intOf(NetBackend.query(ex, "cp"));
        CHAPTER_REQUESTS.add(bid + "|" + cp);
        boolean ok = CHAPTER_BOOKS.containsKey(bid) && cp >= 1 && cp <= CHAPTERS.get(bid) && !unpaid(bid, cp);
        serve(ex, ok ? chapterBytes(bid, cp) : null);
    }

    /** 章节包信息: 包地址, 末章 (maxChapId/endIndex) */
    static void bookKey(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        if (!CHAPTER_BOOKS.containsKey(bid)) {
            json(ex, 404, 1, "书籍不存在", null);
            return;
        }
        if (unpaid(bid)) {
            json(ex, 200, CODE_NOT_BOUGHT, "书籍未购买", null);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("maxChapId", CHAPTERS.get(bid));
        body.put("endIndex", CHAPTERS.get(bid));
        body.put("type", 1);
        body.put("downUrl", "http://" + StandInServer.header(ex, "Host") + "/zybk/api/book/pack?bid=" + bid);
        body.put("assetInfo", "");
        body.put("fileName", bid + ".zip");
        body.put("downloadCount", CHAPTERS.get(bid));
        json(ex, 200, 0, "", body);
    }

    /** 章节包: 从 startChapID 起最多 PACK_CHAPTERS 章(不过 endChapID 与末章), 含末章时加 "end" */
    static void pack(HttpExchange ex) throws IOException {
        String b = NetBackend.query(ex, "bid");
        int bid = intOf(b != null ? b : NetBackend.query(ex, "bookId"));
        int start = intOf(NetBackend.query(ex, "startChapID"));
        if (!CHAPTER_BOOKS.containsKey(bid) || unpaid(bid) || start < 1 || start > CHAPTERS.get(bid)) {
            serve(ex, null);
            return;
        }
        int end = Math.min(start + PACK_CHAPTERS - 1, CHAPTERS.get(bid));
        String e = NetBackend.query(ex, "endChapID");
        end = e == null ? end : Math.max(start, Math.min(end, intOf(e)));
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            for (int cp = start; cp <= end; cp++) {
                zip.putNextEntry(new java.util.zip.ZipEntry(bid + "_" + cp + ".cap"));
                zip.write(chapterBytes(bid, cp));
            }
            if (end == CHAPTERS.get(bid)) {
                zip.putNextEntry(new java.util.zip.ZipEntry("end"));
            }
        }
        serve(ex, bytes.toByteArray());
    }

    /** 连载 epub 的书包: 目录(每章一行), 书头(.zyepub), 资源与第一个章节包 */
    static void epubHeader(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        if (!SERIALIZED.contains(bid) || unpaid(bid)) {
            serve(ex, null);
            return;
        }
        StringBuilder catalog = new StringBuilder();
        for (int cp = 1; cp <= CHAPTERS.get(bid); cp++) {
            catalog.append(cp).append("\t第").append(cp).append("章\n");
        }
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            zip.putNextEntry(new java.util.zip.ZipEntry(bid + ".catalog"));
            zip.write(catalog.toString().getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry(bid + ".zyepub"));
            zip.write(header(bid));
            zip.putNextEntry(new java.util.zip.ZipEntry("res/"));
            zip.putNextEntry(new java.util.zip.ZipEntry("res/style.css"));
            zip.write("p{margin:0}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new java.util.zip.ZipEntry("1.zycp"));
            zip.write(chapterBytes(bid, 1));
        }
        serve(ex, bytes.toByteArray());
    }

    /** 书籍文件的下载地址 */
    public static String bookUrl(int bid) {
        return System.getProperty(StandInServer.SERVER_PROPERTY) + BOOK_FILE_PATH + "?bid=" + bid;
    }

    static void fontList(HttpExchange ex) throws IOException {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, Object> answer = new LinkedHashMap<>();
        int type;
        try {
            type = Integer.parseInt(NetBackend.query(ex, "type"));
        } catch (RuntimeException e) {
            answer.put("code", 1);
            answer.put("msg", "type?");
            StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<Map<String, Object>> body = new ArrayList<>();
        for (Map<String, Object> font : FONTS.getOrDefault(type, Collections.emptyList())) {
            Map<String, Object> item = new LinkedHashMap<>(font);
            item.put("url", base + item.remove("path"));
            body.add(item);
        }
        answer.put("code", 0);
        answer.put("body", body);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void bookFile(HttpExchange ex) throws IOException {
        NetBackend.Blob blob;
        try {
            blob = BOOKS.get(Integer.parseInt(NetBackend.query(ex, "bid")));
        } catch (RuntimeException e) {
            blob = null;
        }
        NetBackend.REQUESTS.add(ex.getRequestMethod() + " book " + ex.getRequestURI().getRawQuery() + " "
                + StandInServer.header(ex, "Range"));
        NetBackend.serveBlob(ex, blob, StandInServer.header(ex, "Range"), StandInServer.header(ex, "If-Modified-Since"));
    }

    /**
     * The whole-book fee address (chapter/fee?bid=&rt=3, no cp). The download task (Range): a free or
     * bought book is sent on to its file (302, Range kept), an unpaid one refused (402), else 404.
     * The fee check (no Range): the fee answer.
     */
    static void bookFee(HttpExchange ex) throws IOException {
        String bid = NetBackend.query(ex, "bid");
        Integer id = bid != null && bid.matches("\\d{1,9}") ? Integer.valueOf(bid) : null;
        if (id == null || !BOOKS.containsKey(id)) {
            json(ex, 404, 1, "书籍不存在", null);
        } else if (StandInServer.header(ex, "Range").isEmpty()) {
            bookFeeAnswer(ex, id);
        } else if (PRICED.contains(id) && !BOUGHT.contains(id)) {
            json(ex, 402, CODE_NOT_BOUGHT, "书籍未购买", null);
        } else {
            ex.getResponseHeaders().set("Location", "http://" + StandInServer.header(ex, "Host") + BOOK_FILE_PATH + "?bid=" + id);
            StandInServer.reply(ex, 302, "text/plain", new byte[0]);
        }
    }

    /** 整本的计费结果: 免费或已购给文件地址, 未购给价格(按文件大小, 每 10KB 一阅饼) */
    static void bookFeeAnswer(HttpExchange ex, int bid) throws IOException {
        byte[] file = BOOKS.get(bid).data;
        String text = new String(file, StandardCharsets.UTF_8);
        Map<String, Object> charging = new LinkedHashMap<>();
        charging.put("FeeType", unpaid(bid) ? 1 : 2);
        charging.put("DiscountInfo", "");
        charging.put("Price", unpaid(bid) ? file.length / 10240 + 1 : 0);
        charging.put("OrderUrl", "");
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("BookName", text.substring(0, text.indexOf('\n')));
        download.put("ChapterId", 0);
        download.put("FeeUnit", 10);
        if (!unpaid(bid)) {
            download.put("DownloadUrl", "http://" + StandInServer.header(ex, "Host") + BOOK_FILE_PATH + "?bid=" + bid);
        }
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("bookType", 0);
        catalog.put("bookId", bid);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("Charging", charging);
        data.put("DownloadInfo", download);
        data.put("bookCatalog", catalog);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", 0);
        answer.put("Data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** The book command for a book on sale: its file name (the title line of its file), size and address */
    static void shelfAdd(HttpExchange ex) throws IOException {
        Map<String, Object> command = bookCommand(ex, false);
        if (command == null) {
            json(ex, 200, 1, "书籍不存在", null);
            return;
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8",
                GSON.toJson(Collections.singletonMap("command", command)).getBytes(StandardCharsets.UTF_8));
    }

    /** book/button?bid= (a readbook link for a book not on the shelf): the book's buttons, one cmd: its book command (to read, for a book sold by chapter) */
    static void bookButton(HttpExchange ex) throws IOException {
        Map<String, Object> command = bookCommand(ex, true);
        if (command == null) {
            json(ex, 200, 1, "书籍不存在", new ArrayList<>());
            return;
        }
        json(ex, 200, 0, "", Collections.singletonList(Collections.singletonMap("cmd", GSON.toJson(command))));
    }

    /** The download command of the book the bid names (with read, a book sold by chapter: its first chapter), or null for a book not on sale */
    private static Map<String, Object> bookCommand(HttpExchange ex, boolean read) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        NetBackend.Blob blob = BOOKS.get(bid);
        String base = "http://" + StandInServer.header(ex, "Host");
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("FileId", bid);
        String name = CHAPTER_BOOKS.get(bid);
        if (read && name != null) {
            // 按章卖的书, 读: 第一章(先过章节计费), 书头随后
            info.put("FileName", name + ".ebk3");
            info.put("ChapterId", 1);
            info.put("FeeUrl", base + CartoonBackend.CHAPTER_FEE + "?bid=" + bid + "&cp=1&rt=3");
            info.put("DownloadUrl", base + CHAPTER_PATH + "?bid=" + bid + "&cp=1");
        } else if (blob == null) {
            return null;
        } else {
            String text = new String(blob.data, StandardCharsets.UTF_8);
            name = text.substring(0, text.indexOf('\n'));
            info.put("FileName", name + ".txt");
            info.put("FileSize", blob.data.length);
            info.put("DownloadUrl", base + CartoonBackend.CHAPTER_FEE + "?bid=" + bid + "&rt=3");
        }
        Map<String, Object> catalog = new LinkedHashMap<>();
        catalog.put("bookId", bid);
        catalog.put("bookName", name);
        catalog.put("type", 0);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("DownloadInfo", info);
        data.put("bookCatalog", catalog);
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("Action", "download");
        command.put("Data", data);
        return command;
    }

    static void drmTimestamp(HttpExchange ex) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        json(ex, 200, 0, "", body);
    }

    /** Token packs of books, chapters and packs: the request is checked and kept, then refused */
    static void drmToken(HttpExchange ex) throws IOException {
        String bookId = NetBackend.query(ex, "bookId");
        if (bookId == null || !bookId.matches("\\d+")) {
            json(ex, 400, 1, "参数错误", null);
            return;
        }
        String chapterId = NetBackend.query(ex, "chapterId");
        DRM_REQUESTS.add(ex.getRequestURI().getPath().substring("/zybk/api/drm/".length()) + "|" + bookId + "|"
                + (chapterId == null ? "" : chapterId));
        json(ex, 403, CODE_NOT_BOUGHT, "书籍未购买，无法获取授权", null);
    }

    private static void json(HttpExchange ex, int status, int code, String msg, Object body) throws IOException {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("body", body);
        StandInServer.reply(ex, status, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** A book file: a title line, then chapters whose text follows from the id */
    static byte[] bookBytes(int bid, String name) {
        StringBuilder sb = new StringBuilder(name).append("\n");
        for (int c = 1; c <= 20 + bid % 7; c++) {
            sb.append("第").append(c).append("章\n");
            for (int p = 0; p < 30; p++) {
                sb.append(name).append(" 第").append(c).append("章 第").append(p + 1).append("段。\n");
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A font file's bytes: a TrueType head with a maxp table (a full GB2312 glyph count) and a name
     * table (the full name in simplified Chinese, and the version), padded to a font-like size
     */
    static byte[] fontBytes(String name, double version) {
        byte[] full = name.getBytes(StandardCharsets.UTF_16BE);
        byte[] ver = ("Version " + version).getBytes(StandardCharsets.UTF_16BE);
        ByteBuffer b = ByteBuffer.allocate(16 * 1024 + full.length + ver.length);
        b.putInt(0x00010000).putShort((short) 2).putShort((short) 0).putInt(0); // sfnt 1.0, 2 tables
        b.putInt(0x6D617870).putInt(0).putInt(44).putInt(6); // 'maxp'
        b.putInt(0x6E616D65).putInt(0).putInt(50).putInt(30 + full.length + ver.length); // 'name'
        b.putInt(0x00005000).putShort((short) 7000);
        b.putShort((short) 0).putShort((short) 2).putShort((short) 30);
        for (int id = 4; id <= 5; id++) { // platform 3, encoding 1, zh-CN: 4 full name, 5 version
            b.putShort((short) 3).putShort((short) 1).putShort((short) 0x804).putShort((short) id)
                    .putShort((short) (id == 4 ? full.length : ver.length)).putShort((short) (id == 4 ? 0 : full.length));
        }
        return b.put(full).put(ver).array();
    }
}
