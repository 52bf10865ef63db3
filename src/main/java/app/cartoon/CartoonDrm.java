/*
 * Obtains DRM data for one comic chapter and blocks the calling thread until an asynchronous
 * callback records the outcome in the shared DrmState. requestToken builds signed form parameters,
 * merging in the type and vip code saved by an earlier success, and posts them. It then parses the
 * response; a token is saved as a decoded key file plus a JSON meta file before success is posted.
 * fetchDrm uses the same wait pattern with a DRMHelper path listener. DrmState is both the lock
 * and the result holder, so its state must be -1 before a call for the wait to happen.
 */
package app.cartoon;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.Map;

import account.login.BaseLoginRequest;
import app.drm.DrmPathListener;
import app.drm.DrmPaths;
import app.http.DownloadEventListener;
import app.http.FormRequest;
import app.util2.StringUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CartoonDrm {
    public static final int SOURCE_TYPE = 1;

    public static final String TOKEN_KEY = "token";
    public static final String MSG_TYPE_KEY = "msgtype";
    public static final String BOOK_ID_KEY = "bookId";
    public static final String DEV_ID_KEY = "devId";
    public static final String USER_NAME_KEY = "usrName";
    public static final String CHAPTER_ID_KEY = "chapterId";
    public static final String TYPE_KEY = "type";
    public static final String FID_KEY = "fid";
    public static final String VIP_CODE_KEY = "vipCode";


    public DrmState state;
    public String bookId;
    public int msgType;
    public int chapterId;
    public boolean encrypted;
    public String message;
    public int status;
    public int code;
    public String vipCode;
    public final String vipCodeName = "vipCode";
    public FormRequest httpRequest;

    public CartoonDrm(String bookId, int chapterId, boolean encrypted, DrmState state) {
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.encrypted = encrypted;
        this.state = state;
    }


    /**
     * Resets msgType to 0 and, if a meta file written by saveToken exists, reads msgtype and
     * vipCode from it. A parse failure is logged and leaves msgType at 0 and vipCode unchanged.
     * bookId must parse as an int, since this parseInt sits outside the try.
     */
    private void loadLocalDrmInfo() { // Load locally cached DRM metadata
        msgType = 0;
        String athFileName = DrmPaths.getChapterFilePath(Integer.parseInt(bookId), chapterId);

        if (FILE.isExist(athFileName)) {
            String jsonContent = FILE.read(athFileName);
            try {
                JSONObject drmMetaInfo = (JSONObject) new JSONTokener(jsonContent).nextValue();
                msgType = drmMetaInfo.optInt(MSG_TYPE_KEY);
                vipCode = drmMetaInfo.optString(vipCodeName);
            } catch (Exception exp) {
                LOG.E("CartoonDRM", "getDrmMsgTypeAndVipCode");

            }
        }
    }

    /**
     * signParams runs before type, fid and vipCode are put, so those three entries are added after
     * signing. vipCode is sent only when non-empty.
     */
    private Map<String, String> buildParams() {
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        params.put(BOOK_ID_KEY, bookId);
        params.put(CHAPTER_ID_KEY, String.valueOf(chapterId));
        params.put(DEV_ID_KEY, Util.urlEncode(DeviceInfor.getDeviceId()));
        params.put(USER_NAME_KEY, Account.getInstance().getUserName());
        BaseLoginRequest.signParams(params);
        loadLocalDrmInfo();
        params.put(TYPE_KEY, String.valueOf(msgType));
        params.put(FID_KEY, String.valueOf(34));
        if (!StringUtil.isEmpty(vipCode)) {
            params.put(VIP_CODE_KEY, vipCode);
        }
        return params;
    }

    /**
     * The listener maps a ready path to STATE_PATH_READY and an error to STATE_PATH_ERROR, and the
     * caller waits for either one.
     */
    public void fetchDrm() {
        DRMHelper driver = new DRMHelper();
        driver.setListener(new DrmPathListener() {
            @Override
            public void onPathReady(String filePath) {
                CartoonDrm.postResult(CartoonDrm.this, DrmState.STATE_PATH_READY, 0x1100, "");
            }

            @Override
            public void onPathError(String errorMsg) {
                CartoonDrm.postResult(CartoonDrm.this, DrmState.STATE_PATH_ERROR, 0, "");
            }
        });
        driver.requestTimeStamp();
        waitForResult();
    }

    public void requestToken() {
        Map<String, String> params = buildParams();

        // Event types other than 0 and 5 change no state, so waitForResult keeps waiting for a
        // later event.
        httpRequest = new FormRequest(new DownloadEventListener() {

            @Override
            public void onHttpEvent(int type, Object obj) {
                // 0: request failed, 5: response received
                switch (type) {
                    case 0:
                        String errorMsg = obj == null ? null : (String) obj;
                        CartoonDrm.postResult(CartoonDrm.this, DrmState.STATE_FAILED, -1, errorMsg);
                        break;
                    case 5:
                        String response = (String) obj;
                        String token = parseToken(response);
                        if (!TextUtils.isEmpty(token)) {
                            CartoonDrm.postResult(CartoonDrm.this, DrmState.STATE_SUCCESS, 0, "");
                        } else {
                            // Reached when parseToken saw a nonzero code or failed. By parameter
                            // order, DrmState.status receives msgType and DrmState.extra receives
                            // the server status.
                            setStateFull(DrmState.STATE_FAILED, code, message, msgType, status);
                        }
                        break;
                }
            }
        });
        httpRequest.post(URL.appendURLParamNoSign(URL.URL_DRM_TOKEN_CARTOON_DOWNLOAD), params);
        waitForResult();
    }

    /**
     * A code of 0 yields body.token and saves it, with type and vipCode read from the top level of
     * the response rather than from body. Any other code stores status and msg for the failure
     * path. A missing code or bad JSON is logged and returns null, leaving code at its earlier
     * value.
     */
    private String parseToken(String result) {
        String strToken = null;
        try {
            JSONObject json = new JSONObject(result);
            code = json.getInt("code");
            if (code == 0) {
                JSONObject body = json.getJSONObject("body");
                strToken = body.getString(TOKEN_KEY);
                int mstype = json.optInt(TYPE_KEY);
                String vipCode = json.optString(vipCodeName);
                saveToken(strToken, mstype, vipCode);
            } else {
                status = json.optInt("status");
                message = json.optString("msg");
            }

        } catch (Exception e) {
            e.printStackTrace();
            LOG.E("CartoonDRM", "parseDRMTokenType");
        }
        return strToken;
    }

    /**
     * Writes the Base64-decoded token to the page file, and a JSON of token, msgtype and vipCode
     * to the chapter meta file that loadLocalDrmInfo reads later. Returns true when no exception
     * is thrown.
     */
    private boolean saveToken(String strToken, int msgType, String vipCode) {
        boolean ret = false;
        try {
            byte[] drm = BASE64.decode(strToken);
            String authFileName = DrmPaths.getPageFilePath(Integer.parseInt(bookId), chapterId);
            FILE.writeFile(drm, authFileName);

            JSONObject drmJson = new JSONObject();
            drmJson.putOpt(TOKEN_KEY, strToken);
            drmJson.putOpt(MSG_TYPE_KEY, msgType);
            drmJson.putOpt(vipCodeName, vipCode);

            String metaInfoPath = DrmPaths.getChapterFilePath(Integer.parseInt(bookId), chapterId);
            ensureDir(metaInfoPath);
            FILE.writeFile(drmJson.toString().getBytes(), metaInfoPath);

            ret = true;
        } catch (Exception e) {
            LOG.e(e);
            LOG.E("CartoonDRM", "writeDrmFile");
        }
        return ret;
    }

    /**
     * Passes the part of the path before its last separator to FILE.createDir; a path without a
     * separator makes substring throw.
     */
    private void ensureDir(String filePath) {
        FILE.createDir(filePath.substring(0, filePath.lastIndexOf(File.separator)));
    }

    private static void postResult(CartoonDrm drm, int state, int resultCode, String resultMessage) {
        drm.setState(state, resultCode, resultMessage);
    }

    /**
     * Waits only if no result is set yet, so a callback that ran before this lock was taken is not
     * missed. wait releases the lock so that setState can take it.
     */
    private void waitForResult() {
        synchronized (state) {
            try {
                if (state.state == -1) {
                    state.wait();
                }
            } catch (InterruptedException e) {
                LOG.e(e);
            }
        }
    }

    /**
     * Shared between the requesting thread and the callback; a state of -1 means no result yet.
     */
    public static class DrmState {

        public static final int STATE_FAILED = 4;
        public static final int STATE_RUNNING = 1;
        public static final int STATE_SUCCESS = 2;
        public static final int STATE_PATH_ERROR = 3;
        public static final int STATE_PATH_READY = 5;
        public String resultMessage;
        public int state = -1;
        public int status;
        public int resultCode;
        public int extra;

        /**
         * Restores every field to -1 or empty, so that a reused state makes the next waitForResult
         * block again.
         */
        public void reset() {
            this.state = -1;
            this.resultCode = -1;
            this.resultMessage = "";
            this.status = -1;
            this.extra = -1;
        }
    }

    /**
     * Writes the result under the DrmState lock and notifies one waiter.
     */
    private void setState(int state, int resultCode, String resultMessage) {
        synchronized (this.state) {
            this.state.state = state;
            this.state.resultCode = resultCode;
            this.state.resultMessage = resultMessage;
            this.state.notify();
        }
    }

    private void setStateFull(int state, int resultCode, String resultMessage, int status, int extra) {
        synchronized (this.state) {
            this.state.state = state;
            this.state.resultCode = resultCode;
            this.state.resultMessage = resultMessage;
            this.state.status = status;
            this.state.extra = extra;
            this.state.notify();
        }
    }
}
