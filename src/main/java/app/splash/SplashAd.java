/*
 * Holds one splash advertisement parsed from JSON and keeps its image on disk. parseSplashJson
 * fills the fields, derives the local path from the MD5 of the image URL, and hands off to
 * prepareCache. prepareCache either deletes stale files or starts one download per path through
 * SplashAdRegistry. The download writes to a .tmp file, and the listener records the total length
 * in SPHelperTemp under urlHash. On finish the file is renamed only if its size matches that
 * length; otherwise it is deleted, and failures retry up to MAX_RETRY_COUNT times.
 */
package app.splash;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpProgress;
import app.http.HttpRequest;
import app.util2.StringUtil;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 广告数据模型
 *
 */
public class SplashAd implements Serializable {

    public static final long serialVersionUID = -7735804057137253410L;

    public String splashUrl;
    public String filePath;
    public String tempPath;
    public long startTime;
    public long endTime;
    public long showTime;        //广告显示时长
    public String urlHash;
    public boolean expired;        //是否过期
    public int status;

    public String action;        //动作类型
    public String actionData;    //动作参数
    public static final int MAX_RETRY_COUNT = 3;
    public int retryCount;
    public HttpRequest downloader;

    private void prepareCache() {
        tempPath = filePath + ".tmp";
        // Expired or URL-less ads lose both files and their stored length, so no stale image
        // remains on disk.
        if (expired || StringUtil.isEmpty(splashUrl)) {
            //广告不用显示
            FILE.delete(filePath);
            FILE.delete(tempPath);
            SPHelperTemp.getInstance().setInt(urlHash, 0);
        } else {
            // The registry check keeps a second instance from starting a parallel download of the
            // same file.
            if (!SplashAdRegistry.isRegistered(filePath)) {
                if (!FILE.isExist(filePath)) {
                    //开始下载图片
                    SplashAdRegistry.register(filePath, this);
                    startDownload();
                }
            }
        }
    }

    public boolean parseSplashJson(String jsonStr) {
        // Set first so that input throwing before the date check leaves the ad marked expired.
        expired = true;
        if (StringUtil.isEmpty(jsonStr)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            splashUrl = json.optString("splashurl", "");
            startTime = json.optLong("starttime", 0);
            endTime = json.optLong("endtime", 0);
            showTime = json.optLong("showtime", 0);
            String action_ = json.optString("action", "");
            String actionData_ = json.optString("data", "");
            long now = DATE.currDateLong();
            // E.g. an end time already passed, or either time missing (0), marks the ad expired;
            // the returned ok flag below ignores expiry.
            expired = now > endTime || startTime == 0 || endTime == 0;
            // Action fields change only when both are present; otherwise earlier values are kept.
            if (!StringUtil.isEmpty(action_) && !StringUtil.isEmpty(actionData_)) {
                action = action_;
                actionData = actionData_;
                LOG.I("LOG", "Splash Data Action:" + action + "ActionData:" + actionData);
            }
            urlHash = MD5.getMD5(splashUrl);
            filePath = PATH.getSkinDir() + urlHash;
        } catch (Exception e) {
            LOG.e(e);
        }
        boolean ok = startTime > 0 && endTime > 0 && !StringUtil.isEmpty(splashUrl);
        prepareCache();
        return ok;
    }

    private void startDownload() {
        if (downloader != null) {
            downloader.cancel();
            downloader = null;
        }

        // A stored length of 0 means the total size is unknown, so a leftover temp file cannot be
        // checked and is removed; otherwise it is kept.
        int download_size = SPHelperTemp.getInstance().getInt(urlHash, 0);
        if (download_size == 0) {
            FILE.delete(tempPath);
        }
        // Also applies to retries, which call this method again directly.
        if (FILE.isExist(filePath)) {
            return;
        }

        downloader = new HttpRequest();
        downloader.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(AbstractHttpRequest request, int event, Object message) {
                if (event == 7) {
                    //下载完成
                    if (FILE.isExist(getTempPath(SplashAd.this))) {
                        int file_size = (int) FILE.getSize(getTempPath(SplashAd.this));
                        // A mismatch, e.g. 51,200 bytes on disk against 102,400 recorded, discards
                        // the temp file and clears the record so the next attempt starts fresh.
                        if (file_size != SPHelperTemp.getInstance().getInt(urlHash, 0)) {
                            //文件长度不匹配
                            FILE.delete(getTempPath(SplashAd.this));
                            SPHelperTemp.getInstance().setInt(urlHash, 0);
                        } else {
                            //rename
                            FILE.rename(getTempPath(SplashAd.this), filePath);
                        }
                    }
                    // Unregisters whether or not the rename happened, so a later prepareCache can
                    // try again.
                    SplashAdRegistry.unregister(filePath);
                } else if (event == 0) {
                    //下载异常,重试下载
                    if (getRetryCount(SplashAd.this) < MAX_RETRY_COUNT) {
                        incrementRetryCount(SplashAd.this);
                        retryDownload(SplashAd.this);
                    } else {
                        SplashAdRegistry.unregister(filePath);
                    }
                } else if (event == 4) {
                    //记录文件总长度
                    if (SPHelperTemp.getInstance().getInt(urlHash, 0) == 0) {
                        HttpProgress httpProgress = (HttpProgress) message;
                        SPHelperTemp.getInstance().setInt(urlHash, httpProgress.totalSize);
                    }
                }
            }
        });
        downloader.downloadToFile(splashUrl, tempPath);
    }

    public static int getRetryCount(SplashAd ad) {
        return ad.retryCount;
    }

    public static void retryDownload(SplashAd ad) {
        ad.startDownload();
    }

    public static int incrementRetryCount(SplashAd ad) {
        // Post-increment: returns the count as it was before being raised.
        return ad.retryCount++;
    }

    public static String getTempPath(SplashAd ad) {
        return ad.tempPath;
    }
}
