/*
 * Loads the data for the mine page, the user's activity menus and the reading-plan link through
 * PluginRely. load either replays a file on disk or posts a signed request, and both routes pass
 * the JSON to parseResponse, which reports through MineCallback. A successful network reply is
 * written to that same file on a background thread under a static lock. A static loading flag
 * stops loads from overlapping across all instances.
 */
package app.book2;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.mine.model.ActMenuBean;
import com.torbedor.iReader.mine.model.MineData;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.HostMineFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpRequest;
import app.presenter.MinePresenter;
import app.bookshelf.sign.ReadTimeActivity;

public class MineDataLoader {

    /**
     * Static, so every instance shares the guard. It is set only through setLoading and is cleared
     * on error, on response, or when posting throws.
     */
    public static boolean loading;

    public interface MineCallback {

        void onMineData(MineData mineData, HttpRequest.CacheMode cacheMode);

        void onMineError(HttpRequest.CacheMode cacheMode, Exception e);
    }

    public interface ResultCallback {
        void onResult(String url);
    }

    /**
     * Presenter whose view receives the parsed activity menus; its cachedUrl holds the last menu
     * JSON applied from the network.
     */
    public MinePresenter view;
    public MineCallback listener;

    public MineDataLoader(MineCallback listener, MinePresenter view) {
        this.listener = listener;
        this.view = view;
    }

    /**
     * CACHE_ONLE only replays the file written by saveCache and never sets the loading flag. Any
     * other mode posts the signed parameters to the mine URL and passes the reply to parseResponse
     * with the same cacheMode, so the callback can tell cached data from fresh data.
     */
    public void load(final HttpRequest.CacheMode cacheMode) {
        // A call made while a network load is running is dropped with no callback, and this
        // includes a CACHE_ONLE call.
        if (loading) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("usr", PluginRely.getUserName());
        params.put("pluginVersion", "37");
        PluginRely.addUserSignParam(params);
        String data = Util.getUrledParamStr(params);
        if (cacheMode == HttpRequest.CacheMode.CACHE_ONLE) {
            loadCache();//本地缓存的m层数据
        } else {
            setLoading(true);
            PluginRely.IPluginHttpListener l = new PluginRely.IPluginHttpListener() {
                @Override
                public <T> void onHttpEvent(int eventID, Object m, Object... args) {
                    switch (eventID) {
                        // 请求出错
                        case 0:
                            setLoading(false);
                            if (listener != null) {
                                listener.onMineError(cacheMode, new NetworkErrorException());
                            }
                            break;
                        // 收到响应数据
                        case 5:
                            setLoading(false);
                            // String.valueOf turns a null payload into the text "null", which then
                            // fails JSON parsing and is reported through onMineError.
                            String json = String.valueOf(m);
                            parseResponse(json, cacheMode);
                            LOG.I("mine", json);
                            break;
                    }
                }
            };
            try {
                PluginRely.postUrlString(true, getMineUrl(), l, null, data);
            } catch (Throwable e) {
                setLoading(false);
                e.printStackTrace();
            }
        }
    }

