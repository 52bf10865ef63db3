/*
 * Keeps the bookshelf header's sign-in state, its rotating digest list and its reading-time data
 * in one lazily created shared instance. initSign loads today's sign row from the database and
 * restores the button fields saved in preferences. It then requests sign data, the digest list and
 * reading time. Each reply goes to SignHttpListener or an inline listener, updates the shared
 * fields and posts a progress code to the registered ReadTimeView on the main thread. showIndex is
 * the digest on screen and showNumber the saved index to show next. A minute-tick and net-change
 * receiver drive the midnight reset and retries, and destroy unregisters it and drops the
 * instance.
 */
package app.bookshelf.sign;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import account.login.BaseLoginRequest;
import account.login.LaunchSource;
import app.core.SingleThreadTask;
import app.http.AbstractHttpRequest;
import app.http.CacheCallback;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import app.util2.StringUtil;
import thread.ExecutorManager;
import web.WebNavigator;

public class BookshelfSignManager {
    public static final String SIGN_CONTROLLER_TAG = "SignController";

    public static final String SHELF_READ_DATE_KEY = "shelfReadDate";
    public static final String SHELF_READ_TIME_KEY = "shelfReadTime";

    public static final String SHELF_TOTAL_TIME_KEY = "shelfTotalTime";
    /**
     * Same key that notifyDayChanged writes as a literal into the temporary preferences.
     */
    public static final String SHOW_SIGN_DATE_KEY = "showSignDate";
    public static final String DEFAULT_DIGEST_TEXT = "default_bookdigest";
    /**
     * Added after the common URL parameters when onSignClick opens the sign page.
     */
    public static final String SIGN_PUNCH_PARAM = "&pk=client_ShfDe_Punch";
    /**
     * Index in digestList of the digest on screen; nextDigest() reads from it and may reset it to
     * 0 or 1 when it runs past the end.
     */
    public volatile int showIndex = 0;
    /**
     * Index queued by advanceShowNumber and saved under KEY_DIGEST_SHOW_NUMBER. While it differs
     * from showIndex, hasDigestChanged is true, and the next nextDigest() call moves showIndex
     * onto it.
     */
    public volatile int showNumber = 0;
    /**
     * Replaced whole by each parsed cache or server reply, and may then be null; appendHead can
     * insert nextDigest at position 0.
     */
    public List<DigestData> digestList;
    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object;
     * destroy sets it back to null.
     */
    public static volatile BookshelfSignManager instance;
    /**
     * Null until loaded. A null or isDefault value makes refreshSign request again, and
     * getSignDataOrDefault fills it with default data.
     */
    public NoticeList signData; // 签到已签到还是未签到
    /**
     * Written both from the cached read-time JSON and from the network reply in requestReadTime.
     */
    public ReadTimeActivity readTimeData;
    /**
     * Created by registerNetReceiver and unregistered by unregisterNetReceiver.
     */
    public BroadcastReceiver timeReceiver;
    /**
     * Receives progress codes on the main thread; most callers check it for null first.
     */
    public ReadTimeView listener;
    /**
     * The accessor methods read and write both fields while holding lock.
     */
    public DigestData currentDigest,nextDigest;
    /**
     * Guards digestList, currentDigest and nextDigest across the main handler, the request threads
     * and cache callbacks. Because it is reentrant, appendHead and the locked accessors can run
     * inside sections that already hold it.
     */
    public ReentrantLock lock = new ReentrantLock();
    
    /**
     * Gate for the whole feature: when false, every request method returns early and listeners
     * drop replies.
     */
    public boolean headRecommendSwitch;
    
