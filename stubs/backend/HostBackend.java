/*
 * Stand-in for the host app's backend beyond what StandInServer serves: the welfare claim, the "my"
 * page (tasks, 7-day sign-in, hot activities, offline reward), phone/SMS and WeChat login and
 * binding, the video-channel reward rule, the mini-game progress and reports, and the H5 pages the
 * app opens (agreement, privacy, share, welfare stay page, lucky-wheel page with its draw).
 * State is kept per user in memory; every answer is computed from the request and that state.
 * SMS codes are "sent" into an outbox (smsTo) instead of a phone.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.StandInServer.Call;
import backend.StandInServer.Failure;
import backend.StandInServer.User;

import static backend.StandInServer.API;
import static backend.StandInServer.BAD_REQUEST;
import static backend.StandInServer.OPEN_PREFIXES;
import static backend.StandInServer.OTHER;
import static backend.StandInServer.USERS_BY_TOKEN;

public final class HostBackend {

    /** 每日福利领取次数上限 */
    static final int DAILY_WELFARE_CLAIMS = 5;
    /** 七日签到每天的金币 */
    static final int[] SIGN_COINS = {50, 60, 70, 80, 90, 100, 200};
    /** 小游戏每日任务：时长(秒)与奖励 */
    static final int GAME_TASK_SECONDS = 1800;
    static final int GAME_TASK_COIN = 300;
    /** 游戏时长奖励：每 10 秒 1 金币，每日上限 */
    static final int GAME_DAILY_COIN_CAP = 500;
    /** 大转盘每日次数 */
    static final int DAILY_TURNS = 10;
    static final int[] TURN_COINS = {10, 20, 30, 50, 88, 100};
    /** 离线奖励最多按 120 分钟计 */
    static final int OFFLINE_CAP_MINUTES = 120;
    static final int SHARE_COIN = 100;
    static final long CODE_VALID_MS = 5 * 60 * 1000L;

    /** 每个用户的当日状态 */
    static final class Day {
        final String date = LocalDate.now().toString();
        int welfareClaims;
        /** 福利 id -> 网页停留已完成 */
        final Map<Integer, Boolean> stayed = new HashMap<>();
        int gameSeconds;
        int gameCoin;
        boolean gameTaskClaimed;
        int shareStatus;
        int turns;
        final List<Map<String, Object>> gameEvents = new ArrayList<>();
    }

    static final class Sms {
        final String code;
        final long sentAt = System.currentTimeMillis();

        Sms(String code) {
            this.code = code;
        }
    }

    static final Map<Long, Day> DAYS = new HashMap<>();
    /** 签到日期(yyyy-MM-dd)，按用户 */
    static final Map<Long, List<String>> SIGNS = new HashMap<>();
    static final Map<Long, String> HEADS = new HashMap<>();
    static final Map<String, Sms> OUTBOX = new HashMap<>();
    /** 大转盘抽中但还未领取的结果：key -> coin */
    static final Map<String, Integer> TURN_RESULTS = new HashMap<>();
    static final List<Map<String, Object>> HOT = new ArrayList<>();
    private static final Random RANDOM = new Random();
    private static final Gson GSON = new Gson();

    private HostBackend() {
    }

    public static void register() {
        OPEN_PREFIXES.add("api/sendMobileCode");
        OPEN_PREFIXES.add("api/mobilelogin");
        OPEN_PREFIXES.add("api/wechatlogin");

        API.put("api/clickZZyxListButton", HostBackend::clickWelfare);
        API.put("api/getAutoUserHallBaseMsg", HostBackend::myInfo);
        API.put("api/setStatusInOneDayByCarrierType", HostBackend::setStatusInOneDay);
        API.put("api/getSignInHomePageMsg", HostBackend::signCard);
        API.put("api/signInHomePage", HostBackend::signIn);
        API.put("api/myHotActivity", HostBackend::hotActivity);
        StandInServer.Handler hall = API.get("api/getUserHallBaseMsg");
        API.put("api/getUserHallBaseMsg", call -> withOffline(call, hall));
        API.put("api/sendMobileCode", HostBackend::sendMobileCode);
        API.put("api/mobilelogin", HostBackend::mobileLogin);
        API.put("api/bindingMobile", HostBackend::bindMobile);
        API.put("api/wechatlogin", HostBackend::wechatLogin);
        API.put("api/bindingWechat", HostBackend::bindWechat);
        API.put("api/getUserCoinMsg", HostBackend::coinMsg);
        API.put("api/getSmallHomeVedioBaseMsg", HostBackend::smallVideoRule);
        API.put("api/game/baseMsg", HostBackend::gameBaseMsg);
        API.put("stasticis/game/add", HostBackend::gameEvent);
        API.put("api/gametime/add", HostBackend::gameTime);

        OTHER.put(StandInServer.API_PREFIX + "h5/", HostBackend::h5Page);
        OTHER.put(StandInServer.API_PREFIX + "welfare/", HostBackend::welfarePage);
        OTHER.put(StandInServer.API_PREFIX + "turn/", HostBackend::turnPage);

        hot("吃饭补贴", "eat", "");
        hot("浇水领金币", "water", "");
        hot("走路赚钱", "walk", "");
        hot("刮刮卡", "card", "");
        hot("早起打卡", "morningclock", "");
        hot("猎豹小游戏", "liebao", "");
        hot("邀请好友", "share", "h5/share.html");
    }

    /** 测试(手机)收短信：最近发给这个号码的验证码 */
    public static String smsTo(String mobile) {
        synchronized (StandInServer.class) {
            Sms sms = OUTBOX.get(mobile);
            return sms == null ? null : sms.code;
        }
    }

    static Day day(User user) {
        Day day = DAYS.get(user.id);
        if (day == null || !day.date.equals(LocalDate.now().toString())) {
            day = new Day();
            DAYS.put(user.id, day);
        }
        return day;
    }

    static String base() {
        return System.getProperty(StandInServer.SERVER_PROPERTY) + StandInServer.API_PREFIX;
    }

    // ---------------------------------------------------------------- 首页福利

    static Map<String, Object> welfareItem(int id) {
        List<Map<String, Object>> list = StandInServer.WELFARE.get(id / 1000);
        if (list != null) {
            for (Map<String, Object> item : list) {
                if (Integer.valueOf(id).equals(item.get("id"))) {
                    return item;
                }
            }
        }
        throw new Failure(BAD_REQUEST, "没有这个福利");
    }

    /** 领取：0 今日已达上限，1 先去网页停留(url)，停留完成后再点 2 发奖 */
    static Object clickWelfare(Call call) {
        User user = call.requireUser();
        int id = call.getInt("id", -1);
        Map<String, Object> item = welfareItem(id);
        Day day = day(user);
        Map<String, Object> result = new LinkedHashMap<>();
        if (day.welfareClaims >= DAILY_WELFARE_CLAIMS) {
            result.put("status", 0);
        } else if (!Boolean.TRUE.equals(day.stayed.get(id))) {
            result.put("status", 1);
            result.put("url", base() + "welfare/stay.html?id=" + id + "&token=" + user.token
                    + "&seconds=" + staySeconds(item));
        } else {
            int coin = (Integer) item.get("sumCoin");
            day.stayed.remove(id);
            day.welfareClaims++;
            user.coin += coin;
            result.put("status", 2);
            result.put("coin", coin);
        }
        return result;
    }

    static int staySeconds(Map<String, Object> item) {
        Matcher m = Pattern.compile("停留(\\d+)秒").matcher(String.valueOf(item.get("coinText")));
        return m.find() ? Integer.parseInt(m.group(1)) : 30;
    }

    /** 福利停留页：stay.html 展示页面，页面计时结束后请求 done 记下停留完成 */
    static void welfarePage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        User user = USERS_BY_TOKEN.get(q.getOrDefault("token", ""));
        if (user == null) {
            StandInServer.reply(ex, 401, "text/plain; charset=utf-8", "登录已失效".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int id = Integer.parseInt(q.getOrDefault("id", "-1"));
        Map<String, Object> item;
        try {
            item = welfareItem(id);
        } catch (Failure f) {
            StandInServer.reply(ex, 404, "text/plain; charset=utf-8", f.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/done")) {
            day(user).stayed.put(id, true);
            StandInServer.reply(ex, 200, "application/json; charset=utf-8", "{\"status\":200}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int seconds = staySeconds(item);
        String html = "<html><head><meta charset=\"utf-8\"><title>" + item.get("title") + "</title></head><body>"
                + "<h3>" + item.get("title") + "</h3><p>" + item.get("sellText") + "</p>"
                + "<p id=\"t\">停留" + seconds + "秒后返回领取" + item.get("sumCoin") + "金币</p>"
                + "<script>var s=" + seconds + ";var i=setInterval(function(){s--;"
                + "document.getElementById('t').innerText=s>0?('还需停留'+s+'秒'):'已完成，返回领取';"
                + "if(s<=0){clearInterval(i);var x=new XMLHttpRequest();x.open('GET','done?id=" + id
                + "&token=" + user.token + "');x.send();}},1000);</script></body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- 个人中心

    static Object myInfo(Call call) {
        User user = call.requireUser();
        user.rollDay();
        Day day = day(user);
        Map<String, Object> userMsg = new LinkedHashMap<>();
        userMsg.put("idcode", user.idcode());
        userMsg.put("coin", user.coin);
        List<Object> tasks = new ArrayList<>();
        int watched = user.csjWatched + user.ylhWatched;
        int maxVideos = StandInServer.DAILY_CSJ_VIDEOS + StandInServer.DAILY_YLH_VIDEOS;
        tasks.add(task("APP_VEDIO", "看福利视频赚金币", "每看一个视频得金币", "去观看",
                watched >= maxVideos ? 2 : 0, 50, 100, watched, maxVideos));
        tasks.add(task("APP_SHAREFRIEND", "分享给好友", "分享到微信，每日一次", day.shareStatus == 1 ? "领取" : "去分享",
                day.shareStatus, SHARE_COIN, SHARE_COIN * 2, day.shareStatus == 0 ? 0 : 1, 1));
        int gameStatus = day.gameTaskClaimed ? 2 : day.gameSeconds >= GAME_TASK_SECONDS ? 1 : 0;
        tasks.add(task("TO_LIEBAO", "畅玩小游戏", "今日玩满" + GAME_TASK_SECONDS / 60 + "分钟", gameStatus == 1 ? "领取" : "去玩",
                gameStatus, GAME_TASK_COIN, 0, Math.min(day.gameSeconds, GAME_TASK_SECONDS), GAME_TASK_SECONDS));
        tasks.add(task("TO_YWHZ", "任务墙", "完成更多任务赚金币", "去完成", 0, 0, 0, 0, 0));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("userMsg", userMsg);
        result.put("autoList", tasks);
        return result;
    }

    private static Map<String, Object> task(String taskId, String title, String text, String button, int status,
                                            int coin, int doubleCoin, int complete, int max) {
        Map<String, Object> base = new LinkedHashMap<>();
        base.put("taskId", taskId);
        base.put("title", title);
        base.put("text", text);
        base.put("buttonText", button);
        Map<String, Object> other = new LinkedHashMap<>();
        other.put("status", status);
        other.put("coin", coin);
        other.put("doubleCoin", doubleCoin);
        other.put("complete", complete);
        other.put("max", max);
        Map<String, Object> t = new LinkedHashMap<>();
        t.put("baseConfig", base);
        t.put("otherConfig", other);
        return t;
    }

    /** 记下今日完成了某个载体的动作(分享) */
    static Object setStatusInOneDay(Call call) {
        Day day = day(call.requireUser());
        if (!"CHALLENGE_SHAREFRIEND".equals(call.getString("carrierType"))) {
            throw new Failure(BAD_REQUEST, "不支持的类型");
        }
        if (day.shareStatus == 0) {
            day.shareStatus = 1;
        }
        return null;
    }

    /** 七日签到：连续签到到第几天；断签从第 1 天重来，满 7 天后重新开始 */
    static Object signCard(Call call) {
        User user = call.requireUser();
        boolean signedToday = signedToday(user);
        int streak = streak(user);
        int nowDate = (signedToday ? streak - 1 : streak) % 7 + 1;
        List<Object> list = new ArrayList<>();
        for (int d = 1; d <= 7; d++) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("d", d);
            item.put("coin", SIGN_COINS[d - 1]);
            item.put("status", d < nowDate || (d == nowDate && signedToday) ? 1 : 0);
            list.add(item);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("nowDate", nowDate);
        result.put("list", list);
        return result;
    }

    /** 连续签到天数(含今天，若今天已签) */
    private static int streak(User user) {
        List<String> signs = SIGNS.getOrDefault(user.id, new ArrayList<>());
        LocalDate d = LocalDate.now();
        if (!signs.contains(d.toString())) {
            d = d.minusDays(1);
        }
        int n = 0;
        while (signs.contains(d.toString())) {
            n++;
            d = d.minusDays(1);
        }
        return n;
    }

    private static boolean signedToday(User user) {
        return SIGNS.getOrDefault(user.id, new ArrayList<>()).contains(LocalDate.now().toString());
    }

    static Object signIn(Call call) {
        User user = call.requireUser();
        if (signedToday(user)) {
            throw new Failure(BAD_REQUEST, "今日已签到");
        }
        int nowDate = streak(user) % 7 + 1;
        SIGNS.computeIfAbsent(user.id, k -> new ArrayList<>()).add(LocalDate.now().toString());
        user.coin += SIGN_COINS[nowDate - 1];
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("coin", SIGN_COINS[nowDate - 1]);
        return result;
    }

    private static void hot(String title, String toUrl, String page) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("title", title);
        item.put("imgUrl", "");
        item.put("toUrl", toUrl);
        item.put("page", page);
        HOT.add(item);
    }

    /** 热门活动：网页活动的地址按当前服务器地址给出；游客看不到要登录的小游戏 */
    static Object hotActivity(Call call) {
        User user = call.requireUser();
        boolean guest = user.mobile == null && user.openid == null;
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> item : HOT) {
            if (guest && "liebao".equals(item.get("toUrl"))) {
                continue;
            }
            Map<String, Object> out = new LinkedHashMap<>(item);
            String page = (String) out.remove("page");
            out.put("url", page.isEmpty() ? "" : base() + page);
            list.add(out);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("list", list);
        return result;
    }

    /** 用户规则加上离线奖励：上次下线到现在的分钟数(最多 120)，领过一次后清零 */
    @SuppressWarnings("unchecked")
    static Object withOffline(Call call, StandInServer.Handler hall) {
        Map<String, Object> result = (Map<String, Object>) hall.handle(call);
        User user = call.requireUser();
        int minutes = 0;
        if (user.offlineAt > 0) {
            minutes = (int) Math.min(OFFLINE_CAP_MINUTES, (System.currentTimeMillis() - user.offlineAt) / 60000);
            user.offlineAt = 0;
        }
        Map<String, Object> offline = new LinkedHashMap<>();
        offline.put("offlineIncome", minutes);
        result.put("offline", offline);
        return result;
    }

    // ---------------------------------------------------------------- 登录与绑定

    static String requireMobile(Call call) {
        String mobile = call.getString("mobile");
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            throw new Failure(BAD_REQUEST, "手机号格式不正确");
        }
        return mobile;
    }

    static Object sendMobileCode(Call call) {
        String mobile = requireMobile(call);
        Sms last = OUTBOX.get(mobile);
        if (last != null && System.currentTimeMillis() - last.sentAt < 60_000L) {
            throw new Failure(BAD_REQUEST, "发送太频繁，请稍后再试");
        }
        OUTBOX.put(mobile, new Sms(String.format("%04d", RANDOM.nextInt(10000))));
        return null;
    }

    /** 校验并用掉验证码 */
    static void checkCode(String mobile, String code) {
        Sms sms = OUTBOX.get(mobile);
        if (sms == null || System.currentTimeMillis() - sms.sentAt > CODE_VALID_MS || !sms.code.equals(code)) {
            throw new Failure(BAD_REQUEST, "验证码错误");
        }
        OUTBOX.remove(mobile);
    }

    static User findUser(String field, String value) {
        for (User u : StandInServer.USERS_BY_DEVICE.values()) {
            if (value.equals("mobile".equals(field) ? u.mobile : u.openid)) {
                return u;
            }
        }
        return null;
    }

    /** 新账号(手机/微信)：没有设备的用户也登记在 USERS_BY_DEVICE 下，键为账号 */
    static User newUser(String key) {
        User user = new User(StandInServer.sNextUserId++, key);
        user.nickname = "用户" + user.id;
        user.coin = StandInServer.NEW_USER_COIN;
        StandInServer.USERS_BY_DEVICE.put(key, user);
        return user;
    }

    static Map<String, Object> session(User user) {
        USERS_BY_TOKEN.remove(user.token);
        user.token = java.util.UUID.randomUUID().toString().replace("-", "");
        USERS_BY_TOKEN.put(user.token, user);
        return userBean(user);
    }

    static Map<String, Object> userBean(User user) {
        Map<String, Object> consumer = StandInServer.consumer(user);
        consumer.put("head", HEADS.get(user.id));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("token", user.token);
        result.put("consumer", consumer);
        return result;
    }

    /** 手机号登录：号码已有账号就登进去；否则游客账号(未绑手机)直接绑上，没有游客账号则新建 */
    static Object mobileLogin(Call call) {
        String mobile = requireMobile(call);
        checkCode(mobile, call.getString("code"));
        User user = findUser("mobile", mobile);
        if (user == null) {
            user = call.user != null && call.user.mobile == null ? call.user : newUser("mobile:" + mobile);
            user.mobile = mobile;
        }
        return session(user);
    }

    static Object bindMobile(Call call) {
        User user = call.requireUser();
        String mobile = requireMobile(call);
        checkCode(mobile, call.getString("code"));
        User owner = findUser("mobile", mobile);
        if (owner != null && owner != user) {
            throw new Failure(BAD_REQUEST, "该手机号已绑定其他账号");
        }
        user.mobile = mobile;
        return userBean(user);
    }

    static String requireOpenid(Call call) {
        String openid = call.getString("openid");
        if (openid == null || openid.isEmpty() || "null".equals(openid)) {
            throw new Failure(BAD_REQUEST, "微信授权失败");
        }
        return openid;
    }

    static void applyWechat(User user, Call call, String openid) {
        user.openid = openid;
        String nickname = call.getString("nickname");
        if (nickname != null && !nickname.isEmpty() && !"null".equals(nickname)) {
            user.nickname = nickname;
        }
        HEADS.put(user.id, call.getString("headimgurl"));
    }

    static Object wechatLogin(Call call) {
        String openid = requireOpenid(call);
        User user = findUser("openid", openid);
        if (user == null) {
            user = call.user != null && call.user.openid == null ? call.user : newUser("wx:" + openid);
        }
        applyWechat(user, call, openid);
        return session(user);
    }

    static Object bindWechat(Call call) {
        User user = call.requireUser();
        String openid = requireOpenid(call);
        User owner = findUser("openid", openid);
        if (owner != null && owner != user) {
            throw new Failure(BAD_REQUEST, "该微信已绑定其他账号");
        }
        applyWechat(user, call, openid);
        return userBean(user);
    }

    /** 金币信息：10000 金币 = 1 元 */
    static Object coinMsg(Call call) {
        User user = call.requireUser();
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("nickName", user.openid == null ? null : user.nickname);
        result.put("headimgurl", HEADS.get(user.id));
        result.put("mobile", user.mobile);
        result.put("coin", user.coin);
        result.put("cash", String.format("%.2f", user.coin / 10000.0 + user.surplus));
        return result;
    }

    // ---------------------------------------------------------------- 视频频道

    /** 看小视频奖励：还有视频次数才给；看得越多需要的时间越长、金币越少 */
    static Object smallVideoRule(Call call) {
        User user = call.requireUser();
        user.rollDay();
        int watched = user.csjWatched + user.ylhWatched;
        int left = StandInServer.DAILY_CSJ_VIDEOS + StandInServer.DAILY_YLH_VIDEOS - watched;
        int coin = Math.max(10, 50 - 5 * watched);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("toCreateReward", left > 0);
        result.put("rewardCoin", coin);
        result.put("rewardDoubleCoin", coin * 2);
        result.put("createRewardNeedTime", 15 + 5 * watched);
        return result;
    }

    // ---------------------------------------------------------------- 小游戏

    static Object gameBaseMsg(Call call) {
        Day day = day(call.requireUser());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("sumTime", GAME_TASK_SECONDS);
        result.put("sumCoin", GAME_TASK_COIN);
        result.put("gameTime", day.gameSeconds);
        return result;
    }

    /** 点击、广告事件统计 */
    @SuppressWarnings("unchecked")
    static Object gameEvent(Call call) {
        Day day = day(call.requireUser());
        String eventType = call.getString("eventType");
        if (eventType == null || eventType.isEmpty() || call.getString("gameId") == null) {
            throw new Failure(BAD_REQUEST, "缺少事件");
        }
        day.gameEvents.add(GSON.fromJson(call.data, Map.class));
        int count = 0;
        for (Map<String, Object> e : day.gameEvents) {
            if (eventType.equals(e.get("eventType"))) {
                count++;
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("eventType", eventType);
        result.put("count", count);
        return result;
    }

    /** 游戏时长：累计今日时长，按 10 秒 1 金币发奖(每日上限) */
    static Object gameTime(Call call) {
        User user = call.requireUser();
        Day day = day(user);
        int seconds = call.getInt("playtimeinseconds", 0);
        if (seconds <= 0) {
            throw new Failure(BAD_REQUEST, "时长无效");
        }
        day.gameSeconds += seconds;
        int coin = Math.min(seconds / 10, GAME_DAILY_COIN_CAP - day.gameCoin);
        day.gameCoin += coin;
        user.coin += coin;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("gameCoin", coin);
        result.put("gameTime", day.gameSeconds);
        return result;
    }

    // ---------------------------------------------------------------- 大转盘与 H5 页面

    /** turn.html?token= 转盘页(剩余次数)；draw?token= 抽一次，返回 {coin,key} 由页面交给 App */
    static void turnPage(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        User user = USERS_BY_TOKEN.get(q.getOrDefault("token", ""));
        if (user == null) {
            StandInServer.reply(ex, 401, "text/plain; charset=utf-8", "登录已失效".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Day day = day(user);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/draw")) {
            String json;
            if (day.turns >= DAILY_TURNS) {
                json = "{\"status\":400,\"message\":\"今日次数已用完\"}";
            } else {
                day.turns++;
                int coin = TURN_COINS[RANDOM.nextInt(TURN_COINS.length)];
                user.coin += coin;
                String key = java.util.UUID.randomUUID().toString().replace("-", "");
                TURN_RESULTS.put(key, coin);
                json = "{\"coin\":" + coin + ",\"key\":\"" + key + "\",\"left\":" + (DAILY_TURNS - day.turns) + "}";
            }
            StandInServer.reply(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>幸运大转盘</title></head><body>"
                + "<p>今日剩余<span id=\"left\">" + (DAILY_TURNS - day.turns) + "</span>次</p>"
                + "<button onclick=\"turn()\">开始抽奖</button><script>"
                + "function turn(){var x=new XMLHttpRequest();x.open('GET','draw?token=" + user.token + "');"
                + "x.onload=function(){var r=JSON.parse(x.responseText);if(r.key){"
                + "document.getElementById('left').innerText=r.left;"
                + "window.AndroidBridge.send('getTurnResult',JSON.stringify({coin:r.coin,key:r.key}),'');"
                + "}else{window.AndroidBridge.send('',r.message,'');}};x.send();}"
                + "window.WebViewJavascriptBridge={_handleMessageFromNative:function(n,d,c){if(n=='refreshTurnTable'){location.reload();}},"
                + "_handleResponse:function(c,d){}};</script></body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** 服务协议、隐私政策、分享页 */
    static void h5Page(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring((StandInServer.API_PREFIX + "h5/").length());
        String title;
        switch (name) {
            case "register.html":
                title = "用户服务协议";
                break;
            case "privacy.html":
                title = "隐私政策";
                break;
            case "share.html":
                title = "邀请好友一起赚金币";
                break;
            default:
                StandInServer.reply(ex, 404, "text/plain", new byte[0]);
                return;
        }
        String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3></body></html>";
        StandInServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
