/*
 * Stand-in for the reader's network services: a file host (GET/HEAD with Range resume and
 * If-Modified-Since, POST of raw bytes that replaces a file, POST of a form into a key store), the
 * cloud DNS config (/cloudconf/confs), the HTTP DNS lookup (/d?dn=) and the server-scheduled
 * task service (/msg/init; every answer carries the server clock in Date).
 * The stand-in holds no private key: the DNS config goes out unsigned and the client refuses it.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public final class NetBackend {

    public static final String FILES_PATH = "/net/files/";
    public static final String KV_PATH = "/net/kv";
    public static final String DNS_CONFIG_PATH = "/cloudconf/confs";
    public static final String HTTP_DNS_PATH = "/d";
    public static final String INIT_TASK_PATH = "/msg/init";
    /** 占位域名(代码里写定的服务地址)都由替身接: HTTP DNS 给出替身所在的回环地址 */
    static final String ZONE_SUFFIX = ".example";

    /** A file kept on the host */
    public static final class Blob {
        public final byte[] data;
        public final long lastModified;
        public int hits;

        Blob(byte[] data, long lastModified) {
            this.data = data;
            this.lastModified = lastModified / 1000 * 1000; // http dates carry whole seconds
        }
    }

    /** A task the server schedules; route 1 means data is a url the client fetches */
    static final class ServerTask {
        final int id;
        final String version;
        final int interval;
        final String data;
        final int route;

        ServerTask(int id, String version, int interval, String data, int route) {
            this.id = id;
            this.version = version;
            this.interval = interval;
            this.data = data;
            this.route = route;
        }
    }

    public static final Map<String, Blob> FILES = Collections.synchronizedMap(new LinkedHashMap<>());
    /** 表单提交: 字段名 -> 值 */
    public static final Map<String, String> FORM_STORE = Collections.synchronizedMap(new TreeMap<>());
    /** 收到的请求行 "METHOD path Range/If-Modified-Since", 供查看 */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<>());
    static final Map<Integer, ServerTask> TASKS = Collections.synchronizedMap(new TreeMap<>());
    public static volatile int sDnsConfigRequests;

    private static final Gson GSON = new Gson();

    private NetBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(FILES_PATH, NetBackend::files);
        StandInServer.OTHER.put(KV_PATH, NetBackend::form);
        StandInServer.OTHER.put(DNS_CONFIG_PATH, NetBackend::dnsConfig);
        StandInServer.OTHER.put(HTTP_DNS_PATH, NetBackend::httpDns);
        StandInServer.OTHER.put(INIT_TASK_PATH, NetBackend::initTasks);
        publishTask(2, "3", 0, "{\"switch\":1}", 0);
        publishTask(17, "5", 3600, null, 1);
    }

    /** Puts a file on the host (a new version: new Last-Modified) and returns its url */
    public static String publish(String name, byte[] data) {
        FILES.put(name, new Blob(data, serverTime()));
        return System.getProperty(StandInServer.SERVER_PROPERTY) + FILES_PATH + name;
    }

    /** Publishes a new version of a scheduled task; route 1 publishes its data as a file to fetch */
    public static void publishTask(int id, String version, int interval, String data, int route) {
        String body = data;
        if (route == 1) {
            String name = "task_" + id + "_" + version;
            FILES.put(name, new Blob(("{\"task\":" + id + ",\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8), serverTime()));
            body = FILES_PATH + name; // completed with the base when answered
        }
        TASKS.put(id, new ServerTask(id, version, interval, body, route));
    }

    static long serverTime() {
        return System.currentTimeMillis();
    }

    static String httpDate(long time) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(time));
    }

    static long parseHttpDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    // ---------------------------------------------------------------- file host

    static void files(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String name = ex.getRequestURI().getPath().substring(FILES_PATH.length());
        String range = StandInServer.header(ex, "Range");
        String ims = StandInServer.header(ex, "If-Modified-Since");
        REQUESTS.add(method + " " + name + " " + range + " " + ims);
        if ("POST".equals(method)) {
            byte[] body = StandInServer.readAll(ex.getRequestBody());
            Blob blob = new Blob(body, serverTime());
            FILES.put(name, blob);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("name", name);
            answer.put("size", body.length);
            answer.put("md5", StandInServer.md5(new String(body, StandardCharsets.ISO_8859_1)));
            StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            return;
        }
        serveBlob(ex, FILES.get(name), range, ims);
    }

    /** GET/HEAD of a kept file: 404, 304 when not modified since, 206 for "bytes=N-", else 200 */
    public static void serveBlob(HttpExchange ex, Blob blob, String range, String ims) throws IOException {
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (blob == null) {
            StandInServer.reply(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        blob.hits++;
        ex.getResponseHeaders().set("Last-Modified", httpDate(blob.lastModified));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (!ims.isEmpty()) {
            long since = parseHttpDate(ims);
            if (since >= 0 && blob.lastModified <= since) {
                ex.sendResponseHeaders(304, -1);
                ex.close();
                return;
            }
        }
        int from = 0;
        int code = 200;
        if (range.startsWith("bytes=")) {
            // Only the start of the range is read. For "bytes=10-19" the 19 is dropped, and bytes
            // 10 through the end go out with 206, where an HTTP server would send only bytes 10 to
            // 19.
            String spec = range.substring(6);
            int dash = spec.indexOf('-');
            try {
                // A suffix range such as "bytes=-500" leaves an empty start, which fails to parse
                // and ends in 416, where an HTTP server would send the last 500 bytes.
                from = Integer.parseInt(spec.substring(0, dash).trim());
            } catch (RuntimeException e) {
                from = -1;
            }
            // A start equal to the length is refused only for a non-empty file. On an empty file,
            // "bytes=0-" gets 206 with Content-Range "bytes 0--1/0" and no body, where an HTTP
            // server answers 416 because no range of an empty file can be satisfied.
            if (from < 0 || from > blob.data.length || (from == blob.data.length && from > 0)) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + blob.data.length);
                StandInServer.reply(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (blob.data.length - 1) + "/" + blob.data.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(blob.data, from, blob.data.length);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(part.length));
            ex.sendResponseHeaders(code, -1);
            ex.close();
            return;
        }
        StandInServer.reply(ex, code, "application/octet-stream", part);
    }

    /** POST form: the fields are kept; the answer is the whole store */
    static void form(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            StandInServer.reply(ex, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> fields = parseForm(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        FORM_STORE.putAll(fields);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(FORM_STORE).getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            out.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static String query(HttpExchange ex, String key) throws UnsupportedEncodingException {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? null : parseForm(q).get(key);
    }

    // ---------------------------------------------------------------- DNS

    /**
     * 云端网络配置: 把本替身接管的域名写进 http_dns / base_dns. 替身没有私钥, sign 为空,
     * 客户端用代码里的公钥验签时拒收.
     */
    static void dnsConfig(HttpExchange ex) throws IOException {
        sDnsConfigRequests++;
        List<Map<String, Object>> items = new ArrayList<>();
        List<Map<String, Object>> base = new ArrayList<>();
        for (String host : zoneHosts()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("domain", host);
            item.put("addr", loopback());
            items.add(item);
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("domain", host);
            b.put("addrs", Collections.singletonList(loopback()));
            base.add(b);
        }
        Map<String, Object> httpDns = new LinkedHashMap<>();
        httpDns.put("enabled", true);
        httpDns.put("items", items);
        Map<String, Object> baseDns = new LinkedHashMap<>();
        baseDns.put("enabled", true);
        baseDns.put("items", base);
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("http_dns", httpDns);
        config.put("base_dns", baseDns);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("data", Base64.getEncoder().encodeToString(GSON.toJson(config).getBytes(StandardCharsets.UTF_8)));
        body.put("sign", "");
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("body", body);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    /** 本替身接管的占位域名(代码里写定的服务地址的主机名) */
    static List<String> zoneHosts() {
        List<String> hosts = new ArrayList<>();
        for (String h : new String[]{"php", "notify", "system", "storage", "alerts", "experience", "account", "logging",
                "ads", "chapter", "share"}) {
            hosts.add(h + ZONE_SUFFIX);
        }
        return hosts;
    }

    static String loopback() {
        return java.net.InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** HTTP DNS: 本替身接管的域名答回环地址, 其他名字答空 */
    static void httpDns(HttpExchange ex) throws IOException {
        if (!HTTP_DNS_PATH.equals(ex.getRequestURI().getPath())) {
            StandInServer.reply(ex, 404, "text/plain", "no such path".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = query(ex, "dn");
        String answer = name != null && name.toLowerCase(Locale.US).endsWith(ZONE_SUFFIX) ? loopback() : "";
        StandInServer.reply(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- scheduled tasks

    /**
     * body "tasks=2,6&versions=0,0[&data=..]": answers, for each asked task the server has, the
     * tasks whose version differs from the client's. The server's Date header (set by the http server on
     * every answer) carries its clock.
     */
    static void initTasks(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        REQUESTS.add("POST init tasks=" + form.get("tasks"));
        String[] ids = form.getOrDefault("tasks", "").split(",");
        String[] versions = form.getOrDefault("versions", "").split(",");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        List<Map<String, Object>> data = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            ServerTask task;
            try {
                task = TASKS.get(Integer.parseInt(ids[i].trim()));
            } catch (NumberFormatException e) {
                continue;
            }
            String have = i < versions.length ? versions[i] : "";
            if (task == null || task.version.equals(have)) {
                continue;
            }
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("task", task.id);
            t.put("interval", task.interval);
            t.put("version", task.version);
            t.put("flag", "");
            t.put("data", task.route == 1 ? base + task.data : task.data);
            t.put("route", task.route);
            data.add(t);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("data", data);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }
}
