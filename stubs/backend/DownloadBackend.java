/*
 * Stand-in for the reader's download servers: the font catalogue (font/list, by type: 1 Chinese,
 * 7 English) and the whole-book file host (book/file?bid=), both served with Range resume and
 * If-Modified-Since through NetBackend's file host. Books and fonts are kept in memory; a book's
 * bytes are made once from its id and name when it is first put on sale.
 * DRM for books: drm/timestamp (the server time) and the token packs (drm/token, drm/token/chapter,
 * drm/token/pack and their drm/free/ forms). The stand-in cannot make the maker's tokens, so every
 * token request is kept in DRM_REQUESTS and refused (HTTP 403, "not bought"): the book stays locked.
 * The whole-book fee address (chapter/fee with rt=3 and no chapter cp, which the download task
 * fetches as the file) is taken from the comic fee check and sent on to the book's file, or
 * refused for a PRICED book not BOUGHT.
 * Books sold by chapter (addChapterBook): the fee check with a chapter cp (free, or for a PRICED book
 * not BOUGHT the price and no address) sends to the chapter file (with pack=1: the pack from cp on) (book/chapter?bid=&cp=: the chapter
 * text and its CRC32, the engine stand-in's chapter form); book/key?bid= gives the pack address and
 * the last chapter; book/pack?bid=&startChapID=[&endChapID=] zips up to PACK_CHAPTERS chapters as
 * <bid>_<n>.cap, with an "end" entry when the last chapter is in; book/header?bid= is the book file
 * before any chapter (its name line). Serialized epubs (addSerialized): epub/header?bid= zips the
 * book's catalog, .zyepub file, resources and first chapter pack.
 * shelf/add?bid= (a book put on the shelf by id, from a link or the cloud shelf): the book command,
 * {"command":{"Data":{"DownloadInfo":{..},"bookCatalog":{..}}}}, whose download address is the
 * whole-book fee address above; an unknown id gets no command. book/button?bid= (a readbook link for a
 * book not on the shelf) answers {code, msg, body:[{cmd}]} with that command as its one button.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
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

    /** 章节书的书头: 书名一行, 没有章节 */
    public static byte[] header(int bid) {
        String name = CHAPTER_BOOKS.get(bid);
        return name == null ? null : (name + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static int intOf(String s) {
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : 0;
    }

    private static boolean unpaid(int bid) {
        return PRICED.contains(bid) && !BOUGHT.contains(bid);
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
        Map<String, Object> charging = new LinkedHashMap<>();
        charging.put("FeeType", unpaid(bid) ? 1 : 2);
        charging.put("Price", unpaid(bid) ? 10 : 0);
        Map<String, Object> download = new LinkedHashMap<>();
        download.put("BookId", bid);
        download.put("BookName", CHAPTER_BOOKS.get(bid));
        download.put("ChapterId", cp);
        if (!unpaid(bid)) {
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
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Status", 0);
        answer.put("Data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static void chapterFile(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        int cp = intOf(NetBackend.query(ex, "cp"));
        CHAPTER_REQUESTS.add(bid + "|" + cp);
        boolean ok = CHAPTER_BOOKS.containsKey(bid) && cp >= 1 && cp <= CHAPTERS.get(bid) && !unpaid(bid);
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
     * The whole-book fee address that downloads at once (chapter/fee?bid=&rt=3, no cp): a free or
     * bought book is sent on to its file (302, Range kept), an unpaid one refused (402), else 404.
     */
    static void bookFee(HttpExchange ex) throws IOException {
        String bid = NetBackend.query(ex, "bid");
        Integer id = bid != null && bid.matches("\\d{1,9}") ? Integer.valueOf(bid) : null;
        if (id == null || !BOOKS.containsKey(id)) {
            json(ex, 404, 1, "书籍不存在", null);
        } else if (PRICED.contains(id) && !BOUGHT.contains(id)) {
            json(ex, 402, CODE_NOT_BOUGHT, "书籍未购买", null);
        } else {
            ex.getResponseHeaders().set("Location", "http://" + StandInServer.header(ex, "Host") + BOOK_FILE_PATH + "?bid=" + id);
            StandInServer.reply(ex, 302, "text/plain", new byte[0]);
        }
    }

    /** The book command for a book on sale: its file name (the title line of its file), size and address */
    static void shelfAdd(HttpExchange ex) throws IOException {
        Map<String, Object> command = bookCommand(ex);
        if (command == null) {
            json(ex, 200, 1, "书籍不存在", null);
            return;
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8",
                GSON.toJson(Collections.singletonMap("command", command)).getBytes(StandardCharsets.UTF_8));
    }

    /** book/button?bid= (a readbook link for a book not on the shelf): the book's buttons, one cmd: its book command */
    static void bookButton(HttpExchange ex) throws IOException {
        Map<String, Object> command = bookCommand(ex);
        if (command == null) {
            json(ex, 200, 1, "书籍不存在", Collections.emptyList());
            return;
        }
        json(ex, 200, 0, "", Collections.singletonList(Collections.singletonMap("cmd", GSON.toJson(command))));
    }

    /** The download command of the book the bid names, or null for a book not on sale */
    private static Map<String, Object> bookCommand(HttpExchange ex) throws IOException {
        int bid = intOf(NetBackend.query(ex, "bid"));
        NetBackend.Blob blob = BOOKS.get(bid);
        if (blob == null) {
            return null;
        }
        String text = new String(blob.data, StandardCharsets.UTF_8);
        String name = text.substring(0, text.indexOf('\n'));
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("FileId", bid);
        info.put("FileName", name + ".txt");
        info.put("FileSize", blob.data.length);
        info.put("DownloadUrl", "http://" + StandInServer.header(ex, "Host") + CartoonBackend.CHAPTER_FEE + "?bid=" + bid + "&rt=3");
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

    /** A font file's bytes: its name and version, padded to a font-like size */
    static byte[] fontBytes(String name, double version) {
        byte[] head = (name + " v" + version).getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[16 * 1024 + head.length];
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = head.length; i < data.length; i++) {
            data[i] = (byte) (i * 31 + head.length);
        }
        return data;
    }
}
