/*
 * Stand-in for the reader's settings-side servers: free mode (free/get, free/set: the reading mode
 * each user chose, and the ad-free privilege, which nobody has bought here, so vipType stays 0).
 * Daily sign-in: sign/data (the shelf's sign button for the user: signed today or not) and the
 * sign page (app.php?ca=Sign.Index, opened with the punch parameter, signs the user in for today).
 * The recharge page (app.php?ca=Recharge.Index): for the signed-in user one button per amount, each
 * sending the page's recharge command (an alipay order numbered in RECHARGES, which the payment
 * stand-in leaves unpaid).
 * The "mine" page's data (user/mine): for the signed-in account (usr + zysid, as AccountBackend issued
 * them) its nick, the cloud shelf's book and note counts, today's sign-in and the free mode entry;
 * no billing here, so balance, voucher, vip and card stay empty.
 * The message-notification switches kept on the server (user/notice/switch: the author push switch).
 * The shelf head's book digests (shelf/digest: one a day for each book of the reader's cloud shelf) and
 * the week's reading time (shelf/readtime: this week's seconds of the read-time task reports).
 * Answers are the reader's {"code", "msg", "body"} JSON. Also holds the small request helpers the
 * other reader-side stand-ins of this package share (params, answer).
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SettingsBackend {

    public static final String FREE_GET = "/zybk/api/free/get";
    public static final String FREE_SET = "/zybk/api/free/set";
    /** 两次切换模式之间至少相隔的秒数 */
    static final int SWITCH_INTERVAL = 24 * 3600;

    /** user name -> {status: 0 付费模式 / 1 免费模式, switchedAt: 秒} */
    public static final Map<String, long[]> FREE_MODES = new LinkedHashMap<>();

    public static final String SIGN_DATA = "/zybk/api/sign/data";
    public static final String PAGE = "/zybook3/app/app.php";
    /** user name -> days signed on (yyyyMMdd), in order */
    public static final Map<String, java.util.List<String>> SIGNED_DAYS = new LinkedHashMap<>();

    /** 充值页的档位(元) */
    static final int[] RECHARGE_AMOUNTS = {6, 30, 98};
    /** 充值页开出的单: "usr|元", 单号为序号 */
    static final java.util.List<String> RECHARGES = new java.util.ArrayList<>();

    public static final String MINE = "/zybk/api/user/mine";

    public static final String DIGEST = "/zybk/api/shelf/digest";
    public static final String READ_TIME = "/zybk/api/shelf/readtime";

    public static final String NOTICE_SWITCH = "/zybk/api/user/notice/switch";
    /** user name + ":" + type -> "0" / "1"; 没设过的开关是开着的 */
    static final Map<String, String> NOTICE_SWITCHES = new LinkedHashMap<>();

    private static final Gson GSON = new Gson();

    private SettingsBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put(FREE_GET, ex -> answer(ex, 0, "", freeInfo(params(ex).get("usr"))));
        StandInServer.OTHER.put(FREE_SET, SettingsBackend::freeSet);
        StandInServer.OTHER.put(SIGN_DATA, SettingsBackend::signData);
        StandInServer.OTHER.put(PAGE, SettingsBackend::page);
        StandInServer.OTHER.put(MINE, SettingsBackend::mine);
        StandInServer.OTHER.put(NOTICE_SWITCH, SettingsBackend::noticeSwitch);
        StandInServer.OTHER.put(DIGEST, SettingsBackend::digest);
        StandInServer.OTHER.put(READ_TIME, SettingsBackend::readTime);
    }

    private static String today() {
        return new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US).format(new java.util.Date());
    }

    static void signData(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String usr = p.get("usr");
        if (!p.containsKey("sign") || !p.containsKey("timestamp")) {
            answer(ex, 34101, "缺少签名", null);
            return;
        }
        if (usr == null || usr.isEmpty()) {
            answer(ex, 50000, "请先登录", null);
            return;
        }
        java.util.List<String> days;
        synchronized (SIGNED_DAYS) {
            days = new java.util.ArrayList<>(SIGNED_DAYS.getOrDefault(usr, new java.util.ArrayList<>()));
        }
        boolean signed = days.contains(today());
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("signed", signed);
        body.put("signText", signed ? "已签到" : "签到");
        body.put("url", "");
        body.put("tip", signed ? "已累计签到" + days.size() + "天" : "今日未签到");
        body.put("readTimeInterval", 600);
        body.put("noticeItems", new java.util.ArrayList<>());
        answer(ex, 0, "", body);
    }

    static void mine(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        if (!p.containsKey("sign") || !p.containsKey("timestamp")) {
            answer(ex, 34101, "缺少签名", null);
            return;
        }
        AccountBackend.Acc acc = AccountBackend.byToken(p.get("usr"), p.get("zysid"));
        if (acc == null) {
            answer(ex, 50000, "请先登录", null);
            return;
        }
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("nick", acc.nick);
        user.put("avatar", "");
        synchronized (StandInServer.class) {
            CloudBackend.Store store = CloudBackend.store(acc.name);
            user.put("myBook", store.books.size());
            int notes = 0;
            for (Map<String, Map<String, com.google.gson.JsonObject>> kinds : store.notes.values()) {
                for (Map<String, com.google.gson.JsonObject> items : kinds.values()) {
                    notes += items.size();
                }
            }
            user.put("noteNum", notes);
        }
        boolean signed;
        synchronized (SIGNED_DAYS) {
            signed = SIGNED_DAYS.getOrDefault(acc.name, new java.util.ArrayList<>()).contains(today());
        }
        Map<String, Object> sign = new LinkedHashMap<>();
        sign.put("isSigned", signed);
        sign.put("buttonText", signed ? "已签到" : "签到领福利");
        Map<String, Object> free = new LinkedHashMap<>();
        free.put("isShow", true);
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("balance", 0);
        account.put("voucher", 0);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userInfo", user);
        body.put("account", account);
        body.put("sign", sign);
        body.put("freeModel", free);
        answer(ex, 0, "", body);
    }

    /** 书摘: 云书架上每本书一条, 当天有效; 书架空时 body 为空 */
    static void digest(HttpExchange ex) throws IOException {
        String usr = params(ex).getOrDefault("usr", "");
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
        java.util.List<Map<String, Object>> list = new java.util.ArrayList<>();
        synchronized (StandInServer.class) {
            for (Map<String, Object> b : CloudBackend.store(usr).books.values()) {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("dataType", "digest");
                d.put("id", String.valueOf(b.get("bookId")));
                d.put("name", b.get("name"));
                d.put("shelfRecLag", "《" + b.get("name") + "》" + b.get("author"));
                d.put("startTime", day + " 00:00:00");
                d.put("endTime", day + " 23:59:59");
                list.add(d);
            }
        }
        answer(ex, 0, "", list);
    }

    /** 本周(周一起)阅读分钟数: 取阅读任务上报的秒数 (ToolsBackend.READ_SECONDS, 键 yyyy-MM-dd|bid) */
    static void readTime(HttpExchange ex) throws IOException {
        String usr = params(ex).getOrDefault("usr", "");
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setFirstDayOfWeek(java.util.Calendar.MONDAY);
        c.set(java.util.Calendar.DAY_OF_WEEK, java.util.Calendar.MONDAY);
        String monday = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(c.getTime());
        int seconds = 0;
        synchronized (ToolsBackend.READ_SECONDS) {
            for (Map.Entry<String, Integer> e : ToolsBackend.READ_SECONDS.getOrDefault(usr, new LinkedHashMap<>()).entrySet()) {
                if (e.getKey().substring(0, 10).compareTo(monday) >= 0) {
                    seconds += e.getValue();
                }
            }
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("activityId", "week_" + monday);
        body.put("jumpUrl", "");
        body.put("readingTime", seconds / 60);
        body.put("totalTime", 7 * 24 * 60);
        answer(ex, 0, "", body);
    }

    /** 消息通知的服务端开关 (type 4 作者推送): GET 读, POST 写 value; 须登录 */
    static void noticeSwitch(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        AccountBackend.Acc acc = AccountBackend.byToken(p.get("usr"), p.get("zysid"));
        if (acc == null) {
            answer(ex, 50000, "请先登录", null);
            return;
        }
        String key = acc.name + ":" + p.get("type");
        String value = p.get("value");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            if (!"0".equals(value) && !"1".equals(value)) {
                answer(ex, 1, "参数错误", null);
                return;
            }
            NOTICE_SWITCHES.put(key, value);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("value", NOTICE_SWITCHES.getOrDefault(key, "1"));
        answer(ex, 0, "", body);
    }

    /** The H5 pages: the sign page (opened with the punch parameter it signs the user in) and the recharge page */
    static void page(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String usr = p.get("usr");
        if ("Recharge.Index".equals(p.get("ca"))) {
            recharge(ex, usr);
            return;
        }
        if (!"Sign.Index".equals(p.get("ca"))) {
            StandInServer.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        String text;
        if (usr == null || usr.isEmpty()) {
            text = "请先登录";
        } else {
            int n;
            synchronized (SIGNED_DAYS) {
                java.util.List<String> days = SIGNED_DAYS.computeIfAbsent(usr, k -> new java.util.ArrayList<>());
                if ("client_ShfDe_Punch".equals(p.get("pk")) && !days.contains(today())) {
                    days.add(today());
                }
                n = days.size();
            }
            text = "签到: 累计" + n + "天";
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                ("<html><body>" + text + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** 充值页: 每个档位一个按钮, 发出 recharge 命令 (支付宝单, 单号与金额在 Charging.Payinfo 里) */
    static void recharge(HttpExchange ex, String usr) throws IOException {
        String html = "请先登录";
        if (usr != null && !usr.isEmpty()) {
            java.util.List<Object> commands = new java.util.ArrayList<>();
            StringBuilder sb = new StringBuilder("充值");
            for (int i = 0; i < RECHARGE_AMOUNTS.length; i++) {
                RECHARGES.add(usr + "|" + RECHARGE_AMOUNTS[i]);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("ChargingType", "alipay");
                data.put("Charging", java.util.Collections.singletonMap("Payinfo", "partner=\"2088\"&out_trade_no=\"R"
                        + RECHARGES.size() + "\"&total_fee=\"" + RECHARGE_AMOUNTS[i] + ".00\""));
                Map<String, Object> command = new LinkedHashMap<>();
                command.put("Action", "recharge");
                command.put("Data", data);
                commands.add(command);
                sb.append("<button onclick=\"iReaderJS.do_command(JSON.stringify(RECHARGE[").append(i).append("]))\">")
                        .append(RECHARGE_AMOUNTS[i]).append("元</button>");
            }
            html = sb + "<script>var RECHARGE=" + GSON.toJson(commands) + ";</script>";
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8",
                ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void freeSet(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String usr = p.get("usr");
        String status = p.get("status");
        if (usr == null || usr.isEmpty()) {
            answer(ex, 50000, "请先登录", null);
            return;
        }
        if (!"0".equals(status) && !"1".equals(status)) {
            answer(ex, 1, "参数错误", null);
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        long[] mode = FREE_MODES.get(usr);
        if (mode != null && mode[0] != Integer.parseInt(status)) {
            if (now - mode[1] < SWITCH_INTERVAL) {
                answer(ex, 2, "切换过于频繁，请明天再试", null);
                return;
            }
        }
        if (mode == null || mode[0] != Integer.parseInt(status)) {
            FREE_MODES.put(usr, new long[]{Integer.parseInt(status), now});
        }
        answer(ex, 0, "", freeInfo(usr));
    }

    static Map<String, Object> freeInfo(String usr) {
        long[] mode = usr == null ? null : FREE_MODES.get(usr);
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", mode == null ? 0 : mode[0]);
        body.put("remainingTime", mode == null ? 0 : Math.max(0, SWITCH_INTERVAL - (now - mode[1])));
        body.put("isShowDialog", mode == null ? 1 : 0);
        body.put("interval", 3600);
        Map<String, Object> vip = new LinkedHashMap<>();
        // 没有计费: 免广告特权从未购买
        vip.put("vipType", 0);
        vip.put("vipExpire", 0);
        vip.put("expireDate", "");
        body.put("vipInfo", vip);
        return body;
    }

    // ---------------------------------------------------------------- shared helpers

    /** Query parameters and, for a form post, the body's parameters (decoded) */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parse(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parse(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!k.isEmpty()) {
                into.put(k, v);
            }
        }
    }

    /** The reader's answer: {"code":code,"msg":msg,"body":body} */
    static void answer(HttpExchange ex, int code, String msg, Object body) throws IOException {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", code);
        a.put("msg", msg);
        a.put("body", body);
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(a).getBytes(StandardCharsets.UTF_8));
    }
}
