/*
 * Stand-in for the reader's bookshelf cloud backup server (URL_BOOKSHELF_UPLOAD / URL_BOOKSHELF_DOWNLOAD,
 * used by app.bookshelf.CloudSyncManager). The upload is a multipart form: "file" (the gzip'd shelf as the
 * client packs it, kept as opaque bytes), "fileSign" (MD5 of those bytes), "usr", "timestamp", "sign".
 * One backup per user, the newest wins. The download answers {code, msg, body} where body is the address
 * of the stored file (CloudSyncManager fetches it and unpacks it itself); code 20711 = no backup.
 * Also the shelf's badges: chapter/update (ChapterUpdater: the chapter count now of each asked book
 * sold by chapter) and book/freetime (FreeLimitManager: each asked book's limited-free end, FREE_UNTIL).
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShelfBackend {

    static final int CODE_BACKUP_EMPTY = 20711;
    static final int CODE_BAD_FILE = 20701;
    static final int CODE_NO_USER = 20702;

    static final class Backup {
        byte[] file;
        long time;
        int version;
    }

    /** usr -> newest backup */
    static final Map<String, Backup> BACKUPS = new HashMap<>();

    private static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

    private ShelfBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put("/cloud/shelf/upload", ShelfBackend::upload);
        StandInServer.OTHER.put("/cloud/shelf/download", ShelfBackend::download);
        StandInServer.OTHER.put("/cloud/shelf/file", ShelfBackend::file);
        StandInServer.OTHER.put("/zybk/api/chapter/update", ShelfBackend::chapterUpdate);
        StandInServer.OTHER.put("/zybk/api/book/freetime", ShelfBackend::freeTime);
    }

    /** 限免书: bid -> 限免结束时间 (秒) */
    public static final Map<Integer, Long> FREE_UNTIL = java.util.Collections.synchronizedMap(new HashMap<>());

    /** 章节更新: bookIds 里按章卖的书 (DownloadBackend.CHAPTERS) 回它现在的章数 */
    static void chapterUpdate(HttpExchange ex) throws IOException {
        java.util.List<Map<String, Object>> reader = new java.util.ArrayList<>();
        for (String id : SettingsBackend.params(ex).getOrDefault("bookIds", "").split(",")) {
            Integer count = id.matches("\\d+") ? DownloadBackend.CHAPTERS.get(Integer.parseInt(id)) : null;
            if (count != null) {
                Map<String, Object> b = new LinkedHashMap<>();
                b.put("bookId", Integer.parseInt(id));
                b.put("chapterCnt", count);
                reader.add(b);
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("reader", reader);
        body.put("ting", new java.util.ArrayList<>());
        body.put("readingGroup", new java.util.ArrayList<>());
        SettingsBackend.answer(ex, 0, "", body);
    }

    /** 限免状态: bids 里每本书是否还在限免中及结束时间; 这里没有会员 */
    static void freeTime(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis() / 1000;
        java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
        for (String id : SettingsBackend.params(ex).getOrDefault("bids", "").split(",")) {
            Long end = id.matches("\\d+") ? FREE_UNTIL.get(Integer.parseInt(id)) : null;
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("bid", id);
            b.put("is_free", end != null && end > now ? 1 : 0);
            b.put("discount_end_time", end == null ? 0 : end);
            b.put("is_vip_book", 0);
            list.add(b);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userInfo", java.util.Collections.singletonMap("is_vip_user", 0));
        body.put("list", list);
        SettingsBackend.answer(ex, 0, "", body);
    }

    /** A test's way to look at what a user has backed up (null: nothing) */
    public static synchronized byte[] backupOf(String usr) {
        Backup b = BACKUPS.get(usr);
        return b == null ? null : b.file;
    }

    static void upload(HttpExchange ex) throws IOException {
        Map<String, byte[]> form = Multipart.parse(StandInServer.header(ex, "Content-Type"),
                StandInServer.readAll(ex.getRequestBody()));
        String usr = text(form.get("usr"));
        byte[] file = form.get("file");
        if (usr.isEmpty()) {
            answer(ex, CODE_NO_USER, "请先登录", null);
            return;
        }
        if (file == null || file.length == 0 || !md5(file).equalsIgnoreCase(text(form.get("fileSign")))) {
            answer(ex, CODE_BAD_FILE, "备份文件校验失败", null);
            return;
        }
        Backup old = BACKUPS.get(usr);
        Backup b = new Backup();
        b.file = file;
        b.time = System.currentTimeMillis();
        b.version = old == null ? 1 : old.version + 1;
        BACKUPS.put(usr, b);
        answer(ex, 0, "备份成功", null);
    }

    static void download(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Backup b = BACKUPS.get(q.getOrDefault("usr", ""));
        if (b == null) {
            answer(ex, CODE_BACKUP_EMPTY, "云端没有书架备份", null);
            return;
        }
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(b.time));
        String url = System.getProperty(StandInServer.SERVER_PROPERTY) + "/cloud/shelf/file?usr="
                + java.net.URLEncoder.encode(q.get("usr"), "UTF-8") + "&v=" + b.version;
        answer(ex, 0, "发现" + when + "的书架备份，是否恢复？", url);
    }

    static void file(HttpExchange ex) throws IOException {
        Backup b = BACKUPS.get(query(ex).getOrDefault("usr", ""));
        if (b == null) {
            StandInServer.reply(ex, StandInServer.NOT_FOUND, "text/plain", new byte[0]);
            return;
        }
        StandInServer.reply(ex, 200, "application/octet-stream", b.file);
    }

    // ---------------------------------------------------------------- helpers (also used by ReaderBackend)

    static void answer(HttpExchange ex, int code, String msg, Object body) throws IOException {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", code);
        a.put("msg", msg);
        a.put("body", body);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) {
        return parseParams(ex.getRequestURI().getRawQuery());
    }

    static Map<String, String> parseParams(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                out.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                out.put(k, v);
            }
        }
        return out;
    }

    static String text(byte[] b) {
        return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
    }

    static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** multipart/form-data: part name -> content bytes */
    static final class Multipart {
        static Map<String, byte[]> parse(String contentType, byte[] body) {
            Map<String, byte[]> parts = new HashMap<>();
            int bi = contentType.indexOf("boundary=");
            if (bi < 0) {
                return parts;
            }
            byte[] delim = ("--" + contentType.substring(bi + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, delim, start);
                if (headEnd < 0 || next < 0) {
                    break;
                }
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int ni = head.indexOf("name=\"");
                if (ni >= 0) {
                    String name = head.substring(ni + 6, head.indexOf('"', ni + 6));
                    int end = next - 2; // the CRLF before the delimiter
                    byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
                    System.arraycopy(body, headEnd + 4, content, 0, content.length);
                    parts.put(name, content);
                }
                pos = next;
            }
            return parts;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
