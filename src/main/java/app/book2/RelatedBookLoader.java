/*
 * Requests the book related to a given book for listening and delivers it as a TingBookInfo
 * through a RelatedListener. One shared instance keeps the current request and a per-book map of
 * last successful fetch times. loadRelated uses that map to choose the cache mode and then builds
 * a signed URL. Network replies are parsed in the request listener and posted to the main thread
 * through handler. Cached replies are checked in the cache callback and delivered from there.
 */
package app.book2;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.CacheCallback;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import account.login.BaseLoginRequest;
import app.util2.StringUtil;

/**
 * 听一听相关书籍请求
 */

public class RelatedBookLoader {
    public static final String RELATING_URL = URL.URL_BASE_PHP + "/zybk/api/book/relateting";

    public static RelatedBookLoader instance;

    /**
     * Bound to the main looper, so network results reach the listener on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    public HttpRequest request;

    public HttpRequest secondRequest;

    // 记录每本书上次成功请求的时间，30分钟内优先使用缓存数据
    public ArrayMap<String, Long> cacheTimes;

    public interface RelatedListener {

        void onSuccess(TingBookInfo info);

        void onFail();
    }

    public static RelatedBookLoader getInstance() {
        if (instance == null) {
            instance = new RelatedBookLoader();
        }
        return instance;
    }

    public void loadRelated(final String bookId, final RelatedListener listener) {
        // An empty bookId returns without any callback.
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        // Only one request is kept: an earlier one still held in the field is cancelled before the
        // new one replaces it.
        if (request != null) {
            request.cancel();
        }
        int cacheMode;
        // The first call ever creates the map and uses CACHE_THEN_NET. After that, a book fetched
        // successfully within 1,800,000 ms (30 minutes) uses CACHE_ELSE_NET. For example, a
        // success 20 minutes ago gives CACHE_ELSE_NET, while a success 40 minutes ago, or a book
        // never fetched, gives CACHE_THEN_NET.
        if (cacheTimes == null) {
            cacheTimes = new ArrayMap<>();
            cacheMode = HttpRequest.CacheMode.CACHE_THEN_NET.getValue();
        }
        else if (cacheTimes.containsKey(bookId) &&
                System.currentTimeMillis() - cacheTimes.get(bookId) < 30 * 60 * 1000) {
            cacheMode = HttpRequest.CacheMode.CACHE_ELSE_NET.getValue();
        }
        else {
            cacheMode = HttpRequest.CacheMode.CACHE_THEN_NET.getValue();
        }

        Map<String, String> params = new HashMap<>();
        params.put("act", "ting");
        params.put("usr", Account.getInstance().getUserName());
        // The timestamp is put before signParams runs, so signParams sees it along with act and
        // usr.
        params.put("timestamp", System.currentTimeMillis() + "");
        BaseLoginRequest.signParams(params);

        String url = URL.appendURLParam(RELATING_URL + "?bookId=" + bookId + "&" + Util
                .getUrledParamStr(params, "usr"));
        request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest req, int eventType, Object data) {
                // A null listener ends handling early, so cacheTimes is not updated either.
                if (listener == null) {
                    return;
                }
                switch (eventType) {
                    // 收到响应数据
                    case 5:
                        String json = (String) data;
                        JSONObject parse;
                        try {
                            parse = new JSONObject(json);
                            if (parse.optInt("code", -1) != 0) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onFail();
                                    }
                                });
                                return;
                            }
                            TingBookInfo bookInfo = JSON
                                    .parseObject(parse.optString("body"), TingBookInfo.class);
                            // A code-0 reply whose body parses to null neither records a time nor
                            // calls the listener.
                            if (bookInfo != null) {
                                // Only network successes record a time, and cache hits in
                                // isCacheAvailable do not. The 30-minute window therefore counts
                                // from the last fresh fetch.
                                cacheTimes.put(bookId, System.currentTimeMillis());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onSuccess(bookInfo);
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFail();
                                }
                            });
                        }
                        break;
                    // 请求出错
                    case 0:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail();
                            }
                        });
                        break;
                }
            }
        });
        request.setCacheCallback(new CacheCallback() {
            @Override
            public boolean isCacheAvailable(String json) {
                JSONObject parse;
                try {
                    parse = new JSONObject(json);
                    if (parse.optInt("code", -1) != 0) {
                        return false;
                    }
                    TingBookInfo bookInfo = JSON
                            .parseObject(parse.optString("body"), TingBookInfo.class);
                    if (bookInfo == null || TextUtils.isEmpty(bookInfo.bookId)
                            || Integer.valueOf(bookInfo.bookId) <= 0 || StringUtil
                            .isEmpty(bookInfo.bookName)) {
                        return false;
                    }
                    if (listener != null) {
                        listener.onSuccess(bookInfo);
                    }
                    return true;
                } catch (JSONException e) {
                    return false;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });
        request.load(url, cacheMode, 1);
    }
}
