/*
 * Stand-in for the program's backend servers: one small HTTP server on localhost (127.0.0.1, a free
 * port). Today it serves the host app's API (LoanService, under <base>/zz-api/) with the wrapping of
 * OkHttpInterceptor: the body is a JSON AppRequest {channel, sign, check, data}, data AES-encrypted
 * with AESUtils.getDefaultKey() except for "common/" urls, sign = MD5(token:channel:time) with the
 * time from the "last-session" header, check = MD5(sign text + ":" + plain data). Answers are
 * BaseResponse JSON {status, message, data}.
 * State is kept in memory (users and tokens, devices, the welfare catalogue, releases) and every
 * answer is computed from the request. Endpoints: API, path -> handler, filled in the static block.
 * The reader's and the video module's protocols are served from OTHER, path prefix -> handler of the
 * whole exchange, which each part's backend class (backend.<Part>Backend, register()) fills.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltalia.fairyland.utils.AESUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StandInServer {

    /** The system property through which the code's fixed addresses point here */
    public static final String SERVER_PROPERTY = "ireader.server";
    public static final String API_PREFIX = "/zz-api/";

    static final int OK = 200;
    static final int BAD_REQUEST = 400;
    static final int TOKEN_INVALID = 401;
    static final int NOT_FOUND = 404;

    /** 每日视频次数上限(穿山甲 / 优量汇) */
    static final int DAILY_CSJ_VIDEOS = 20;
    static final int DAILY_YLH_VIDEOS = 10;
    /** 新用户初始赠送金币 */
    static final int NEW_USER_COIN = 100;

    /** A handler of a whole exchange (the reader's and the video module's own protocols) */
    public interface RawHandler {
        void handle(HttpExchange ex) throws IOException;
    }

    /** other protocols: path prefix -> handler, longest prefix first */
    static final Map<String, RawHandler> OTHER = new java.util.TreeMap<>(java.util.Comparator.reverseOrder());

    /** The parts whose backend class registers its endpoints in OTHER (or API) when present */
    private static final String[] PARTS = {"Reader", "Shelf", "Cloud", "Plugin", "Account", "Pay", "Audio",
            "Cartoon", "Settings", "Video", "Ads", "Net", "Download", "Tools", "Host", "Shell"};

    public interface Handler {
        /** Returns the "data" of the answer; throws Failure for an error status */
        Object handle(Call call);
    }

    public static final class Failure extends RuntimeException {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One decoded request: its plain data, its user (null when the token is unknown) */
    public static final class Call {
        public final String path;
        public final JsonObject data;
        public final User user;
        public final String ip;

        Call(String path, JsonObject data, User user, String ip) {
            this.path = path;
            this.data = data;
            this.user = user;
            this.ip = ip;
        }

        public User requireUser() {
            if (user == null) {
                throw new Failure(TOKEN_INVALID, "登录已失效，请重新登录");
            }
            return user;
        }

        public int getInt(String key, int def) {
            JsonElement e = data.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        }

        public String getString(String key) {
            JsonElement e = data.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    public static final class User {
        public final long id;
        public final String deviceId;
        public String token;
        public String nickname;
        public String mobile;
        public String openid;
        public int coin;
        public double surplus;
        public boolean firstSignIn = true;
        public Map<String, Object> terminal;
        /** 最近一次下线(退到后台)的时间 */
        public long offlineAt;
        String day;
        int csjWatched;
        int ylhWatched;

        User(long id, String deviceId) {
            this.id = id;
            this.deviceId = deviceId;
        }

        /** 跨天时清零当日次数 */
        void rollDay() {
            String today = LocalDate.now().toString();
            if (!today.equals(day)) {
                day = today;
                csjWatched = 0;
                ylhWatched = 0;
            }
        }

        public String idcode() {
            return Long.toString(id * 7919L, 36).toUpperCase();
        }
    }

    /** host API: path under /zz-api/ -> handler */
    static final Map<String, Handler> API = new HashMap<>();
    /** paths that need no logged-in user */
    static final List<String> OPEN_PREFIXES = new ArrayList<>();

    static final Map<String, User> USERS_BY_TOKEN = new HashMap<>();
    static final Map<String, User> USERS_BY_DEVICE = new HashMap<>();
    static final List<Map<String, Object>> TERMINALS = new ArrayList<>();
    /** 福利活动目录：type -> 列表 */
    static final Map<Integer, List<Map<String, Object>>> WELFARE = new HashMap<>();
    /** 已发布版本，新的在前；空表示没有可升级的版本 */
    static final List<Map<String, Object>> RELEASES = new ArrayList<>();
    static long sNextUserId = 10001;

    private static final Gson GSON = new Gson();
    private static HttpServer sServer;
    private static String sBase;

    static {
        OPEN_PREFIXES.add("common/");
        OPEN_PREFIXES.add("na/");
        OPEN_PREFIXES.add("api/visitorlogin");

        API.put("common/checkUpgrade.do", StandInServer::checkUpgrade);
        API.put("na/saveTerminalInfo", StandInServer::saveTerminalInfo);
        API.put("api/visitorlogin", StandInServer::visitorLogin);
        API.put("api/getUserHallBaseMsg", StandInServer::hallBaseMsg);
        API.put("api/aconfigList", StandInServer::aconfigList);
        API.put("api/offline", StandInServer::offline);

        seedWelfare(0, "王者荣耀", 18);
        seedWelfare(1, "吃鸡", 7);
        seedWelfare(2, "迷你世界", 4);
        for (String part : PARTS) {
            try {
                Class.forName("backend." + part + "Backend").getMethod("register").invoke(null);
            } catch (ClassNotFoundException absent) {
                // this part serves nothing yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Sends a whole answer (for RawHandlers) */
    public static void reply(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private StandInServer() {
    }

    /**
     * Starts the server once per process on 127.0.0.1 (free port), points {@value #SERVER_PROPERTY}
     * at it and returns its base URL (http://127.0.0.1:PORT); later calls return the same URL.
     */
    public static synchronized String start() throws IOException {
        if (sServer == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", StandInServer::serve);
            server.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            sServer = server;
            sBase = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty(SERVER_PROPERTY, sBase);
        return sBase;
    }

    // ---------------------------------------------------------------- dispatch

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        for (Map.Entry<String, RawHandler> other : OTHER.entrySet()) {
            if (path.startsWith(other.getKey())) {
                synchronized (StandInServer.class) {
                    other.getValue().handle(ex);
                }
                return;
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        try {
            if (!path.startsWith(API_PREFIX)) {
                throw new Failure(NOT_FOUND, "no such path: " + path);
            }
            String api = path.substring(API_PREFIX.length());
            Handler handler = API.get(api);
            if (handler == null) {
                throw new Failure(NOT_FOUND, "no such path: " + path);
            }
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            Object data;
            synchronized (StandInServer.class) {
                Call call = decode(ex, api, body);
                if (call.user == null && !isOpen(api)) {
                    throw new Failure(TOKEN_INVALID, "登录已失效，请重新登录");
                }
                data = handler.handle(call);
            }
            answer.put("status", OK);
            answer.put("message", "success");
            answer.put("data", data);
        } catch (Failure f) {
            answer.put("status", f.status);
            answer.put("message", f.getMessage());
        } catch (RuntimeException e) {
            answer.put("status", BAD_REQUEST);
            answer.put("message", String.valueOf(e));
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static boolean isOpen(String api) {
        for (String prefix : OPEN_PREFIXES) {
            if (api.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Unwraps the AppRequest: decrypts data, checks sign and check, finds the user of the token */
    static Call decode(HttpExchange ex, String api, String body) {
        String token = header(ex, "token");
        String plain = "";
        if (!body.isEmpty()) {
            JsonObject req = new JsonParser().parse(body).getAsJsonObject();
            String channel = req.has("channel") ? req.get("channel").getAsString() : "";
            String data = req.has("data") && !req.get("data").isJsonNull() ? req.get("data").getAsString() : "";
            plain = api.startsWith("common/") || data.isEmpty() ? data : aesDecrypt(data, AESUtils.getDefaultKey());
            String time = new String(Base64.getDecoder().decode(header(ex, "last-session")), StandardCharsets.UTF_8);
            String signText = token + ":" + channel + ":" + time;
            if (!md5(signText).equals(str(req, "sign")) || !md5(signText + ":" + plain).equals(str(req, "check"))) {
                throw new Failure(BAD_REQUEST, "签名校验失败");
            }
        }
        JsonObject data = plain.isEmpty() ? new JsonObject() : new JsonParser().parse(plain).getAsJsonObject();
        User user = token.isEmpty() ? null : USERS_BY_TOKEN.get(token);
        return new Call(api, data, user, ex.getRemoteAddress().getAddress().getHostAddress());
    }

    // ---------------------------------------------------------------- host API

    /** 游客登录：同一设备对应同一用户，每次登录换新 token */
    static Object visitorLogin(Call call) {
        String deviceId = call.getString("deviceId");
        if (deviceId == null || deviceId.isEmpty()) {
            throw new Failure(BAD_REQUEST, "缺少设备号");
        }
        User user = USERS_BY_DEVICE.get(deviceId);
        if (user == null) {
            user = new User(sNextUserId++, deviceId);
            user.nickname = "游客" + user.id;
            user.coin = NEW_USER_COIN;
            USERS_BY_DEVICE.put(deviceId, user);
        } else {
            user.firstSignIn = false;
            USERS_BY_TOKEN.remove(user.token);
        }
        user.token = UUID.randomUUID().toString().replace("-", "");
        USERS_BY_TOKEN.put(user.token, user);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", user.token);
        result.put("consumer", consumer(user));
        return result;
    }

    static Map<String, Object> consumer(User user) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("pk_id", user.id);
        c.put("nickname", user.nickname);
        c.put("mobile", user.mobile);
        c.put("openid", user.openid);
        c.put("coin", user.coin);
        c.put("surplus", user.surplus);
        c.put("idcode", user.idcode());
        c.put("firstSignInApp", user.firstSignIn);
        return c;
    }

    /** 用户规则：两种视频的剩余次数和按剩余次数分配的权重 */
    static Object hallBaseMsg(Call call) {
        User user = call.requireUser();
        user.rollDay();
        int csj = DAILY_CSJ_VIDEOS - user.csjWatched;
        int ylh = DAILY_YLH_VIDEOS - user.ylhWatched;
        int total = csj + ylh;
        Map<String, Object> rules = new LinkedHashMap<>();
        rules.put("CSJ_VEDIO", rule(total == 0 ? 0 : csj * 100 / total, csj));
        rules.put("YLH_VEDIO", rule(total == 0 ? 0 : 100 - csj * 100 / total, ylh));
        Map<String, Object> msg = new LinkedHashMap<>();
        msg.put("firstGiveCoin", user.firstSignIn ? NEW_USER_COIN : 0);
        msg.put("sumCoin", user.coin);
        msg.put("showCoin", user.coin);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ip", call.ip);
        result.put("vedioRules", rules);
        result.put("userMsg", msg);
        return result;
    }

    private static Map<String, Object> rule(int rate, int surplus) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("rate", rate);
        r.put("surplus", surplus);
        return r;
    }

    /** 福利列表：按 type 取目录，page 从 1 起，每页 pageSize 条 */
    static Object aconfigList(Call call) {
        call.requireUser();
        List<Map<String, Object>> all = WELFARE.get(call.getInt("type", 0));
        if (all == null) {
            throw new Failure(BAD_REQUEST, "没有这个分类");
        }
        int page = Math.max(1, call.getInt("page", 1));
        int size = Math.max(1, call.getInt("pageSize", 15));
        int from = Math.min(all.size(), (page - 1) * size);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
        return result;
    }

    private static void seedWelfare(int type, String name, int count) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            int seconds = 30 + 10 * (i % 3);
            int sumCoin = 200 + 100 * (i % 5);
            int price = 68 + 30 * i;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", type * 1000 + i);
            item.put("title", name + "福利" + i);
            item.put("img", "");
            item.put("needCoin", sumCoin / 2);
            item.put("sumCoin", sumCoin);
            item.put("coinText", sumCoin + "停留" + seconds + "秒");
            item.put("sellText", "售价" + price + "元");
            list.add(item);
        }
        WELFARE.put(type, list);
    }

    /** 检查更新：返回比客户端版本新的已发布版本 */
    static Object checkUpgrade(Call call) {
        String current = call.getString("version");
        List<Map<String, Object>> newer = new ArrayList<>();
        boolean force = false;
        for (Map<String, Object> release : RELEASES) {
            if (compareVersions(String.valueOf(release.get("version")), current) > 0) {
                newer.add(release);
                force |= Integer.valueOf(1).equals(release.get("forceflag"));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("forceUpgrade", force);
        result.put("upgrades", newer);
        return result;
    }

    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].replaceAll("\\D", "")) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** 下线报活：记下时间 */
    static Object offline(Call call) {
        call.requireUser().offlineAt = System.currentTimeMillis();
        return null;
    }

    /** 设备信息上报，登录前后都可调用 */
    static Object saveTerminalInfo(Call call) {
        Map<String, Object> terminal = GSON.fromJson(call.data, Map.class);
        terminal.put("ip", call.ip);
        if (call.user != null) {
            call.user.terminal = terminal;
            terminal.put("userId", call.user.id);
        }
        TERMINALS.add(terminal);
        return null;
    }

    // ---------------------------------------------------------------- protocol helpers

    public static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String aesDecrypt(String base64, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Failure(BAD_REQUEST, "数据解密失败");
        }
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
