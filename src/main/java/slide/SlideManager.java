/*
 * A process-wide holder of the slide-menu configuration, with helpers for account token refresh
 * and an experience-ranking check. getInstance builds the single instance lazily with
 * double-checked locking. Construction loads the config from stored task data and falls back to
 * the bundled slide_config.xml asset. Later, loadConfigString can replace slideLines and bannerUrl
 * from new XML text, but only if SlideConfig accepts it. The ranking path runs from
 * checkRankingUpdate through parseRankingConfig to fetchRanking, which stores a "ranking.date"
 * string in shared preferences, keyed per user.
 */
package slide;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

import account.login.LoginTask;
import account.login.UserInfoCallback;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import app.task.TaskStore;

public class SlideManager {
    public static final String PDF_UPDATE_KEY = "pdf_update";
    public static final String EXPERIENCE_RANKING_KEY = "experience_ranking";
    public static final String CONFIG_FILE_NAME = "slide_config.xml";
    public ArrayList<SlideLine> slideLines;
    public String bannerUrl;
    public AtomicBoolean firstLoad = new AtomicBoolean(true);
    public boolean forceUpdate = false;
    /**
     * volatile so that the unlocked read in getInstance sees a fully constructed instance.
     */
    public static volatile SlideManager instance;

    public SlideManager() {
        loadConfig();
    }

    public static SlideManager getInstance() {
        if (instance == null) {
            synchronized (SlideManager.class) {
                if (instance == null) {
                    instance = new SlideManager();
                }
            }
        }
        return instance;
    }

    /**
     * Stored text is used only if parse accepts it as non-asset data. Otherwise the bundled asset
     * is parsed. Exceptions are swallowed, so slideLines may stay null.
     */
    private void loadConfig() {
        InputStream is = null;
        try {
            String content = TaskStore.getInstance().getTaskData(String.valueOf(8));
            // Blank text or "ok" leaves the stream null, and parse returns false for a null
            // stream, which falls through to the asset.
            if (!StringUtil.isBlank(content) && !content.equalsIgnoreCase("ok")) {
                is = new ByteArrayInputStream(content.getBytes("utf-8"));
            }
            SlideConfig config = new SlideConfig();
            // The non-asset parse also requires apkVersion to match the running app; stored config
            // that fails this check falls back to the asset.
            boolean hasData = config.parse(is, false);
            if (hasData) {
                slideLines = config.getSlideLines();
                bannerUrl = config.getBannerUrl();
            } else {
                is = APP.getAppContext().getAssets().open(CONFIG_FILE_NAME);
                hasData = config.parse(is, true);
                if (hasData) {
                    slideLines = config.getSlideLines();
                    bannerUrl = config.getBannerUrl();
                }
            }
        } catch (Exception e) {
        } finally {
            if (is == null) {
                try {
                    is = APP.getAppContext().getAssets().open(CONFIG_FILE_NAME);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            FILE.close(is);
        }

    }

    /**
     * Writes happen only on the main thread; calls from other threads are ignored without notice.
     */
    public synchronized void setSlideLines(ArrayList<SlideLine> slide) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            slideLines = slide;
        }
    }

    /**
     * Off the main thread this returns null, so callers on worker threads see no lines even when a
     * config is loaded.
     */
    public synchronized ArrayList<SlideLine> getSlideLines() {
        return Looper.getMainLooper() == Looper.myLooper() ? slideLines : null;
    }

