/*
 * Stand-in for the reader's cloud storage server (URL_BASE_CLOUD, paths /cloud/...): per account the
 * cloud shelf (books, with deletions kept as status 1 so incremental syncs see them), the reserve
 * list, and the backed-up notes of each book (bookmarks, highlights, percent notes, keyed by their
 * uniquecheck). Bodies the client gzips are un-gzipped; answers are {code, msg, body}.
 * The account comes from the usr/zysid parameters (AccountBackend); without one the answer is 50000.
 * The notes live here only: ReaderBackend fronts /cloud/note/backup and /cloud/note/delete (it also
 * makes public ideas of them) and stores through backup/deleteNotes; restore and the notebooks read them.
 * Also the account's audio albums for the cloud screen (/zybk/api/voice/assets): every album of
 * AudioBackend with a program the account bought, with the time it was first listed.
 * /cloud/notebook without queryType=2 is the notebook web page: a row per book with notes, whose tap sends
 * the page command cloudNoteDetail with the book's key.
 * Reader settings backup (app.reader.sync.BackupManager, the address is its caller's): POST
 * /cloud/setting/backup, multipart part "localSet" = the zip of config JSON entries (kept, newest wins;
 * not such a zip: 400), GET /cloud/setting/restore = that zip (none: 404); no login: 401.
 * Web view cache (URL_WEBVIEW_CACHE, /zybk/api/webcache): the config {domain, source, zip} computed from
 * the web files a test puts (putWebFile), ETag its hash (a matching If-None-Match: 304); the files and
 * their zip are served under /webres.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class CloudBackend {

    static final int PAGE_SIZE = 20;
    static final int STATUS_DELETED = 1;
    static final String[] NOTE_KINDS = {"bookmarks", "booknotes", "bookScaleNotes"};

    /** One account's cloud data */
    static final class Store {
        /** bookId -> book of the cloud shelf */
        final Map<Integer, Map<String, Object>> books = new LinkedHashMap<>();
        final List<Map<String, Object>> reserves = new ArrayList<>();
        /** bookid (the client's book key) -> {bookbase, bookmarks/booknotes/bookScaleNotes: uniquecheck -> item} */
        final Map<String, JsonObject> bookbases = new LinkedHashMap<>();
        final Map<String, Map<String, Map<String, JsonObject>>> notes = new LinkedHashMap<>();
        /** album id -> assetsTime (seconds) */
        final Map<Integer, Long> albums = new LinkedHashMap<>();
    }

    static final Map<String, Store> STORES = new HashMap<>();
    /** account -> its reader settings backup (zip) */
    static final Map<String, byte[]> SETTINGS = new HashMap<>();
    /** web files the H5 pages load: path -> content */
    static final Map<String, byte[]> WEB_FILES = new TreeMap<>();
    static final String WEB_RES = "/webres";
    static final String WEB_ZIP = "webres.zip";
    private static long sWebChanged;
    private static final Gson GSON = new Gson();

    private CloudBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put("/cloud/", CloudBackend::serve);
        StandInServer.OTHER.put("/zybk/api/voice/assets", CloudBackend::serve);
        StandInServer.OTHER.put("/cloud/setting/", CloudBackend::settings);
        StandInServer.OTHER.put("/zybk/api/webcache", CloudBackend::webCache);
        StandInServer.OTHER.put(WEB_RES + "/", CloudBackend::webFile);
    }

    /** A web file (a page's .css or .js) is published or changed */
    public static void putWebFile(String path, String content) {
        synchronized (StandInServer.class) {
            WEB_FILES.put(path, content.getBytes(StandardCharsets.UTF_8));
            sWebChanged = tick();
        }
    }

    /** A book enters the account's cloud shelf (bought or read online elsewhere) */
    public static void addCloudBook(String userName, int bookId, String name, String author) {
        synchronized (StandInServer.class) {
            putBook(store(userName), bookId, name, author);
        }
    }

    /** The account reserves a book in the store (the reserve list's source) */
    public static void addReserve(String userName, String id, String name, String author, String isbn) {
        synchronized (StandInServer.class) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", id);
            r.put("name", name);
            r.put("author", author);
            r.put("isbn", isbn);
            r.put("picUrl", "");
            r.put("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + " 预订");
            r.put("isShelf", false);
            store(userName).reserves.add(r);
        }
    }

    static Store store(String userName) {
        return STORES.computeIfAbsent(userName, k -> new Store());
    }

    private static void putBook(Store store, int bookId, String name, String author) {
        Map<String, Object> b = new LinkedHashMap<>();
        b.put("bookId", bookId);
        b.put("name", name);
        b.put("fileName", name + ".epub");
        b.put("author", author);
        b.put("bookType", 1);
        b.put("sourceType", 1);
        b.put("formatType", 1);
        b.put("subId", 0);
        b.put("status", 0);
        b.put("updateTime", tick());
        b.put("delId", 0);
        store.books.put(bookId, b);
    }

    private static long sLast;

    /** Update times strictly increase, so an incremental sync never misses a change */
    private static long tick() {
        sLast = Math.max(sLast + 1, System.currentTimeMillis());
        return sLast;
    }

    // ---------------------------------------------------------------- dispatch

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        AccountBackend.parseQuery(ex.getRequestURI().getRawQuery(), p);
        byte[] body = AccountBackend.body(ex);
        Map<String, Object> answer;
        try {
            AccountBackend.Acc acc = AccountBackend.byToken(p.get("usr"), p.get("zysid"));
            if (acc == null) {
                throw new AccountBackend.Fail(AccountBackend.CODE_NOT_LOGIN, "请先登录");
            }
            Store store = store(acc.name);
            Object out;
            switch (path) {
                case "/cloud/books":
                    out = books(store, 0, Math.max(1, parseInt(p.get("pageIndex"), 1)));
                    break;
                case "/cloud/books/all":
                    out = books(store, parseLong(p.get("updateTime")), 0);
                    break;
                case "/cloud/books/delete":
                    out = deleteBooks(store, form(body).get("bookIds"));
                    break;
                case "/cloud/reserve":
                    out = reserves(store);
                    break;
                case "/cloud/reserve/delete":
                    out = deleteReserve(store, form(body));
                    break;
                case "/cloud/note/backup":
                    out = backup(store, json(body));
                    break;
                case "/cloud/note/restore":
                    out = restore(store, json(body));
                    break;
                case "/cloud/note/delete":
                    out = deleteNotes(store, json(body));
                    break;
                case "/cloud/notebook":
                    if (!"2".equals(p.get("queryType"))) {
                        notebookPage(ex, store);
                        return;
                    }
                    out = notebooks(store);
                    break;
                case "/zybk/api/voice/assets":
                    out = albums(store, acc.name);
                    break;
                default:
                    throw new AccountBackend.Fail(404, "no such path: " + path);
            }
            answer = AccountBackend.answer(0, "", out);
        } catch (AccountBackend.Fail f) {
            answer = AccountBackend.answer(f.code, f.getMessage(), null);
        } catch (RuntimeException e) {
            answer = AccountBackend.answer(400, "请求数据有误", null);
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- settings backup, web cache

    private static void settings(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        AccountBackend.parseQuery(ex.getRequestURI().getRawQuery(), p);
        AccountBackend.Acc acc = AccountBackend.byToken(p.get("usr"), p.get("zysid"));
        String path = ex.getRequestURI().getPath();
        byte[] out = null;
        int status = acc == null ? 401 : 404;
        if (acc != null && path.equals("/cloud/setting/backup")) {
            byte[] zip = ShelfBackend.Multipart.parse(StandInServer.header(ex, "Content-Type"),
                    StandInServer.readAll(ex.getRequestBody())).get("localSet");
            status = zip != null && isSettingsZip(zip) ? 200 : 400;
            if (status == 200) {
                SETTINGS.put(acc.name, zip);
                out = GSON.toJson(AccountBackend.answer(0, "", null)).getBytes(StandardCharsets.UTF_8);
            }
        } else if (acc != null && path.equals("/cloud/setting/restore")) {
            out = SETTINGS.get(acc.name);
            status = out == null ? 404 : 200;
        }
        StandInServer.reply(ex, status, status == 200 ? "application/octet-stream" : "text/plain", out == null ? new byte[0] : out);
    }

    /** A zip of one or more config entries, each a JSON object */
    private static boolean isSettingsZip(byte[] data) {
        int n = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; n++) {
                if (!e.getName().endsWith(".json")) {
                    return false;
                }
                new JsonParser().parse(new String(StandInServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
            }
        } catch (Exception e) {
            return false;
        }
        return n > 0;
    }

    private static void webCache(HttpExchange ex) throws IOException {
        JsonObject config = new JsonObject();
        JsonArray domain = new JsonArray();
        domain.add(System.getProperty(StandInServer.SERVER_PROPERTY) + WEB_RES);
        config.add("domain", domain);
        JsonArray sources = new JsonArray();
        for (Map.Entry<String, byte[]> f : WEB_FILES.entrySet()) {
            sources.add(webEntry(f.getKey(), f.getValue().length, webName(f.getKey())));
        }
        config.add("source", sources);
        config.add("zip", webEntry("/" + WEB_ZIP, webZip().length, WEB_ZIP));
        String body = config.toString();
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(java.time.Instant.ofEpochMilli(sWebChanged).atZone(java.time.ZoneOffset.UTC)));
        boolean same = etag.equals(StandInServer.header(ex, "If-None-Match"));
        StandInServer.reply(ex, same ? 304 : 200, "application/json; charset=utf-8",
                same ? new byte[0] : body.getBytes(StandardCharsets.UTF_8));
    }

    private static void webFile(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(WEB_RES.length());
        byte[] data = path.equals("/" + WEB_ZIP) ? webZip() : WEB_FILES.get(path);
        StandInServer.reply(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
    }

    private static JsonObject webEntry(String url, int size, String fileName) {
        JsonObject e = new JsonObject();
        e.addProperty("url", url);
        e.addProperty("size", size);
        e.addProperty("fileName", fileName);
        return e;
    }

    /** The cache file name of a web path: /static/app.css -> static_app.css */
    private static String webName(String path) {
        return path.substring(1).replace('/', '_');
    }

    /** Every web file under its cache name, entry times fixed so the size stays the same */
    private static byte[] webZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> f : WEB_FILES.entrySet()) {
                ZipEntry e = new ZipEntry(webName(f.getKey()));
                e.setTime(sWebChanged);
                zip.putNextEntry(e);
                zip.write(f.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- shelf

    /** since > 0: every book changed after it (deletions included); else page pageIndex of the shelf */
    static Object books(Store store, long since, int pageIndex) {
        List<Map<String, Object>> all = new ArrayList<>(store.books.values());
        all.sort((a, b) -> Long.compare((Long) b.get("updateTime"), (Long) a.get("updateTime")));
        List<Map<String, Object>> out = new ArrayList<>();
        int unchanged = 0;
        if (pageIndex > 0) {
            all.removeIf(b -> (Integer) b.get("status") == STATUS_DELETED);
            int from = Math.min(all.size(), (pageIndex - 1) * PAGE_SIZE);
            out.addAll(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
        } else {
            for (Map<String, Object> b : all) {
                if ((Long) b.get("updateTime") > since) {
                    out.add(b);
                } else {
                    unchanged++;
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("total", pageIndex > 0 ? all.size() : out.size() + unchanged);
        body.put("unchanged", unchanged);
        body.put("books", out);
        return body;
    }

    static Object deleteBooks(Store store, String ids) {
        if (ids == null || ids.trim().isEmpty()) {
            throw new AccountBackend.Fail(400, "没有要删除的书");
        }
        for (String id : ids.split(",")) {
            Map<String, Object> b = store.books.get(parseInt(id.trim(), -1));
            if (b != null) {
                b.put("status", STATUS_DELETED);
                b.put("updateTime", tick());
            }
        }
        return new LinkedHashMap<>();
    }

    static Object reserves(Store store) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("tipMessage", store.reserves.isEmpty() ? "还没有预约的书" : "共预约" + store.reserves.size() + "本");
        body.put("bookList", store.reserves);
        return body;
    }

    static Object deleteReserve(Store store, Map<String, String> form) {
        String id = form.get("bookId");
        if (!store.reserves.removeIf(r -> r.get("id").equals(id))) {
            throw new AccountBackend.Fail(400, "没有这本预约的书");
        }
        return new LinkedHashMap<>();
    }

    /** Albums with a program the account bought (AudioBackend); the screen sorts them */
    static Object albums(Store store, String userName) {
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (AudioBackend.class) {
            for (AudioBackend.Album album : AudioBackend.ALBUMS.values()) {
                String prefix = userName + "_" + album.id + "_";
                if (AudioBackend.BOUGHT.stream().noneMatch(k -> k.startsWith(prefix))) {
                    continue;
                }
                Map<String, Object> a = new LinkedHashMap<>();
                a.put("id", album.id);
                a.put("name", album.name);
                a.put("author", album.author);
                a.put("type", 27);
                a.put("assetsTime", store.albums.computeIfAbsent(album.id, k -> tick() / 1000));
                out.add(a);
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- notes

    /** Merges each uploaded book: newer marktime wins per uniquecheck, delList removes; online books join the shelf */
    static Object backup(Store store, JsonObject req) {
        JsonArray books = req.getAsJsonArray("books");
        if (books == null) {
            throw new AccountBackend.Fail(400, "没有要备份的书");
        }
        for (JsonElement e : books) {
            JsonObject book = e.getAsJsonObject();
            JsonObject base = book.getAsJsonObject("bookbase");
            String key = base == null ? "" : str(base, "bookid");
            if (key.isEmpty()) {
                continue;
            }
            store.bookbases.put(key, base);
            Map<String, Map<String, JsonObject>> notes = store.notes.computeIfAbsent(key, k -> new LinkedHashMap<>());
            for (String kind : NOTE_KINDS) {
                Map<String, JsonObject> items = notes.computeIfAbsent(kind, k -> new LinkedHashMap<>());
                JsonArray up = book.getAsJsonArray(kind);
                if (up == null) {
                    continue;
                }
                for (JsonElement ie : up) {
                    JsonObject item = ie.getAsJsonObject();
                    if (!item.has("uniquecheck")) {
                        // 书签不带唯一键: 书籍键_位置
                        item.addProperty("uniquecheck", key + "_" + str(item, "markpostion"));
                    }
                    String unique = item.get("uniquecheck").getAsString();
                    JsonObject old = items.get(unique);
                    if (old == null || time(item) >= time(old)) {
                        items.put(unique, item);
                    }
                }
            }
            JsonArray del = book.getAsJsonArray("delList");
            if (del != null) {
                for (JsonElement d : del) {
                    for (Map<String, JsonObject> items : notes.values()) {
                        items.remove(d.getAsString());
                    }
                }
            }
            int bookId = parseInt(key, 0);
            if (bookId > 0 && !store.books.containsKey(bookId)) {
                putBook(store, bookId, base.has("name") ? base.get("name").getAsString() : "", "");
            }
        }
        return new LinkedHashMap<>();
    }

    /** The book's cloud notes that the client's version list lacks (or holds older) */
    static Object restore(Store store, JsonObject req) {
        JsonObject versions = req.getAsJsonObject("versionlist");
        String key = versions == null || !versions.has("bookid") ? null : versions.get("bookid").getAsString();
        List<JsonObject> out = new ArrayList<>();
        if (key != null && store.bookbases.containsKey(key)) {
            JsonObject book = new JsonObject();
            book.add("bookbase", store.bookbases.get(key));
            String[] verLists = {"bookmarksVerList", "booknotesVerList", "bookScaleNotesVerList"};
            for (int i = 0; i < NOTE_KINDS.length; i++) {
                Map<String, Long> have = new HashMap<>();
                JsonArray list = versions.getAsJsonArray(verLists[i]);
                if (list != null) {
                    for (JsonElement v : list) {
                        JsonObject o = v.getAsJsonObject();
                        have.put(o.get("uniquecheck").getAsString(), time(o));
                    }
                }
                JsonArray items = new JsonArray();
                for (JsonObject item : store.notes.get(key).getOrDefault(NOTE_KINDS[i], new HashMap<>()).values()) {
                    Long t = have.get(item.get("uniquecheck").getAsString());
                    if (t == null || t < time(item)) {
                        items.add(item);
                    }
                }
                book.add(NOTE_KINDS[i], items);
            }
            out.add(book);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("books", out);
        return body;
    }

    static Object deleteNotes(Store store, JsonObject req) {
        JsonArray items = req.getAsJsonArray("delItems");
        if (items == null || items.size() == 0) {
            throw new AccountBackend.Fail(400, "没有要删除的笔记");
        }
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject();
            Map<String, Map<String, JsonObject>> notes = store.notes.get(str(item, "bookid"));
            JsonArray uniques = item.getAsJsonArray("uniquecheks");
            if (notes == null || uniques == null) {
                continue;
            }
            for (JsonElement u : uniques) {
                for (Map<String, JsonObject> kind : notes.values()) {
                    kind.remove(u.getAsString());
                }
            }
        }
        return new LinkedHashMap<>();
    }

    /** Books that have notes in the cloud, newest first */
    static Object notebooks(Store store) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, JsonObject> e : store.bookbases.entrySet()) {
            Map<String, Map<String, JsonObject>> notes = store.notes.get(e.getKey());
            int marks = notes.getOrDefault("bookmarks", new HashMap<>()).size();
            int hl = notes.getOrDefault("booknotes", new HashMap<>()).size();
            int scale = notes.getOrDefault("bookScaleNotes", new HashMap<>()).size();
            if (marks + hl + scale == 0) {
                continue;
            }
            JsonObject base = e.getValue();
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("id", e.getKey());
            b.put("unique", e.getKey());
            b.put("bookName", str(base, "name"));
            b.put("bookType", base.has("type") ? base.get("type").getAsInt() : 0);
            b.put("readPosition", str(base, "readpostion"));
            b.put("readPercent", base.has("readpercent") ? base.get("readpercent").getAsDouble() : 0);
            b.put("noteNums", hl);
            b.put("markNums", marks);
            b.put("scaleNoteNums", scale);
            b.put("totalNoteNum", marks + hl + scale);
            b.put("lastUpdateTime", base.has("updatetime") ? base.get("updatetime").getAsLong() : 0);
            out.add(b);
        }
        out.sort((a, b) -> Long.compare((Long) b.get("lastUpdateTime"), (Long) a.get("lastUpdateTime")));
        return out;
    }

    /** The notebook page (URL_CLOUD_MY_NOTEBOOK as a web page): a row per book with notes; a tap opens its notes */
    private static void notebookPage(HttpExchange ex, Store store) throws IOException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>我的笔记</title></head><body>");
        List<?> books = (List<?>) notebooks(store);
        for (Object o : books) {
            Map<?, ?> b = (Map<?, ?>) o;
            String cmd = "{\"Action\":\"cloudNoteDetail\",\"Data\":{\"Enable\":\"cloudNoteDetail\",\"Id\":\"" + b.get("id") + "\"}}";
            html.append("<div onclick='iReaderJS.do_command(").append(GSON.toJson(cmd)).append(")'>")
                    .append(b.get("bookName")).append(" ").append(b.get("totalNoteNum")).append("条笔记</div>");
        }
        html.append(books.isEmpty() ? "还没有笔记" : "").append("</body></html>");
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- helpers

    private static long time(JsonObject item) {
        return item.has("marktime") ? item.get("marktime").getAsLong() : 0;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject json(byte[] body) {
        return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> p = new HashMap<>();
        AccountBackend.parseQuery(new String(body, StandardCharsets.UTF_8), p);
        return p;
    }

    private static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
