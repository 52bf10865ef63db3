/*
 * Stand-in for the reader's account server (URL_UC_BASE / URL_UC_HTTPS_BASE, paths /open/...) and for
 * the SMS gateway behind it: verification codes go to an outbox a test reads like a phone would, and
 * up-link SMS reach the server through smsReceived() (#REG:<id> signs in by SMS, #BIND:<user> binds the
 * sender's phone to that user). The bind result page (open/bind/result, the ResultUrl of the pages'
 * bind phone command) shows the signed-in user's phone and hands the page its login data to save.
 * Accounts, tokens, codes and code sessions are kept in memory; every answer {code, msg, body} is
 * computed from the request.
 * Password and platform logins carry their secrets RSA-encrypted with public keys in the code; this
 * stand-in has no private key, so it cannot read them and refuses those logins.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import com.google.gson.Gson;

public final class AccountBackend {

    static final int CODE_BAD_PHONE = 30001;
    static final int CODE_TOO_OFTEN = 30002;
    static final int CODE_WRONG_PCODE = 30003;
    static final int CODE_NOT_REGISTERED = 30004;
    static final int CODE_PHONE_TAKEN = 30005;
    static final int CODE_BAD_PASSWORD = 30006;
    static final int CODE_NO_ACCOUNT = 30007;
    static final int CODE_SESSION_EXPIRED = 30008;
    static final int CODE_UNREADABLE = 30010;
    /** 上行短信还没到，客户端继续轮询 (SmsLogin.ERROR_RETRY) */
    static final int CODE_SMS_PENDING = 30016;
    static final int CODE_NOT_LOGIN = 50000;
    static final int CODE_NO_PHONE = 50001;
    static final int CODE_TOPIC = 60002;

    static final long CODE_TTL = 10 * 60 * 1000L;
    static final long RESEND_GAP = 60 * 1000L;
    static final Pattern PHONE = Pattern.compile("1\\d{10}");
    static final Pattern SMS_REG = Pattern.compile("#REG:(\\S+)");
    static final Pattern SMS_BIND = Pattern.compile("#BIND:(\\S+)");
    static final String[] BANNED = {"http://", "https://", "加微信"};

    public static final class Acc {
        public final String name;
        public String phone = "";
        public String nick;
        public String regType;
        public String passwordHash;
        public String token;
        public final String zyeid;

        Acc(String name, String regType) {
            this.name = name;
            this.regType = regType;
            this.nick = name;
            this.zyeid = "e" + Integer.toHexString(name.hashCode());
        }
    }

    private static final class Pcode {
        String code;
        long sentAt;
        /** 发码的用途: 0 登录, 1 忘记密码, 2 修改密码, 4 绑定手机 */
        String type;
    }

    static final Map<String, Acc> ACCOUNTS = new HashMap<>();
    static final Map<String, String> NAME_BY_PHONE = new HashMap<>();
    static final Map<String, Pcode> PCODES = new HashMap<>();
    /** pcode_sid -> 已验证的手机号 */
    static final Map<String, String> SESSIONS = new HashMap<>();
    /** 上行短信: 短信里的 uniqueId -> 发送方手机号 */
    static final Map<String, String> SMS_INBOX = new HashMap<>();
    /** 短信网关发出的验证码短信: 手机号 -> 正文, 按时间先后 */
    static final List<String[]> OUTBOX = new ArrayList<>();
    static long sNextId = 800001;
    private static final Random RANDOM = new Random();
    private static final Gson GSON = new Gson();

    private AccountBackend() {
    }

    public static void register() {
        StandInServer.OTHER.put("/open/", AccountBackend::serve);
    }

    // ---------------------------------------------------------------- gateway side

    /** The last text the SMS gateway sent to phone, null when none */
    public static synchronized String lastSmsTo(String phone) {
        for (int i = OUTBOX.size() - 1; i >= 0; i--) {
            if (OUTBOX.get(i)[0].equals(phone)) {
                return OUTBOX.get(i)[1];
            }
        }
        return null;
    }

    /** An up-link SMS reaches the gateway: from the sender's phone, its text as the user sent it */
    public static void smsReceived(String fromPhone, String text) {
        synchronized (StandInServer.class) {
            Matcher m = SMS_REG.matcher(text == null ? "" : text);
            if (PHONE.matcher(fromPhone).matches() && m.find()) {
                SMS_INBOX.put(m.group(1), fromPhone);
            }
            Matcher bind = SMS_BIND.matcher(text == null ? "" : text);
            Acc acc = bind.find() ? ACCOUNTS.get(bind.group(1)) : null;
            // 绑定短信: 发送方手机没人用、账号还没手机时绑上
            if (acc != null && isEmpty(acc.phone) && PHONE.matcher(fromPhone).matches() && !NAME_BY_PHONE.containsKey(fromPhone)) {
                acc.phone = fromPhone;
                NAME_BY_PHONE.put(fromPhone, acc.name);
            }
        }
    }

    /**
     * A platform (WeChat/QQ) sign-in done on the server's side, whose RSA-encrypted grant this
     * stand-in cannot read from the client: a new account without phone or password; returns it.
     */
    public static Acc platformSignIn(String platform) {
        synchronized (StandInServer.class) {
            Acc acc = new Acc("zy" + sNextId++, platform);
            ACCOUNTS.put(acc.name, acc);
            loginBody(acc);
            return acc;
        }
    }

    /** The account a token belongs to, null when none (for the other parts' backends) */
    public static Acc byToken(String name, String token) {
        Acc acc = name == null ? null : ACCOUNTS.get(name);
        return acc != null && token != null && token.equals(acc.token) ? acc : null;
    }

    // ---------------------------------------------------------------- dispatch

    private static void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        Map<String, Object> answer;
        if (path.equals("/open/bind/result")) {
            bindResult(ex, p);
            return;
        }
        try {
            Object body;
            switch (path) {
                case "/open/pcode/send":
                    body = sendPcode(p);
                    break;
                case "/open/password/change":
                    body = changePassword(p);
                    break;
                case "/open/login/phone":
                    body = phoneLogin(p);
                    break;
                case "/open/login/password":
                    throw new Fail(CODE_UNREADABLE, "登录数据无法解密");
                case "/open/login/platform":
                    throw new Fail(CODE_UNREADABLE, "授权信息无法解密");
                case "/open/login/authcode":
                    body = authCodeLogin(p);
                    break;
                case "/open/login/sms":
                    body = smsLogin(p);
                    break;
                case "/open/password/set":
                    body = setPassword(p);
                    break;
                case "/open/zyeid":
                    body = zyeid(p);
                    break;
                case "/open/auth":
                    body = authorize(p);
                    break;
                case "/open/user/info":
                    body = userInfo(p);
                    break;
                default:
                    throw new Fail(404, "no such path: " + path);
            }
            answer = answer(0, "", body);
        } catch (Fail f) {
            answer = answer(f.code, f.getMessage(), null);
        }
        StandInServer.reply(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    static Map<String, Object> answer(int code, String msg, Object body) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("code", code);
        a.put("msg", msg);
        if (body != null) {
            a.put("body", body);
        }
        return a;
    }

    // ---------------------------------------------------------------- endpoints

    static Object sendPcode(Map<String, String> p) {
        String phone = requirePhone(p.get("phone"));
        if ("1".equals(p.get("type")) && !NAME_BY_PHONE.containsKey(phone)) {
            throw new Fail(CODE_NOT_REGISTERED, "该手机号未注册");
        }
        Pcode old = PCODES.get(phone);
        long now = System.currentTimeMillis();
        if (old != null && now - old.sentAt < RESEND_GAP) {
            throw new Fail(CODE_TOO_OFTEN, "验证码发送过于频繁，请稍后再试");
        }
        Pcode code = new Pcode();
        code.code = String.format("%06d", RANDOM.nextInt(1000000));
        code.sentAt = now;
        code.type = p.get("type");
        PCODES.put(phone, code);
        OUTBOX.add(new String[]{phone, "您的验证码是" + code.code + "，10分钟内有效"});
        return new LinkedHashMap<>();
    }

    /** 凭原密码改密码: 须带上自己的 token, 原密码须对, 新密码同设置密码的规则 */
    static Object changePassword(Map<String, String> p) {
        Acc acc = byToken(p.get("usr"), p.get("zysid"));
        if (acc == null) {
            throw new Fail(CODE_NOT_LOGIN, "请先登录");
        }
        if (acc.passwordHash == null || !acc.passwordHash.equals(StandInServer.md5(acc.phone + ":" + p.get("old_password")))) {
            throw new Fail(CODE_BAD_PASSWORD, "原密码错误");
        }
        String pwd = p.get("password");
        if (pwd == null || pwd.length() < 6 || pwd.length() > 16) {
            throw new Fail(CODE_BAD_PASSWORD, "密码须为6-16位");
        }
        acc.passwordHash = StandInServer.md5(acc.phone + ":" + pwd);
        return new LinkedHashMap<>();
    }

    /**
     * 手机号 + 验证码: 登录(没有账号时注册), 找回密码(is_bindme=0, 须已注册), 或把手机绑到 user_name 的账号上
     * (是否合并看 is_mergeme)。
     */
    static Object phoneLogin(Map<String, String> p) {
        Pcode sent = PCODES.get(p.get("phone"));
        // 找回或修改密码时发的码: 验证通过后要设新密码
        boolean reset = sent != null && ("1".equals(sent.type) || "2".equals(sent.type));
        String phone = consumePcode(p.get("phone"), p.get("pcode"));
        boolean forget = "0".equals(p.get("is_bindme"));
        String owner = NAME_BY_PHONE.get(phone);
        Acc current = isEmpty(p.get("user_name")) ? null : ACCOUNTS.get(p.get("user_name"));
        boolean newly = false;
        boolean merged = false;
        Acc acc;
        if (forget) {
            if (owner == null) {
                throw new Fail(CODE_NOT_REGISTERED, "该手机号未注册");
            }
            acc = ACCOUNTS.get(owner);
        } else if (current != null && isEmpty(current.phone)) {
            // 绑定手机: 手机号没人用就绑上; 已属于别的账号时只有同意合并才并过去
            if (owner == null) {
                current.phone = phone;
                NAME_BY_PHONE.put(phone, current.name);
                acc = current;
                newly = current.passwordHash == null;
            } else if ("1".equals(p.get("is_mergeme"))) {
                acc = ACCOUNTS.get(owner);
                merged = true;
            } else {
                throw new Fail(CODE_PHONE_TAKEN, "该手机号已绑定其他账号");
            }
        } else if (owner != null) {
            acc = ACCOUNTS.get(owner);
        } else {
            acc = new Acc("zy" + sNextId++, "phone");
            acc.phone = phone;
            acc.nick = "书友" + phone.substring(7);
            ACCOUNTS.put(acc.name, acc);
            NAME_BY_PHONE.put(phone, acc.name);
            newly = true;
        }
        Map<String, Object> body = loginBody(acc);
        body.put("pcode_sid", newSession(phone));
        body.put("is_newly_bind", newly || reset);
        body.put("merged_flag", merged);
        return body;
    }

    /** 授权码: 已登录账号的 token 作授权码, 换一个新 token */
    static Object authCodeLogin(Map<String, String> p) {
        Acc acc = byToken(p.get("user_name"), p.get("auth_code"));
        if (acc == null) {
            throw new Fail(CODE_NO_ACCOUNT, "授权码无效");
        }
        return loginBody(acc);
    }

    static Object smsLogin(Map<String, String> p) {
        String id = p.get("unique_id");
        String phone = id == null ? null : SMS_INBOX.remove(id);
        if (phone == null) {
            throw new Fail(CODE_SMS_PENDING, "短信尚未到达");
        }
        String owner = NAME_BY_PHONE.get(phone);
        Acc acc = owner == null ? null : ACCOUNTS.get(owner);
        if (acc == null) {
            acc = new Acc("zy" + sNextId++, "sms");
            acc.phone = phone;
            acc.nick = "书友" + phone.substring(7);
            ACCOUNTS.put(acc.name, acc);
            NAME_BY_PHONE.put(phone, acc.name);
        }
        return loginBody(acc);
    }

    static Object setPassword(Map<String, String> p) {
        String phone = SESSIONS.get(p.get("pcode_sid"));
        if (phone == null || NAME_BY_PHONE.get(phone) == null) {
            throw new Fail(CODE_SESSION_EXPIRED, "验证已过期，请重新获取验证码");
        }
        String pwd = p.get("password");
        if (pwd == null || pwd.length() < 6 || pwd.length() > 16) {
            throw new Fail(CODE_BAD_PASSWORD, "密码须为6-16位");
        }
        SESSIONS.remove(p.get("pcode_sid"));
        ACCOUNTS.get(NAME_BY_PHONE.get(phone)).passwordHash = StandInServer.md5(phone + ":" + pwd);
        return new LinkedHashMap<>();
    }

    static Object zyeid(Map<String, String> p) {
        Acc acc = ACCOUNTS.get(p.get("user_name"));
        if (acc == null) {
            throw new Fail(CODE_NO_ACCOUNT, "账号不存在");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("zyeid", acc.zyeid);
        return body;
    }

    /** 自己的资料(账号与安全页的手机号): 须带上自己的 token */
    static Object userInfo(Map<String, String> p) {
        Acc acc = byToken(p.get("usr"), p.get("zysid"));
        if (acc == null) {
            throw new Fail(CODE_NOT_LOGIN, "请先登录");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("phone", acc.phone);
        body.put("nick", acc.nick);
        body.put("avatar", "");
        body.put("sex", 0);
        return body;
    }

    /** 发布内容的权限: 须登录, 须绑定手机, 内容不得带外链等 */
    static Object authorize(Map<String, String> p) {
        Acc acc = byToken(p.get("usr"), p.get("zysid"));
        if (acc == null) {
            throw new Fail(CODE_NOT_LOGIN, "请先登录");
        }
        if (isEmpty(acc.phone)) {
            throw new Fail(CODE_NO_PHONE, "请先绑定手机号");
        }
        String content = p.get("content") == null ? "" : p.get("content");
        for (String word : BANNED) {
            if (content.contains(word)) {
                throw new Fail(CODE_TOPIC, "内容包含不允许发布的信息");
            }
        }
        return new LinkedHashMap<>();
    }

    /** 绑定结果页: 已登录用户的手机号; 已绑上时页面发出 saveLoginData 命令(LOGIN)存下新的登录数据 */
    static void bindResult(HttpExchange ex, Map<String, String> p) throws IOException {
        Acc acc = byToken(p.get("usr"), p.get("zysid"));
        String html = acc == null ? "请先登录" : isEmpty(acc.phone) ? "尚未绑定手机号" : "已绑定手机号" + acc.phone;
        if (acc != null && !isEmpty(acc.phone)) {
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("Action", "saveLoginData");
            command.put("Data", loginBody(acc));
            html += "<script>var LOGIN=" + GSON.toJson(command) + ";iReaderJS.do_command(JSON.stringify(LOGIN));</script>";
        }
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- rules

    private static String requirePhone(String phone) {
        if (phone == null || !PHONE.matcher(phone).matches()) {
            throw new Fail(CODE_BAD_PHONE, "请输入正确的手机号");
        }
        return phone;
    }

    /** 验证码对且未过期则用掉它, 返回手机号 */
    private static String consumePcode(String phone, String pcode) {
        requirePhone(phone);
        Pcode code = PCODES.get(phone);
        if (code == null || !code.code.equals(pcode) || System.currentTimeMillis() - code.sentAt > CODE_TTL) {
            throw new Fail(CODE_WRONG_PCODE, "验证码错误或已过期");
        }
        PCODES.remove(phone);
        return phone;
    }

    private static String newSession(String phone) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        SESSIONS.put(sid, phone);
        return sid;
    }

    private static Map<String, Object> loginBody(Acc acc) {
        acc.token = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", acc.name);
        body.put("reg_type", acc.regType);
        body.put("nick", acc.nick);
        body.put("avatar", "");
        body.put("token", acc.token);
        body.put("zyeid", acc.zyeid);
        body.put("phone", acc.phone);
        return body;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    // ---------------------------------------------------------------- request helpers (shared by the parts)

    /** Query parameters plus url-encoded form fields of the body */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseQuery(ex.getRequestURI().getRawQuery(), p);
        String type = StandInServer.header(ex, "Content-Type");
        if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && type.contains("form")) {
            parseQuery(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** The request body, un-gzipped when it is gzip data */
    static byte[] body(HttpExchange ex) throws IOException {
        byte[] raw = StandInServer.readAll(ex.getRequestBody());
        if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
            return StandInServer.readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        return raw;
    }
}
