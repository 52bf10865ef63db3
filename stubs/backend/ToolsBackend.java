/*
 * Stand-in for the reader's log and task servers and its picture host: the behaviour log upload
 * (EventUploader2: a packed zip of .sjbd event lines), the realtime event posts (RealTimeUploader,
 * RealtimeEventUploader for the user centre), the read-time task report (TaskMgr), covers, and the
 * daily startup report (StartupReporter.sendDeviceInfo, /sys/init: the device's query, kept per day).
 * Everything received is kept in memory and can be read back by the tests.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class ToolsBackend {

    /** 行为日志: topic -> 收到的事件行 */
    public static final Map<String, List<String>> BEHAVIOR_LINES = Collections.synchronizedMap(new LinkedHashMap<>());
    /** 实时事件: topic -> {event_id, params, public_params} */
    public static final Map<String, List<JsonObject>> REALTIME_EVENTS = Collections.synchronizedMap(new LinkedHashMap<>());
    /** 用户中心实时事件: user_name -> 事件 */
    public static final Map<String, List<JsonObject>> UC_EVENTS = Collections.synchronizedMap(new LinkedHashMap<>());
    /** 阅读时长: user_name -> (date|bid -> 秒) */
    public static final Map<String, Map<String, Integer>> READ_SECONDS = Collections.synchronizedMap(new LinkedHashMap<>());
    /** 启动上报(/sys/init): 每次收到的参数 */
    public static final List<Map<String, String>> INIT_REPORTS = Collections.synchronizedList(new ArrayList<>());
    /** 封面取图次数: path -> count */
    public static final Map<String, Integer> COVER_HITS = Collections.synchronizedMap(new LinkedHashMap<>());

    public static final String BEHAVIOR_PATH = "/log/behavior";
    public static final String REALTIME_PATH = "/log/realtime";
    public static final String TASK_REPORT_PATH = "/open/task/report";
    /** 封面: /pic/cover/<w>x<h>/<name>.png, 按名字着色 */
    public static final String COVER_PATH = "/pic/cover/";
    /** 书封面 (URL_COVER_DOWNLOAD): /zybk/api/book/cover?bid=<书号>, 按书号着色 */
    public static final String BOOK_COVER_PATH = "/zybk/api/book/cover";

    private ToolsBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(BEHAVIOR_PATH, ToolsBackend::behavior);
        StandInServer.OTHER.put(REALTIME_PATH, ToolsBackend::realtime);
        StandInServer.OTHER.put(TASK_REPORT_PATH, ToolsBackend::taskReport);
        StandInServer.OTHER.put(COVER_PATH, ToolsBackend::cover);
        StandInServer.OTHER.put(BOOK_COVER_PATH, ToolsBackend::bookCover);
        StandInServer.OTHER.put("/sys/init", ToolsBackend::sysInit);
    }

    /** 启动上报: 记下设备参数; 没有 package 的答 1; 答复带这台设备(p2)今天第几次上报 */
    static void sysInit(HttpExchange ex) throws IOException {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery(), true);
        if (q.get("package") == null) {
            answer(ex, 1, "缺少 package", null);
            return;
        }
        INIT_REPORTS.add(q);
        JsonObject body = new JsonObject();
        body.addProperty("package", q.get("package"));
        body.addProperty("times", INIT_REPORTS.stream().filter(r -> String.valueOf(q.get("p2")).equals(r.get("p2"))).count());
        answer(ex, 0, "", body);
    }

    /** body: int len, "topic=..&messageMD5=..", int len, zip; the zip's entries are event lines */
    static void behavior(HttpExchange ex) throws IOException {
        byte[] body = StandInServer.readAll(ex.getRequestBody());
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
            byte[] identify = new byte[in.readInt()];
            in.readFully(identify);
            byte[] zip = new byte[in.readInt()];
            in.readFully(zip);
            Map<String, String> id = parseForm(new String(identify, StandardCharsets.UTF_8), true);
            String topic = id.get("topic");
            if (topic == null || topic.isEmpty()) {
                answer(ex, 1, "缺少 topic", null);
                return;
            }
            if (!md5(zip).equalsIgnoreCase(id.get("messageMD5"))) {
                answer(ex, 2, "messageMD5 不符", null);
                return;
            }
            List<String> lines = new ArrayList<>();
            try (ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip))) {
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    for (String line : new String(StandInServer.readAll(zin), StandardCharsets.UTF_8).split("\n")) {
                        if (!line.trim().isEmpty()) {
                            lines.add(line.trim());
                        }
                    }
                }
            }
            BEHAVIOR_LINES.computeIfAbsent(topic, k -> new ArrayList<>()).addAll(lines);
            JsonObject data = new JsonObject();
            data.addProperty("received", lines.size());
            answer(ex, 0, "ok", data);
        } catch (IOException | RuntimeException e) {
            answer(ex, 3, "包格式错误", null);
        }
    }

    /**
     * Two senders share the path: RealTimeUploader (topic, data, public_params, sign = MD5 of the
     * sorted params with topic reversed) and the user centre (user_name, compress_type, data: a JSON
     * array of events; the body gzip-compressed when Content-Encoding says so).
     */
    static void realtime(HttpExchange ex) throws IOException {
        byte[] body = StandInServer.readAll(ex.getRequestBody());
        if ("gzip".equalsIgnoreCase(StandInServer.header(ex, "Content-Encoding")) || isGzip(body)) {
            body = StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        Map<String, String> p = parseForm(new String(body, StandardCharsets.UTF_8), true);
        try {
            if (p.containsKey("user_name") && !p.containsKey("public_params")) {
                if (!p.containsKey("sign") || !p.containsKey("timestamp")) {
                    answer(ex, 34101, "缺少签名", null);
                    return;
                }
                JsonArray events = new JsonParser().parse(p.get("data")).getAsJsonArray();
                List<JsonObject> list = UC_EVENTS.computeIfAbsent(p.get("user_name"), k -> new ArrayList<>());
                for (int i = 0; i < events.size(); i++) {
                    list.add(events.get(i).getAsJsonObject());
                }
                answer(ex, 0, "ok", null);
                return;
            }
            String sign = p.remove("sign");
            if (sign == null || !sign.equalsIgnoreCase(realtimeSign(p))) {
                answer(ex, 1, "签名错误", null);
                return;
            }
            JsonObject event = new JsonParser().parse(p.get("data")).getAsJsonObject();
            String pub = p.get("public_params");
            event.add("public_params", pub == null || pub.isEmpty() ? new JsonObject() : new JsonParser().parse(pub));
            REALTIME_EVENTS.computeIfAbsent(p.get("topic"), k -> new ArrayList<>()).add(event);
            answer(ex, 0, "ok", null);
        } catch (RuntimeException e) {
            answer(ex, 3, "数据格式错误", null);
        }
    }

    /** 与 DeviceParams.signParams(params, "topic") 相同: 排序后 k=v&..., topic 的值倒序, 取 MD5 */
    static String realtimeSign(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (e.getKey().isEmpty() || e.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            String v = "topic".equals(e.getKey()) ? new StringBuilder(e.getValue()).reverse().toString() : e.getValue();
            sb.append(e.getKey()).append('=').append(v);
        }
        return md5(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 阅读时长上报: form data=[{"type":6,"data":{date:{"d1":[{bid,format,time,resType}]}, "history":{...}}}],
     * user_name, sign; 按用户累计每天每本书的秒数, 返回累计结果.
     */
    static void taskReport(HttpExchange ex) throws IOException {
        Map<String, String> p = parseForm(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), true);
        String user = p.get("user_name");
        if (user == null || user.isEmpty()) {
            answer(ex, 1, "缺少用户", null);
            return;
        }
        if (!p.containsKey("sign") || !p.containsKey("timestamp")) {
            answer(ex, 2, "缺少签名", null);
            return;
        }
        try {
            JsonArray types = new JsonParser().parse(p.get("data")).getAsJsonArray();
            Map<String, Integer> seconds = READ_SECONDS.computeIfAbsent(user, k -> new TreeMap<>());
            for (int i = 0; i < types.size(); i++) {
                JsonElement data = types.get(i).getAsJsonObject().get("data");
                if (data == null || !data.isJsonObject()) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> day : data.getAsJsonObject().entrySet()) {
                    String date = day.getKey();
                    JsonElement d1 = day.getValue().isJsonObject() ? day.getValue().getAsJsonObject().get("d1") : null;
                    if ("history".equals(date) || d1 == null || !d1.isJsonArray()) {
                        continue;
                    }
                    for (int j = 0; j < d1.getAsJsonArray().size(); j++) {
                        JsonObject r = d1.getAsJsonArray().get(j).getAsJsonObject();
                        seconds.merge(date + "|" + r.get("bid").getAsString(), r.get("time").getAsInt(), Integer::sum);
                    }
                }
            }
            JsonObject body = new JsonObject();
            for (Map.Entry<String, Integer> e : seconds.entrySet()) {
                body.addProperty(e.getKey(), e.getValue());
            }
            answer(ex, 0, "ok", body);
        } catch (RuntimeException e) {
            answer(ex, 3, "数据格式错误", null);
        }
    }

    /** 按地址生成一张纯色 PNG: 尺寸取自路径, 颜色取自名字 */
    static void cover(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring(COVER_PATH.length());
        String[] parts = rest.split("/", 2);
        String[] size = parts[0].split("x");
        int w;
        int h;
        try {
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
        } catch (RuntimeException e) {
            StandInServer.reply(ex, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (parts.length < 2 || w <= 0 || h <= 0 || w > 2000 || h > 2000) {
            StandInServer.reply(ex, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        COVER_HITS.merge(ex.getRequestURI().getPath(), 1, Integer::sum);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(parts[1].hashCode() & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StandInServer.reply(ex, 200, "image/png", out.toByteArray());
    }

    /** 书封面: 书号为数字时生成一张 150x200 的纯色 PNG, 颜色取自书号; 没有书号答 404 */
    static void bookCover(HttpExchange ex) throws IOException {
        String bid = parseForm(ex.getRequestURI().getRawQuery(), true).get("bid");
        if (bid == null || !bid.matches("\\d+")) {
            StandInServer.reply(ex, 404, "text/plain", "no such cover".getBytes(StandardCharsets.UTF_8));
            return;
        }
        COVER_HITS.merge(BOOK_COVER_PATH + "?bid=" + bid, 1, Integer::sum);
        BufferedImage img = new BufferedImage(150, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(bid.hashCode() & 0xffffff));
        g.fillRect(0, 0, 150, 200);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StandInServer.reply(ex, 200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- helpers

    static void answer(HttpExchange ex, int code, String msg, JsonElement body) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (body != null) {
            o.add("body", body);
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** k=v&k=v; decode: URL-decode keys and values */
    static Map<String, String> parseForm(String s, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode ? urlDecode(k) : k, decode ? urlDecode(v) : v);
        }
        return map;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static boolean isGzip(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b;
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
