/*
 * Keeps the current account's avatar frame info in memory and in key-value storage, and refreshes
 * it over HTTP on request. requestFrameInfo fetches it, and on code "0" it hands the response's
 * data object to saveFrameInfo and then notifies requestListener. saveFrameInfo parses the JSON
 * into frameInfo and stores the raw JSON under the per-account key. getFrameInfo rereads the
 * stored JSON on every call, so a stored copy takes precedence over memory. One ReentrantLock
 * guards frameInfo across save, read and clear.
 */
package app.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

/**
 * 头像框管理类
 */
public class AvatarFrameManager {

    public AvatarFrameInfo frameInfo = new AvatarFrameInfo();
    public ReentrantLock lock = new ReentrantLock();
    public static volatile AvatarFrameManager instance;
    public MineRely.IRequestListener requestListener;

    /**
     * Double-checked lazy singleton. The volatile field lets the unlocked first check see a fully
     * built instance.
     */
    public static AvatarFrameManager getInstance(){
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    instance = new AvatarFrameManager();
                    return instance;
                }
            }
        }
        return instance;
    }

    /**
     * 请求头像框信息并保存
     */
    public void requestFrameInfo(){
        HttpRequest mHttpRequest = new HttpRequest();

        mHttpRequest.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(final AbstractHttpRequest abstractHttpRequest, int event, Object object) {//请求回调
                switch (event) {
                    // Only event 5 is handled, with its payload cast to the response string. Other
                    // events are ignored.
                    case 5:
                        String response = (String) object;
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A missing code defaults to "-1", so only a response with code "0" is
                            // saved.
                            if (obj.optString("code", "-1").equals("0")) {
                                JSONObject dataObject = obj.optJSONObject("data");
                                saveFrameInfo(dataObject.toString());
                                if (null != requestListener){
                                    requestListener.onLoadComplete();
                                }
                            }
                        } catch (Exception e) {
                            // Failures, such as a null data object making toString throw, are
                            // logged, and then neither saving nor the listener happens.
                            LOG.e(e);
                        }
                }
            }
        });
        mHttpRequest.doGet(URL.appendURLParam(URL.URL_AVATAR_FRAME));
    }

    /**
     * 清除内存中缓存的头像框信息
     */
    public void clearCache() {
        this.lock.lock();
        try {
            // Resets memory only. The stored JSON remains, so the next getFrameInfo loads it
            // again.
            this.frameInfo.clear();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * 获取头像框信息
     */
    public AvatarFrameInfo getFrameInfo(){
        this.lock.lock();
        try {
            // The key includes the account name, so each user's frame is read separately. An empty
            // result means nothing is stored, and the in-memory frameInfo is returned as it is.
            String json = SPHelperTemp.getInstance().getString(AvatarFrameStore.buildStorageKey(), "");
            if (!TextUtils.isEmpty(json)){
                frameInfo = AvatarFrameStore.parseFrameInfo(json);
            }
            return frameInfo;
        } finally {
            this.lock.unlock();
        }
    }

    public void setRequestListener(MineRely.IRequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public void saveFrameInfo(String json){
        this.lock.lock();
        try {
            // Memory is updated before the JSON is persisted, and both happen under the same lock
            // that getFrameInfo takes.
            frameInfo = AvatarFrameStore.parseFrameInfo(json);
            SPHelperTemp.getInstance().setString(AvatarFrameStore.buildStorageKey(), json);
        } finally {
            this.lock.unlock();
        }
    }
}