    // 请求用户活动菜单，缓存数据和网络数据都回调到界面
    public void loadActMenu() {
        PluginRely.IPluginHttpListener iPluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventType, final Object m, Object... obj) {
                switch (eventType) {
                    case 5:
                        if (m != null && m instanceof String && view != null && view.isViewAttached()) {
                            // Both listeners move to the UI thread and check the view again inside
                            // the Runnable, because it may detach between posting and running.
                            PluginRely.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (view == null || !view.isViewAttached()) {
                                        return;
                                    }
                                    if (TextUtils.equals((String)m, view.cachedUrl)) {
                                        //和缓存数据一致，无需回调。
                                        return;
                                    }
                                    // Only the network path updates cachedUrl, so a later
                                    // identical reply is skipped.
                                    view.cachedUrl = (String)m;
                                    ((HostMineFragment) view.getView()).setActMenus(parseActMenus(view.cachedUrl));
                                }
                            });
                        }
                        break;
                }
            }
        };
        PluginRely.IPluginHttpCacheListener iPluginHttpCacheListener = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(final String m, Object... obj) {
                if (!TextUtils.isEmpty(m) && view != null && view.isViewAttached()) {
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (view == null || !view.isViewAttached()) {
                                return;
                            }
                            if (TextUtils.equals(m, view.cachedUrl)) {
                                //和缓存数据一致，无需回调。
                                return;
                            }
                            //回调到ui
                            ((HostMineFragment) view.getView()).setActMenus(parseActMenus(m));
                        }
                    });
                }
                // Returns false for any input, after at most scheduling a UI update.
                return false;
            }
        };
        PluginRely.getUrlString(true, PluginRely.appendURLParam(URL.URL_USER_ACT_MENU), iPluginHttpListener, iPluginHttpCacheListener);
    }

    /**
     * Returns null when the JSON is invalid or body is missing or empty. Otherwise it returns a
     * list, which is still empty if every entry is skipped. Entries that are not JSON objects are
     * skipped, and missing fields fall back to optInt's 0 and optString's empty string.
     */
    private List<ActMenuBean> parseActMenus(String json) {
        List<ActMenuBean> menus = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray array = jsonObject.optJSONArray("body");
            if (array != null && array.length() > 0) {
                menus = new ArrayList<>();
                int length = array.length();
                for (int i = 0; i < length; i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        ActMenuBean actMenuBean = new ActMenuBean();
                        actMenuBean.hasNew = obj.optInt("hasNew");
                        actMenuBean.id = obj.optInt("id");
                        actMenuBean.focusId = obj.optInt("focusId");
                        actMenuBean.imgUrl = obj.optString("imgUrl");
                        actMenuBean.subtitle = obj.optString("subtitle");
                        actMenuBean.title = obj.optString("title");
                        actMenuBean.url = obj.optString("url");
                        // When the Util device check returns true, an entry whose title equals
                        // this exact string is left out; every other entry is kept.
                        if (!Util.isRunningInOppo() || !"iReader\u9605\u8bfb\u5668".equals(actMenuBean.title)) {
                            menus.add(actMenuBean);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return menus;
    }

    /**
     * The callback can fire from both the cache listener and the network listener. It receives
     * null when ReadTimeActivity.parse returns null.
     */
    public void loadReadPlan(final ResultCallback callback) {
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int eventID, Object m, Object... args) {
                switch (eventID) {
                    case 5:
                        String json = String.valueOf(m);
                        ReadTimeActivity data = ReadTimeActivity.parse(json);
                        String jumpUrl = data == null ? null : data.jumpUrl;
                        if (callback != null) {
                            callback.onResult(jumpUrl);
                        }
                        LOG.I("mine", json);
                        break;
                    default:
                        break;
                }
            }
        };

        PluginRely.IPluginHttpCacheListener l = new PluginRely.IPluginHttpCacheListener() {
            @Override
            public <T> boolean isCacheAvailable(String json, Object... args) {
                ReadTimeActivity data = ReadTimeActivity.parse(json);
                String jumpUrl = data == null ? null : data.jumpUrl;
                if (callback != null) {
                    callback.onResult(jumpUrl);
                }
                // Returns true for any cached text, even when parsing yields no jumpUrl.
                return true;
            }
        };

        PluginRely.getUrlString(HttpRequest.CacheMode.CACHE_ELSE_NET.getValue(), getReadPlanUrl(), listener, l);
    }

    private void loadCache() {
        String json = FILE.read(getCachePath());//本地缓存的m层数据
        if (!TextUtils.isEmpty(json)) {
            parseResponse(json, HttpRequest.CacheMode.CACHE_ONLE);
        }
    }

    /**
     * The file name is the hash of the converted mine URL, for example the cache dir followed by
     * "-12345", since String.hashCode can be negative. loadCache and saveCache share this path.
     */
    private String getCachePath() {
        String path = MineRely.getConversionUrl(URL.URL_MINE);
        return PluginRely.getCacheDir() + path.hashCode();
    }

    private String getMineUrl() {
        return PluginRely.appendURLParam(URL.URL_MINE);
    }

    private String getReadPlanUrl() {
        return PluginRely.appendURLParam(URL.URL_READ_PLAN_REQUEST);
    }

    public static Object lock = new Object();

    private static boolean setLoading(boolean isLoading) {
        loading = isLoading;
        return loading;
    }

    /**
     * Returns true once the reply is handled, error codes included. It returns false only when the
     * outer catch runs, and that catch also reports the exception.
     */
    private boolean parseResponse(String json, HttpRequest.CacheMode cacheMode) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.optInt("code", -1);
            String msg = jsonObject.optString("msg", "");
            // Code 50000 is passed on as a JSONCodeException carrying the code and msg, while any
            // other non-zero code reports a null exception.
            if (code != 0) {
                if (listener != null) {
                    if (code == 50000) {
                        JSONCodeException exception = new JSONCodeException(code, msg);
                        listener.onMineError(cacheMode, exception);
                    } else {
                        listener.onMineError(cacheMode, null);
                    }
                }
                return true;
            }
            JSONObject body = jsonObject.optJSONObject("body");
            // A code-0 network reply is written to the file before MineData is built, so the file
            // can hold a reply that later fails conversion. Replies that came from the file are
            // not written back.
            if (cacheMode != HttpRequest.CacheMode.CACHE_ONLE) {
                saveCache(jsonObject);
            }
            MineData data = null;
            try {
                data = JSON.parseObject(body.toString(), MineData.class);
                JSONObject card = body.optJSONObject("card");
                // A card that is absent, empty or exactly "{}" leaves data.card null, so consumers
                // see no card rather than an empty one.
                if (card != null && !TextUtils.isEmpty(card.toString()) && !"{}".equals(card.toString())) {
                } else {
                    data.card = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                listener.onMineError(cacheMode, e);
                return true;
            }

            if (data != null) {
                listener.onMineData(data, cacheMode);
            } else {
                listener.onMineError(cacheMode, null);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onMineError(cacheMode, e);
            }
        }
        return false;
    }

    /**
     * Writes on a new thread so the caller is not blocked. The static lock keeps writes from
     * different instances or calls from overlapping on the same file.
     */
    private void saveCache(JSONObject jsonObject) {
        final String path = getCachePath();
        final String json = jsonObject.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (getLock()) {
                    FILE.createDirWithFile(path);
                    FILE.writeFile(json.getBytes(), path);
                }
            }
        }).start();
    }

    public static Object getLock() {
        return lock;
    }
}
