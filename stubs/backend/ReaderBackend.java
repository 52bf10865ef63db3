/*
 * Stand-in for the reader's note cloud and idea (UGC) servers:
 * - /cloud/note/backup (URL_BACKUP): gzip'd JSON {usr, rgt, books:[{bookbase, booknotes, bookScaleNotes, ...}]};
 *   the notes go into the user's cloud store (CloudBackend, the one store that restore and the notebook
 *   list read), and the ones with a remark become public ideas.
 * - /cloud/note/delete (URL_CLOUD_DEL): {usr, delItems:[{type, bookid, uniquecheks:[..]}]}, from both.
 * - /zybk/api/idea/{paragraph,percent}/num: idea counts per chapter and group (paragraph id / percent),
 *   with the ideas themselves when fetchData=1; .../list: one page of a group's ideas (each a topic of the
 *   book's circle); /idea/praise (circleId, topicId) toggles a like.
 * - /zybk/api/chapter/list: the chapter list XML (vs, pvs, bs, totalRecord, cp{id, cn, cs, wc}) from sid on.
 * - /zybk/api/book/read (bid, chapterId): whether that chapter is out yet; /zybk/api/book/relateting (bookId):
 *   the book's audio edition (RELATED), pv counting its lookups.
 * Answers of the JSON APIs are {code, msg, body}.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

public final class ReaderBackend {

    static final int CODE_BAD_REQUEST = 10001;
    static final int CODE_NO_USER = 10002;
    static final int CODE_NOT_FOUND = 10004;

    /** One public idea (a note with a remark) */
    public static final class Idea {
        String id;
        String usr;
        int bookId;
        int chapterId;
        double group;
        boolean percent;
        String unique;
        public String content;
        String summary;
        long ts;
        public final Set<String> likes = new HashSet<>();
    }

    public static final List<Idea> IDEAS = new ArrayList<>();
    /** book id -> chapter names (1-based ids in order); version bumps when chapters are added */
    static final Map<Integer, List<String>> CHAPTERS = new HashMap<>();
    static final Map<Integer, Integer> CHAPTER_VERSIONS = new HashMap<>();
    static int sNextIdea = 1;

    private ReaderBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put("/cloud/note/backup", ReaderBackend::backup);
        StandInServer.OTHER.put("/cloud/note/delete", ReaderBackend::delete);
        StandInServer.OTHER.put("/zybk/api/idea/", ReaderBackend::idea);
        StandInServer.OTHER.put("/zybk/api/chapter/list", ReaderBackend::chapterList);
        StandInServer.OTHER.put("/zybk/api/book/read", ReaderBackend::bookRead);
        StandInServer.OTHER.put("/zybk/api/book/relateting", ReaderBackend::related);
    }

    /** Publishes chapters of a book (the catalogue side of the server); returns the list's version */
    public static int addChapters(int bookId, String... names) {
        synchronized (StandInServer.class) { // 服务器的线程在同一把锁里读目录
            List<String> list = CHAPTERS.computeIfAbsent(bookId, k -> new ArrayList<>());
            for (String n : names) {
                list.add(n);
            }
            int v = CHAPTER_VERSIONS.getOrDefault(bookId, 0) + 1;
            CHAPTER_VERSIONS.put(bookId, v);
            return v;
        }
    }

    /** A test's way to see a user's stored notes of a book (empty: none) */
    public static Set<String> notesOf(String usr, String bookKey) {
        synchronized (StandInServer.class) {
            Set<String> out = new HashSet<>();
            Map<String, Map<String, JsonObject>> kinds = CloudBackend.store(usr).notes.get(bookKey);
            if (kinds != null) {
                for (Map<String, JsonObject> kind : kinds.values()) {
                    out.addAll(kind.keySet());
                }
            }
            return out;
        }
    }

    // ---------------------------------------------------------------- notes

    static void backup(HttpExchange ex) throws IOException {
        JsonObject req = jsonBody(ex);
        String usr = req == null ? "" : str(req, "usr");
        if (req == null || !req.has("books")) {
            ShelfBackend.answer(ex, CODE_BAD_REQUEST, "数据格式错误", null);
            return;
        }
        if (usr.isEmpty()) {
            ShelfBackend.answer(ex, CODE_NO_USER, "请先登录", null);
            return;
        }
        CloudBackend.backup(CloudBackend.store(usr), req);
        int saved = 0;
        for (JsonElement e : req.getAsJsonArray("books")) {
            JsonObject book = e.getAsJsonObject();
            JsonObject base = book.has("bookbase") ? book.getAsJsonObject("bookbase") : new JsonObject();
            String key = str(base, "bookid");
            if (key.isEmpty()) {
                continue;
            }
            saved += keep(usr, key, book.getAsJsonArray("booknotes"), false);
            saved += keep(usr, key, book.getAsJsonArray("bookScaleNotes"), true);
            if (book.has("delList")) {
                for (JsonElement d : book.getAsJsonArray("delList")) {
                    dropIdea(usr, key, d.getAsString());
                }
            }
        }
        ShelfBackend.answer(ex, 0, "ok", saved);
    }

    /** The public ideas of the sent notes (those with a remark); returns how many notes were sent */
    private static int keep(String usr, String key, JsonArray list, boolean percent) {
        if (list == null) {
            return 0;
        }
        int n = 0;
        for (JsonElement e : list) {
            JsonObject note = e.getAsJsonObject();
            String unique = str(note, "uniquecheck");
            if (unique.isEmpty()) {
                continue;
            }
            n++;
            String remark = str(note, "remark");
            int bookId = toInt(key);
            if (remark.isEmpty() || bookId <= 0) {
                continue;
            }
            Idea idea = find(usr, bookId, unique);
            if (idea == null) {
                idea = new Idea();
                idea.id = String.valueOf(sNextIdea++);
                idea.usr = usr;
                idea.bookId = bookId;
                idea.unique = unique;
                IDEAS.add(idea);
            }
            idea.percent = percent;
            idea.chapterId = note.has("chapterId") ? note.get("chapterId").getAsInt() : 0;
            idea.group = percent ? dbl(note, "percent") : dbl(note, "paragraphId");
            idea.content = remark;
            idea.summary = str(note, "summary");
            idea.ts = System.currentTimeMillis();
        }
        return n;
    }

    static void delete(HttpExchange ex) throws IOException {
        JsonObject req = jsonBody(ex);
        if (req == null || !req.has("delItems")) {
            ShelfBackend.answer(ex, CODE_BAD_REQUEST, "数据格式错误", null);
            return;
        }
        String usr = str(req, "usr");
        if (usr.isEmpty()) {
            ShelfBackend.answer(ex, CODE_NO_USER, "请先登录", null);
            return;
        }
        int removed = 0;
        for (JsonElement e : req.getAsJsonArray("delItems")) {
            JsonObject item = e.getAsJsonObject();
            Set<String> had = notesOf(usr, str(item, "bookid"));
            for (JsonElement u : item.getAsJsonArray("uniquecheks")) {
                boolean idea = dropIdea(usr, str(item, "bookid"), u.getAsString());
                removed += had.contains(u.getAsString()) || idea ? 1 : 0;
            }
        }
        if (req.getAsJsonArray("delItems").size() > 0) {
            CloudBackend.deleteNotes(CloudBackend.store(usr), req);
        }
        ShelfBackend.answer(ex, 0, "ok", removed);
    }

    private static boolean dropIdea(String usr, String key, String unique) {
        Idea idea = find(usr, toInt(key), unique);
        return idea != null && IDEAS.remove(idea);
    }

    private static Idea find(String usr, int bookId, String unique) {
        for (Idea i : IDEAS) {
            if (i.bookId == bookId && i.usr.equals(usr) && i.unique.equals(unique)) {
                return i;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ideas

    static void idea(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/zybk/api/idea/".length());
        Map<String, String> p = ShelfBackend.query(ex);
        if ("POST".equals(ex.getRequestMethod())) {
            String contentType = StandInServer.header(ex, "Content-Type");
            byte[] body = unzip(StandInServer.readAll(ex.getRequestBody()));
            p.putAll(contentType.startsWith("multipart/") ? textParts(ShelfBackend.Multipart.parse(contentType, body))
                    : ShelfBackend.parseParams(new String(body, StandardCharsets.UTF_8)));
        }
        String usr = p.getOrDefault("usr", "");
        switch (path) {
            case "paragraph/num":
            case "percent/num":
                ShelfBackend.answer(ex, 0, "", counts(p, path.startsWith("percent"), usr));
                return;
            case "paragraph/list":
                ShelfBackend.answer(ex, 0, "", paragraphPage(p, usr));
                return;
            case "percent/list":
                ShelfBackend.answer(ex, 0, "", percentPage(p, usr));
                return;
            case "praise":
                praise(ex, p, usr);
                return;
            default:
                ShelfBackend.answer(ex, CODE_NOT_FOUND, "no such path", null);
        }
    }

    private static Map<String, String> textParts(Map<String, byte[]> parts) {
        Map<String, String> out = new HashMap<>();
        parts.forEach((k, v) -> out.put(k, ShelfBackend.text(v)));
        return out;
    }

    /** chapter_counts: chapter -> {group: count}, every asked chapter present; data: the ideas when fetchData=1 */
    private static Map<String, Object> counts(Map<String, String> p, boolean percent, String usr) {
        int bookId = toInt(p.get("bookId"));
        int start = toInt(p.get("startChapterId"));
        int step = Math.max(0, toInt(p.get("step")));
        boolean fetch = "1".equals(p.get("fetchData"));
        Map<String, Object> counts = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        for (int c = start; c <= start + step; c++) {
            Map<String, Integer> groups = new TreeMap<>();
            Map<String, List<Object>> ideas = new TreeMap<>();
            for (Idea i : IDEAS) {
                if (i.bookId == bookId && i.chapterId == c && i.percent == percent) {
                    String g = String.valueOf(i.group);
                    groups.merge(g, 1, Integer::sum);
                    ideas.computeIfAbsent(g, k -> new ArrayList<>()).add(json(i, usr));
                }
            }
            counts.put(String.valueOf(c), groups.isEmpty() ? "" : groups);
            if (fetch && !ideas.isEmpty()) {
                data.put(String.valueOf(c), ideas);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chapter_counts", counts);
        body.put("data", data);
        return body;
    }

    /** One page (page from 1, size each) of the ideas of one paragraph; total = all of that paragraph */
    private static Map<String, Object> paragraphPage(Map<String, String> p, String usr) {
        List<Object> all = new ArrayList<>();
        double group = dbl(p.get("value"));
        for (Idea i : IDEAS) {
            if (!i.percent && i.bookId == toInt(p.get("bookId")) && i.chapterId == toInt(p.get("chapterId"))
                    && Math.abs(i.group - group) < 1e-6) {
                all.add(json(i, usr));
            }
        }
        int size = Math.max(1, toInt(p.get("size")));
        int from = Math.min(all.size(), (Math.max(1, toInt(p.get("page"))) - 1) * size);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("total", all.size());
        body.put("data", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return body;
    }

    /** value = percents joined by ","; per percent: its total and its page-th slice of size */
    private static Map<String, Object> percentPage(Map<String, String> p, String usr) {
        Map<String, Object> total = new LinkedHashMap<>();
        Map<String, Object> data = new LinkedHashMap<>();
        int size = Math.max(1, toInt(p.get("size")));
        int page = Math.max(1, toInt(p.get("page")));
        String value = p.getOrDefault("value", "");
        for (String v : value.isEmpty() ? new String[0] : value.split(",")) {
            double group = dbl(v);
            List<Object> all = new ArrayList<>();
            for (Idea i : IDEAS) {
                if (i.percent && i.bookId == toInt(p.get("bookId")) && i.chapterId == toInt(p.get("chapterId"))
                        && Math.abs(i.group - group) < 1e-6) {
                    all.add(json(i, usr));
                }
            }
            int from = Math.min(all.size(), (page - 1) * size);
            total.put(v, all.size());
            data.put(v, new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("total", total);
        body.put("data", data);
        return body;
    }

    private static void praise(HttpExchange ex, Map<String, String> p, String usr) throws IOException {
        if (usr.isEmpty()) {
            ShelfBackend.answer(ex, CODE_NO_USER, "请先登录", null);
            return;
        }
        for (Idea i : IDEAS) {
            if (i.id.equals(p.get("topicId")) && circleOf(i.bookId).equals(p.get("circleId"))) {
                boolean liked = i.likes.add(usr) || !i.likes.remove(usr);
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("liked", liked);
                body.put("like_num", i.likes.size());
                ShelfBackend.answer(ex, 0, "", body);
                return;
            }
        }
        ShelfBackend.answer(ex, CODE_NOT_FOUND, "想法不存在", null);
    }

    private static Map<String, Object> json(Idea i, String usr) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("id", i.id);
        // 公开的想法是这本书圈子里的话题
        o.put("topic_id", i.id);
        o.put("circle_id", circleOf(i.bookId));
        o.put("content", i.content);
        o.put("summary", i.summary);
        o.put("unique_check", i.unique);
        o.put("user_name", i.usr);
        o.put("nick_name", i.usr);
        o.put("ts", i.ts);
        o.put("liked", i.likes.contains(usr));
        o.put("like_num", i.likes.size());
        o.put("is_author", i.usr.equals(usr));
        return o;
    }

    static String circleOf(int bookId) {
        return "book_" + bookId;
    }

    // ---------------------------------------------------------------- chapters

    static void chapterList(HttpExchange ex) throws IOException {
        Map<String, String> p = ShelfBackend.query(ex);
        int bookId = toInt(p.get("bid"));
        List<String> names = CHAPTERS.get(bookId);
        if (names == null) {
            StandInServer.reply(ex, StandInServer.NOT_FOUND, "text/plain", new byte[0]);
            return;
        }
        int version = CHAPTER_VERSIONS.get(bookId);
        // 客户端版本不同时从头给全表
        int sid = toInt(p.get("vs")) == version ? Math.max(1, toInt(p.get("sid"))) : 1;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><chapters>");
        xml.append("<vs>").append(version).append("</vs><pvs>").append(version - 1).append("</pvs>");
        xml.append("<totalRecord>").append(names.size()).append("</totalRecord>");
        for (int id = sid; id <= names.size(); id++) {
            xml.append("<cp><id>").append(id).append("</id><cn>").append(escape(names.get(id - 1)))
                    .append("</cn><cs>0</cs><wc>").append(names.get(id - 1).length()).append("</wc></cp>");
        }
        xml.append("</chapters>");
        StandInServer.reply(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** book/read (bid, chapterId): status 1 with the chapter's name and list link once that chapter is out */
    static void bookRead(HttpExchange ex) throws IOException {
        Map<String, String> p = ShelfBackend.query(ex);
        List<String> names = CHAPTERS.get(toInt(p.get("bid")));
        if (names == null) {
            ShelfBackend.answer(ex, CODE_NOT_FOUND, "书不存在", null);
            return;
        }
        int id = toInt(p.get("chapterId"));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", id >= 1 && id <= names.size() ? 1 : 0);
        body.put("content", id >= 1 && id <= names.size() ? names.get(id - 1) : "");
        body.put("link", "/zybk/api/chapter/list?bid=" + p.get("bid") + "&sid=" + id);
        ShelfBackend.answer(ex, 0, "", body);
    }

    /** book id -> its audio edition {bookId, bookName}; RELATED_PV counts the lookups of each */
    public static final Map<Integer, String[]> RELATED = new HashMap<>();
    static final Map<Integer, Integer> RELATED_PV = new HashMap<>();

    static synchronized void related(HttpExchange ex) throws IOException {
        int bookId = toInt(ShelfBackend.query(ex).get("bookId"));
        String[] audio = RELATED.get(bookId);
        if (audio == null) {
            ShelfBackend.answer(ex, CODE_NOT_FOUND, "没有关联的听书", null);
            return;
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("bookId", audio[0]);
        body.put("bookName", audio[1]);
        body.put("pv", String.valueOf(RELATED_PV.merge(bookId, 1, Integer::sum)));
        body.put("autoPlay", 0);
        body.put("audioType", 1);
        ShelfBackend.answer(ex, 0, "", body);
    }

    // ---------------------------------------------------------------- helpers

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The body as JSON (gunzipped when gzip'd); null when it is not JSON */
    private static JsonObject jsonBody(HttpExchange ex) throws IOException {
        try {
            String text = new String(unzip(StandInServer.readAll(ex.getRequestBody())), StandardCharsets.UTF_8);
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static byte[] unzip(byte[] data) throws IOException {
        if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) {
            return data;
        }
        return StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static double dbl(JsonObject o, String key) {
        return dbl(str(o, key));
    }

    private static double dbl(String s) {
        try {
            return s == null ? 0 : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