    /**
     * 查找第一个带插件标记的slide
     */
    public Slide findVisibleSlide() {
        // Scans lines and slides in order and returns the first slide whose plugin flag the parser
        // set, even if its plugin list is empty; returns null when there is none.
        int slideLinesCount = slideLines == null ? 0 : slideLines.size();
        for (int i = 0; i < slideLinesCount; ++i) {
            SlideLine slideLine = slideLines.get(i);
            int slideCount = slideLine == null ? 0 : slideLine.slides.size();
            for (int j = 0; j < slideCount; ++j) {
                Slide slide = slideLine.slides.get(j);
                if (slide.hasPlugin()) {
                    return slide;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized with the slide-line accessors; on rejected or failed input the current
     * slideLines and bannerUrl stay unchanged.
     */
    private synchronized void parseConfig(String slideConfig) {
        InputStream is = null;
        try {
            if (!StringUtil.isBlank(slideConfig) && !slideConfig.equalsIgnoreCase("ok")) {
                is = new ByteArrayInputStream(slideConfig.getBytes("utf-8"));
            }
            SlideConfig config = new SlideConfig();
            boolean hasData = config.parse(is, false);
            if (hasData) {
                slideLines = config.getSlideLines();
                bannerUrl = config.getBannerUrl();
            }
        } catch (Exception e) {
        } finally {
            FILE.close(is);
        }
    }

    public void refreshAccountStatus() {
        // Only a logged-in account whose token needs refreshing starts a login task.
        if (Account.getInstance().hasLoggedIn()
                && Account.getInstance().needRefreshToken()) {
            LoginTask loginTask = new LoginTask();
            loginTask.setCallback(new UserInfoCallback() {
                @Override
                public void onStart() {

                }

                @Override
                public void onResult(boolean isSuccessful, Bundle values) {
                    try {
                        // getInt returns -1 when errno is absent, so only a failure with an
                        // explicit 6 triggers token-invalid handling.
                        if (!isSuccessful && values.getInt("errno", -1) == 6) {
                            Account.getInstance().handleTokenInvalid();
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
            });
            loginTask.start();
        }
    }

    public String getBannerUrl() {
        return bannerUrl;
    }




    //经验玩家检测接口

    public void checkRankingUpdate(String rankingUrl) {
        if (StringUtil.isBlank(rankingUrl)) {
            return;
        }
        parseRankingConfig(rankingUrl);
    }

    /**
     * Empty text is ignored; otherwise parseConfig replaces the config only if the XML parses and
     * passes the version check.
     */
    public void loadConfigString(String slideConfig) {
        if (TextUtils.isEmpty(slideConfig)) {
            return;
        }
        parseConfig(slideConfig);

    }

    private void parseRankingConfig(String rankingUrl) {
        try {
            JSONObject json = new JSONObject(rankingUrl);
            //精确到小时
            String ranKingTime = json.optString("time", "0");
            String url = json.optString("url","");
            String userName = Account.getInstance().getUserName();
            // The stored value, written by fetchRanking, has the form ranking.date and is keyed by
            // user name.
            String sp_time = SPHelper.getInstance().getString(EXPERIENCE_RANKING_KEY + "_" + userName, "");
            // Nothing stored yet for this user means an immediate fetch.
            if (StringUtil.isBlank(sp_time)) {
                fetchRanking(url);
            } else {
                // A stored value without a dot is left alone and triggers no fetch.
                if (sp_time.contains(".")) {
                    String date = sp_time.split("\\.")[1];
                    // The part after the dot is compared with today, and a different day causes a
                    // refetch; for example, a value stored yesterday fetches again.
                    if (DATE.compareYMD(DATE.getDateYMD(), date) != 0) {
                        fetchRanking(url);
                    } else {
                        // 到点刷新一次
                        if (Integer.decode(DATE.getDateH()) > Integer.decode(ranKingTime)) {
                            fetchRanking(url);
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    /**
     * Fetches the URL with app parameters added but no signature. Only event 5 with non-blank text
     * is handled, and its rankingTW value (0 if absent) is stored with today's date.
     */
    public void fetchRanking(String url) {
        if (StringUtil.isBlank(url)) {
            return;
        }
        HttpRequest request = new HttpRequest();
        request.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest r, int what, Object result) {
                if (what != 5) {
                    return;
                }

                String data = (String) result;
                if (StringUtil.isBlank(data)) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(data);
                    long ranking = json.optLong("rankingTW");
                    String userName = Account.getInstance().getUserName();
                    SPHelper.getInstance().setString(EXPERIENCE_RANKING_KEY + "_" + userName, ranking + "." + DATE.getDateYMD());
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
        });
        request.fetch(URL.appendURLParamNoSign(url));
    }


    /**
     * 是否更新过
     * @return true：更新过，false未更新过
     */
    public boolean isPdfUpdateEnabled() {
        // Returns the stored flag, or false when it was never written.
        return SPHelper.getInstance().getBoolean(PDF_UPDATE_KEY, false);
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }
}