    /**
     * Bound to the main looper, so posted work and listener callbacks run on the UI thread.
     */
    public Handler handler;
    /**
     * Registered with ActionManager in the constructor for the reward-video completion action.
     */
    public ActionObservable.ActionReceiver rewardReceiver = new ActionObservable.ActionReceiver() {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "ACTION_REWARD_VIDEO_COMPLETE":
                    handler.post(new Runnable() {
                        public void run() {
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Created only through getInstance. It reads the saved switch (default true) and the saved
     * show index, then binds the handler to the main looper.
     */
    public BookshelfSignManager() {
        this.headRecommendSwitch = SPHelper.getInstance().getBoolean("bksh_head_recommend_switch", true);
        handler = new Handler(Looper.getMainLooper());
        // Both indices start from the same saved value, so hasDigestChanged is false right after
        // creation.
        this.showNumber = this.showIndex = SPHelper.getInstance().getInt("KEY_DIGEST_SHOW_NUMBER", 0);
        ActionManager.registerBroadcastReceiver(rewardReceiver, new IntentFilter("ACTION_REWARD_VIDEO_COMPLETE"));
    }

    /**
     * Runs when connectivity returns. It re-requests sign data when none or only default data is
     * held, and forces a digest fetch when the current digest is missing or a default placeholder.
     */
    private void refreshSign() {
        if (signData == null || signData.isDefault) { // 签到数据为空时重新请求
            requestSignIfNeeded();
        }
        if (getCurrentDigestLocked() == null || getCurrentDigestLocked().isDefault) {
            refreshDigest(true);
        }
    }
    
    /**
     * Called on every minute tick. It acts only when the fixed-timestamp clock reads 00:10, which
     * a once-per-minute tick normally matches once a day.
     */
    private void scheduleMidnightReset() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(DATE.getFixedTimeStamp());
        // 如果当前时间为12点10分
        if (now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 10) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SignUtil.log("到第二天了");
                    // Dropping sign data and the current digest makes the next refreshSign or
                    // getSignDataOrDefault start from scratch for the new day.
                    signData = null;
                    setCurrentDigestLocked(null);
                    if (listener != null) {
                        listener.setProgress(7);
                    }
                    // Forced, so the new day's list is fetched even if the saved request day
                    // already matches.
                    refreshDigest(true);
                }
            }, (long) (10 * 60 * 1000 * Math.random())); // [0,10)分钟之间的随机延迟
        }
    }

    /**
     * Runs on the main handler. It fetches the picture of the item after showIndex into the
     * download icon path so it is already stored when the rotation reaches it; only type-0 items
     * with a picture are fetched.
     */
    private void preloadDigestIcon() {
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    int nextIndex = computeNextIndex(showIndex);

                    // computeNextIndex can return 0 or 1 on an empty or short list, so the bounds
                    // are checked again before get.
                    if (digestList != null && 0 <= nextIndex && nextIndex <= digestList.size() - 1) {
                        DigestData data = digestList.get(nextIndex);
                        if (data != null && data.mDataType == 0
                                && !StringUtil.isEmpty(data.mPic)) {
                            String iconPath = FileDownloadConfig.getDownloadFullIconPath(data.mPic);
                            VolleyLoader.getInstance().get(data.mPic, iconPath, null);
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts the user name as a form after passing the map through BaseLoginRequest.signParams; the
     * reply is parsed as sign data by SignHttpListener.
     */
    private void requestSignData() {
        HttpRequest request = new HttpRequest();
        request.setListener(new SignHttpListener(SignHttpListener.TYPE_SIGN));
        Map<String,String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        BaseLoginRequest.signParams(params);
        request.postForm(URL.appendURLParam(URL.URL_SIGN_DATA), params);
    }

    /**
     * Resets both indices to the first item without saving, so the saved KEY_DIGEST_SHOW_NUMBER
     * can still differ.
     */
    private void resetShowIndex() {
        this.showIndex = 0;
        this.showNumber = 0;
    }
    
    /**
     * Clears local read time, then forces fresh digest and read-time requests.
     */
    private void reloadAll() {
        ReadTimeHelper.resetReadTime();
        refreshDigest(true);
        requestReadTime(true);
    }

    /**
     * Stores the device-clock day as yyyyMMdd; isNewDay compares against it.
     */
    private void saveLastRequestDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String day = sdf.format(new Date(System.currentTimeMillis()));
        SPHelper.getInstance().setString("KEY_LAST_REQUEST_DAY", day);
    }

    private void saveLastDigestRequestTime() {
        SPHelper.getInstance().setLong("KEY_LAST_REQUEST_DIGEST_TIME", System.currentTimeMillis());
    }

    /**
     * Read back by getSignReadTime for isReadTimeExpired.
     */
    private void saveSignRequestTime() {
        SPHelper.getInstance().setLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }

    public ReadTimeActivity getReadTime() {
        return readTimeData;
    }

    /**
     * Fills the field with SignUtil's default data on first use, so callers get an object before
     * any sign reply arrives.
     */
    public NoticeList getSignDataOrDefault() {
        if (signData == null) {
            signData = SignUtil.getDefaultSignData();
        }
        return signData;
    }
    

    /**
     * Logged-in users open the sign page, using the server's URL or the default one. Others get
     * the login screen. Both branches log the same two click events afterwards.
     */
    public void onSignClick() {
        if (isLoggedIn()) {
            String url = null;
            if (signData != null && !TextUtils.isEmpty(signData.url)) {
                url = signData.url;
            }
            if (TextUtils.isEmpty(url)) {
                url = URL.URL_SIGN_JUMP_DEFAULT; // 默认地址
            }
            WebNavigator.open(URL.appendURLParam(url) + SIGN_PUNCH_PARAM,"");
        } else {
            Activity activity = APP.getCurrActivity();
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("LauncherBy", LaunchSource.Person);
            activity.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
        }
        // The flag is taken after navigation starts but before the page can change anything here,
        // so it reports the state at the time of the click.
        boolean signed = signData != null && signData.signed;
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("tg", signed ? "1" : "0");
        BEvent.event("bookRecDe", params);

        Map<String, String> map = new ArrayMap<>();
        map.put("page_type", "digest");
        map.put("cli_res_type", "sign_in");
        // Falls back to the unsigned label when no sign data is held yet.
        map.put("cli_res_name", signData != null ? signData.signText : APP.getString(R.string.sign_unsigned));
        BEvent.clickEvent(map, true, null);
    }

    /**
     * Any non-empty user name counts as logged in.
     */
    private boolean isLoggedIn() {
        String userName = Account.getInstance().getUserName();
        return !TextUtils.isEmpty(userName);
    }

    private boolean hasNetwork() {
        // A last network type of -1 means no connection.
        return DeviceInfor.getLastNetType(APP.getAppContext()) != -1;
    }

    /**
     * The saved value is today's day string joined with the user name. A new day or a different
     * account both give false; nothing saved ("") also gives false.
     */
    public boolean isRewardShownToday() {
        String userName = Account.getInstance().getUserName();
        String currentDay = DATE.getDateYMD();
        String lastDay = SPHelper.getInstance().getString("KEY_BOOKSHELF_REWARD_VIDEO", "");
        return (currentDay + userName).equals(lastDay);
    }

    /**
     * True when the saved day differs from today on the device clock, including when nothing has
     * been saved yet.
     */
    private boolean isNewDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String day = sdf.format(new Date(System.currentTimeMillis()));
        String lastDay = SPHelper.getInstance().getString("KEY_LAST_REQUEST_DAY", "");
        return !day.equals(lastDay);
    }


    /**
     * True once more than two hours (7200000 ms) have passed since the last successful digest
     * fetch; with nothing saved, lastTime is 0 and it is true.
     */
    private boolean isDigestStale() {
        long lastTime = SPHelper.getInstance().getLong("KEY_LAST_REQUEST_DIGEST_TIME", 0);
        long difference = System.currentTimeMillis() - lastTime;
        long hour2 = 2 * 60 * 60 * 1000;
        return difference > hour2;
    }

    
    public boolean isHeadRecommendEnabled() {
        SignUtil.getToday();
        return this.headRecommendSwitch;
    }

    public boolean isHeadRecommend() {
        return this.headRecommendSwitch;
    }
    
     /**
      * Only changes the in-memory switch, not the saved preference. Turning it off calls
      * listener.hide(), so a listener must be set first.
      */
     public void setHeadRecommendEnabled(boolean enabled) {
         this.headRecommendSwitch = enabled;
         if (!enabled) {
             listener.hide();
         }
    }
    
    /**
     * Writes the value that isRewardShownToday compares against.
     */
    public void markRewardShown() {
        String userName = Account.getInstance().getUserName();
        String currentDay = DATE.getDateYMD();
        SPHelper.getInstance().setString("KEY_BOOKSHELF_REWARD_VIDEO", currentDay + userName);
    }


    public boolean hasDigestChanged() {
        return this.showNumber != this.showIndex;
    }

    /**
     * Clears sign data and reloads everything, then posts notifyDayChanged to the current handler
     * so the header is shown after the requests start.
     */
    public void resetSign() {
        signData = null;
        reloadAll();
        requestSignIfNeeded();
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {
                notifyDayChanged();
            }
        });

    }
    
    /**
     * Logs the popup event only when the header was not already showing. It then shows it and
     * records today's date as the last display day.
     */
    private void notifyDayChanged() {
        if (listener != null) {
            boolean isShowing = listener.isShowing2();
            if (!isShowing) {
                BEvent.event("bookRecAU_popup");
            }
            listener.show();
        }
        SPHelperTemp.getInstance().setString("showSignDate", SignUtil.getToday());
    }

    /**
     * If no row exists for today, restoreSignButtonData does nothing and requestSignIfNeeded sends
     * a request because signData is null.
     */
    public void loadSignFromDb() {
        String today = SignUtil.getToday();
        String userName = SignUtil.getUserName();
        signData = DBAdapter.getInstance().querySignData(userName, today);
        restoreSignButtonData(signData); // 从sp中恢复 签到按钮信息
        requestSignIfNeeded(); // 如果未签到  则请求 服务端数据
    }

    /**
     * Double-checked locking: the unsynchronized check avoids locking once created, and the inner
     * check stops two threads from both constructing.
     */
    public static BookshelfSignManager getInstance() {
        if (instance == null) {
            synchronized (BookshelfSignManager.class) {
                if (instance == null) {
                    instance = new BookshelfSignManager();
                }
            }
        }
        return instance;
    }

    /**
     * Skips the request when the feature is off or today is already marked signed.
     */
    public void requestSignIfNeeded() {
        if (!headRecommendSwitch) {
            return;
        }
        if (signData == null || !signData.signed) {
            requestSignData();
        }
    }

    /**
     * Requests even when already signed, as long as the feature switch is on.
     */
    public void requestSign() {
        if (!headRecommendSwitch) {
            return;
        }
        requestSignData();
    }


    public void noop() {
    }


    /**
     * Inner class so replies write straight into this manager's fields. Each request gets its own
     * instance, and requestType picks how a completed reply is parsed.
     */
    public class SignHttpListener implements HttpEventListener {
        public static final int TYPE_SIGN = 0;
        public static final int TYPE_DIGEST = 1;

        public int requestType;
        public int extraArg;

        public SignHttpListener(int requestType) {
            this(requestType, -1);
        }

        public SignHttpListener(int requestType, int extraArg) {
            this.requestType = requestType;
            this.extraArg = extraArg;
        }

        @Override
        public void onHttpEvent(AbstractHttpRequest request, int type, Object data) {
            switch (type) {
                case 5: // 请求完成
                    // When the switch is off or the payload is not a string, the reply is dropped
                    // and only appendHead runs, for sign and digest replies alike.
                    if (!headRecommendSwitch || !(data instanceof String)) {
                        appendHead();
                        return;
                    }
                    if (TYPE_SIGN == requestType) {
                        // A null parse leaves the old sign data in place and does not update the
                        // request time.
                        NoticeList ret = SignUtil.parseSignData((String) data);
                        if (ret != null) {
                            signData = ret;
                            // Stored in the database and in preferences so loadSignFromDb and
                            // restoreSignButtonData can rebuild it on the next launch.
                            DBAdapter.getInstance().insertSignData(signData);
                            saveSignData(signData);
                            notifyListener(4);
                            saveSignRequestTime(); // 记录签到请求时间
                        }
                        
                    } else if (TYPE_DIGEST == requestType) {

                        List<DigestData> list = DigestData.parseBookDigestList((String) data);
                        // A non-empty list replaces the old one under the lock, with nextDigest
                        // prepended. The listener is then notified and the fetch time and day are
                        // saved.
                        if (list != null && list.size() > 0) { // 请求有数据  直接进行替换
                            lock.lock();
                            try {
                                digestList = list;
                                appendHead();
                            } finally {
                                lock.unlock();
                            }
                            showNextDigest();
                            saveLastDigestRequestTime(); // 保存一下 最新请求的时间
                            saveLastRequestDay();
                        } else if (digestList == null || digestList.size() == 0) { // 决定是否添加兜底头图
                            if (nextDigest != null) {
                                saveLastRequestDay();
                            }
                            appendHead();
                            showNextDigest();
                        }
                    }
                    break;
                case 0: // 网络错误
                    // A digest network error still notifies the listener, so the view can show
                    // whatever list or default is held.
                    if (TYPE_DIGEST == requestType) {
                        SignUtil.log("从服务端获取书摘发生网络错误 ");
                        showNextDigest();
                    }
                    break;
                case 10: // 响应头
                    // Header events carry the server time, which the end-time checks compare
                    // against.
                    Util.setServerTimeFromHeader(data);
                    break;
            }
        }
    }
    
    /**
     * Progress code 1 tells the view to pull the next digest.
     */
    private void showNextDigest() {
        notifyListener(1);
    }
    
    /**
     * Inserts nextDigest at index 0 unless it is null or a default placeholder, creating the list
     * if needed.
     */
    private void appendHead() {
        lock.lock();
        try {
            if (nextDigest != null) {
                if (digestList == null) {
                    digestList = new ArrayList<>();
                }
                if (!nextDigest.isDefault) {
                    digestList.add(0, nextDigest);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares time since the last sign request with readTimeInterval seconds. For example, an
     * interval of 300 expires after 300000 ms. With no saved time, the elapsed time is about 0.
     */
    public boolean isReadTimeExpired() {
        return System.currentTimeMillis() - getSignReadTime() >= getSignDataOrDefault().readTimeInterval * 1000;
    }


    /**
     * Saves the four button fields that restoreSignButtonData reads back.
     */
    private void saveSignData(NoticeList signData) {
        if (signData == null) {
            return;
        }
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_ICON_URL", signData.iconUrl);
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_TXT", signData.signText);
        SPHelper.getInstance().setString("KEY_SIGN_BUTTON_URL", signData.url);
        SPHelper.getInstance().setString("KEY_SIGN_TIP", signData.tip);
        
    }

    /**
     * Overwrites the database row's button fields with the saved ones, using "" when nothing is
     * saved; the tip goes through SignUtil.setSignTip.
     */
    private void restoreSignButtonData(NoticeList signData) {
        if (signData == null) {
            return;
        }
        signData.iconUrl = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_ICON_URL", "");
        signData.signText = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_TXT", "");
        signData.url = SPHelper.getInstance().getString("KEY_SIGN_BUTTON_URL", "");
        String lastTip = SPHelper.getInstance().getString("KEY_SIGN_TIP", "");
        SignUtil.setSignTip(signData,lastTip);
    }
    

    /**
     * Minute ticks drive scheduleMidnightReset, and the app's network-change broadcast retries
     * refreshSign only when a connection is present.
     */
    private void registerNetReceiver(Context context) {
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_TIME_TICK.equals(action)) {
                    scheduleMidnightReset();
                } else if ("com.torbedor.iReader.net.change".equals(action)) {
                    if (hasNetwork()) {
                        refreshSign();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction("com.torbedor.iReader.net.change");
        context.registerReceiver(timeReceiver, filter);
    }

    public void setListener(ReadTimeView listener) {
        this.listener = listener;
    }

    /**
     * Passes 10 to requestDigest when the saved request day differs from today or force is set,
     * otherwise 13. For example, force false on the same day gives 13.
     */
    public void refreshDigest(boolean force) {
        requestDigest(isNewDay() || force ? 10 : 13);
    }

    public DigestData getNextDigest() {
        try {
            lock.lock();
            return nextDigest;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Runs on an executor thread; null input is ignored. Otherwise it stores, persists and
     * notifies exactly as a parsed sign reply does.
     */
    public void persistSign(final NoticeList signData) {
        ExecutorManager.execute(new Runnable() {
            @Override
            public void run() {
                if (signData != null) {
                    BookshelfSignManager.this.signData = signData;
                    DBAdapter.getInstance().insertSignData(BookshelfSignManager.this.signData);
                    saveSignData(BookshelfSignManager.this.signData);
                    notifyListener(4);
                }
            }
        });
    }

    private void setCurrentDigestLocked(DigestData digest) {
        try {
            lock.lock();
            currentDigest = digest;
        } finally {
            lock.unlock();
        }
    }

    private DigestData getCurrentDigestLocked() {
        try {
            lock.lock();
            return currentDigest;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for a null or empty list or an index outside [0, size-1]. For example, with
     * size 2, index 2 gives null.
     */
    public DigestData getDigestAt(int index) {
        try {
            lock.lock();
            if (digestList != null && digestList.size() > 0 && 0 <= index && index <= digestList.size() - 1) {
                DigestData data = digestList.get(index);
                return data;
            }
            return null;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Advances the rotation under the lock. It first adopts a queued showNumber, then returns the
     * item at showIndex or wraps when showIndex is past the end. If nothing is found it falls back
     * to SignUtil's default digest, so the value is never null here.
     */
    public DigestData nextDigest() {
        try {
            lock.lock();
            if (hasDigestChanged()) {
                showIndex = showNumber;
            }
            if (digestList != null && digestList.size() > 0) {
                if (showIndex <= digestList.size() - 1) {
                    DigestData data = digestList.get(showIndex);
                    currentDigest = data;
                    if (data != null) {
                        if (data.mDataType != 1) {
                            //  检查 部分热读时间是否合理
                            if (ReadTimeHelper.isBeforeServerTime(data.mEndTime) && isDigestStale()) {
                                refreshDigest(true);
                            }
                        }
                        preloadDigestIcon(); // 进行预加载
                    }
                } else { // 索引超出书摘列表
                    currentDigest = digestList.get(0);
                    if (currentDigest != null) {
                        // A type-1 first item is passed over: rotation moves to item 1 if present.
                        // Otherwise it stays on item 0, resets both indices and forces a refetch.
                        if (currentDigest.mDataType == 1) {
                            currentDigest = getDigestAt(1);
                            if (currentDigest != null) { // 之前有第二条数据就轮播
                                showIndex = 1;
                                showNumber = 1;
                            } else {
                                currentDigest = digestList.get(0);
                                resetShowIndex(); // 没有就重置索引
                                refreshDigest(true);
                            }
                        } else {
                            resetShowIndex();
                        }
                    }
                }
            }
            if (currentDigest == null) {
                currentDigest = SignUtil.getDefaultDigest();
            }
        } finally {
            lock.unlock();
        }
        return currentDigest;
    }


    /**
     * Queues the next index only when a list exists and no earlier change is still pending, then
     * saves it. showIndex follows on the next nextDigest() call.
     */
    public void advanceShowNumber() {
        if (digestList == null) {
            return;
        }
        if (this.showNumber != this.showIndex) {
            return;
        }
        this.showNumber = computeNextIndex(showNumber);
        SPHelper.getInstance().setInt("KEY_DIGEST_SHOW_NUMBER", showNumber);
    }

    /**
     * Steps forward by one and wraps at the end, skipping index 0 when that item has type 1. For
     * example, on a 4-item list, 1 gives 2, and 3 gives 0, or 1 when item 0 is type 1; a null list
     * gives 0.
     */
    private int computeNextIndex(int currentIndex) {
        int nextIndex = 0;
        if (digestList != null) {
            if (currentIndex >= digestList.size() - 1) {
                DigestData data = getDigestAt(0);
                if (data != null && data.mDataType == 1) {
                    nextIndex = 1;
                }
            } else {
                nextIndex = currentIndex + 1;
            }
        }
        return nextIndex;
    }

    /**
     * force picks request type 10, otherwise 13. The cache callback only parses into readTimeData
     * without notifying, while a network reply parses and posts progress 2. The fetch runs on a
     * SingleThreadTask.
     */
    public void requestReadTime(boolean force) {
        if (headRecommendSwitch) { // 开关没有打开就不要去请求 以及显示
            final HttpRequest request = new HttpRequest();
            request.setListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(AbstractHttpRequest httpRequest, int type, Object data) {
                    // 5: 请求完成
                    if (type == 5 && headRecommendSwitch && data instanceof String) {
                        readTimeData = ReadTimeActivity.parse((String) data);
                        if (readTimeData != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.setProgress(2);
                                    }
                                }
                            });
                        }
                    }
                }
            });
            final int requestType = force ? 10 : 13;
            request.setCacheCallback(new CacheCallback() {
                @Override
                public boolean isCacheAvailable(String json) {
                    readTimeData = ReadTimeActivity.parse(json);
                    // Reports the cache as usable even when the parse returned null.
                    return true;
                }
            });
            new SingleThreadTask() {
                @Override
                public void run() {
                    // Today's date string hash is passed as the third argument, so it changes from
                    // day to day.
                    request.getWithCache(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_READTIME), requestType, SignUtil.getToday().hashCode());
                }
            }.execute();
        }
    }

    /**
     * Fetches the digest list on its own named thread. The cached copy is applied first through
     * the callback, and the network reply goes to SignHttpListener as TYPE_DIGEST.
     */
    private void requestDigest(final int requestType) {
        if (headRecommendSwitch) { // 开关没有打开就不要去请求 以及显示
            final HttpRequest request = new HttpRequest();
            request.setListener(new SignHttpListener(SignHttpListener.TYPE_DIGEST));
            SignUtil.log("开始获取书摘");
            request.setCacheCallback(new CacheCallback() {
                @Override
                public boolean isCacheAvailable(String json) {
                    lock.lock();
                    try {
                        // The cached parse replaces digestList outright and may set it to null.
                        digestList = DigestData.parseBookDigestList(json);
                        if (digestList != null) {
                            appendHead();
                            // The current digest is taken from the cache only when showIndex fits
                            // the parsed list.
                            if (digestList.size() > 0 && showIndex < digestList.size()) {
                                setCurrentDigestLocked(digestList.get(showIndex));
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                    if (getCurrentDigestLocked() == null) {
                        // Returning false reports the cache as unusable when no current digest is
                        // held.
                        return false;
                    }
                    // An expired and stale cached item triggers a forced refetch instead of a
                    // notification, so the view is not told to show it.
                    if (ReadTimeHelper.isBeforeServerTime(getCurrentDigestLocked().mEndTime) && isDigestStale()) {
                        refreshDigest(true); // 如果 缓存中的 到了结束时间后 不通知监听者  进行刷新
                    } else {
                        showNextDigest();
                    }
                    return true;
                }
            });
            final int real = requestType;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    request.getWithCache(URL.appendURLParam(URL.URL_BOOKSHELF_DIGEST_LIST), real, SignHttpListener.TYPE_DIGEST);
                }
            }, "requestBookDigest").start();
        }
    }


    /**
     * Posts to the main thread and checks the listener when the post runs, so a listener set or
     * cleared in between is respected.
     */
    private void notifyListener(final int progress) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.setProgress(progress);
                }
            }
        });
    }
    
    
    /**
     * Clears the shared instance, so the next getInstance builds a fresh manager.
     */
    public void destroy(Context context) {
        unregisterNetReceiver(context);
        instance = null;
    }

    private void unregisterNetReceiver(Context context) {
        if (timeReceiver != null) {
            try {
                // unregisterReceiver throws when the receiver is not registered; the exception is
                // logged and ignored.
                context.unregisterReceiver(timeReceiver);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Defaults to the current time when nothing is saved.
     */
    private long getSignReadTime() {
        return SPHelper.getInstance().getLong("KEY_SIGN_LAST_REQUEST_TIME", System.currentTimeMillis());
    }


    /**
     * Must run before the header is used: it registers the receiver, restores today's sign state,
     * then requests sign data, the digest list and reading time.
     */
    public void initSign(Context context) {
        registerNetReceiver(context);
        String today = SignUtil.getToday();
        String userName = SignUtil.getUserName();
        signData = DBAdapter.getInstance().querySignData(userName, today);
        restoreSignButtonData(signData);
        if (signData == null || !signData.signed) {
            requestSignIfNeeded();
        }
        // Not forced, so type 10 is sent only when the saved request day is not today.
        refreshDigest(false);
        requestReadTime(false); // 及时显示出上次的热读时间
        requestReadTime(true); // 进行实时请求
    }
}
