/*
 * Builds the JSON bodies and signed request parameters for uploading reading time, and reads the
 * server's replies. Non-empty upload payloads are a one-element array holding an object with type
 * 6 and a data object. The data holds a history summary of feature totals (e1 to e3) and a d1
 * history array, plus per-date lists of book read times, all fetched from TaskMgr2. Before the
 * feature totals are used, bits for the current full-screen, night-mode and app-lock settings are
 * ORed in. The class also supplies the XOR routine that encodes and decodes the duration strings
 * ReadTask stores.
 */
package readtime;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;

import app.store.TaskMgr2;
import account.login.BaseLoginRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时长Json
 */
public class ReadUploadJson {
    /**
     * Each character is XORed with this value and cast to char, so only the low 16 bits of the
     * result are kept.
     */
    public final static int XOR_KEY = 0xd02163a;

    /**
     * -1 means not yet read. addReadTimeRecords loads it once from the readTimeUploadDays setting,
     * with a default of 7, and keeps it in this static field.
     */
    public static int uploadDays = -1; // 上传最新#天的数据

    public static final String KEY_P4 = "p4";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";
    public static final String KEY_CODE = "code";

    // 历史阅读时长
    public static final String KEY_D1 = "d1";
    public static final int TYPE_HISTORY = 6;
    public static final String KEY_HISTORY = "history"; // 历史数据

    // 具体记录
    public static final String KEY_BID = "bid"; // 书籍ID
    public static final String KEY_FORMAT = "format"; // 格式
    public static final String KEY_TIME = "time"; // 阅读时长
    public static final String KEY_RES_TYPE = "resType"; // 资源类型

    // 阅读特征列表
    public static final int FEATURE_1 = 1;
    public static final int FEATURE_2 = 2;
    public static final int FEATURE_3 = 3;
    public static final int FEATURE_4 = 4;
    public static final int FEATURE_5 = 5;
    public static final int FEATURE_6 = 6;
    public static final int FEATURE_7 = 7;
    public static final int FEATURE_8 = 8;
    public static final int FEATURE_9 = 9;  // 夜晚模式
    public static final int FEATURE_10 = 10;
    public static final int FEATURE_11 = 11;
    public static final int FEATURE_12 = 12;
    public static final int FEATURE_13 = 13;
    public static final int FEATURE_14 = 14; // APPlock
    public static final int FEATURE_15 = 15; // 全屏阅读
    public static final int FEATURE_16 = 16;
    public static final int FEATURE_17 = 17;
    public static final int FEATURE_18 = 18;
    public static final int FEATURE_19 = 19;
    public static final int FEATURE_20 = 20;
    public static final int FEATURE_21 = 21;
    public static final int FEATURE_22 = 22;
    public static final int FEATURE_23 = 23;
    public static final int FEATURE_24 = 24;

    public final static String KEY_USER_NAME = "user_name";
    public final static String KEY_ALIAS = "alias";

    /**
     * Keys for the first three feature-total words, in order; any words after the third are not
     * written.
     */
    public static final String[] DURATION_KEYS = {"e1", "e2", "e3"};


    public static Map<String, String> buildParams(String userName, String data) throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put(KEY_DATA, data);
        map.put(KEY_USER_NAME, userName);
        map.put(KEY_P4, Device.P4_PARAM);

        // The map is passed to BaseLoginRequest.signParams after all three entries are in place,
        // and that same map is returned.
        BaseLoginRequest.signParams(map);
        return map;
    }

    public static String buildUploadPayload(String account) throws Exception {
        JSONObject dataJson = new JSONObject();
        boolean history = addHistorySummary(account, dataJson);
        boolean record = addReadTimeRecords(account, dataJson);
        // The non-short-circuit | makes both helpers run and write into dataJson even when the
        // first one already found data.
        if (history | record) {
            return wrapPayload(dataJson);
        } else {
            return "";
        }
    }

    /**
     * Returns a payload when feature totals are nonzero, history exists, or getTodayDurationJson
     * gives entries for this user and book. The payload wraps the object holding that today array
     * under d1.
     */
    public static String buildPayloadForBook(String userName, String bid) throws Exception {
        JSONObject dataJson = new JSONObject();

        JSONObject daySummary = new JSONObject();

        long[] featuresAll = TaskMgr2.getInstance().queryFeatureTotals();
        setFeatureDefaults(featuresAll);
        boolean hasDurationData = false;

        for (int i = 0; i < featuresAll.length && i < DURATION_KEYS.length; i++) {
            dataJson.put(DURATION_KEYS[i], featuresAll[i]);
            if (!hasDurationData && featuresAll[i] != 0) {
                hasDurationData = true;
            }
        }

        JSONArray array = TaskMgr2.getInstance().getHistoryDurationJson(userName);
        if (array.length() > 0) {
            dataJson.put(KEY_D1, array);
            hasDurationData = true;
        }

        JSONArray todayBookArray = TaskMgr2.getInstance().getTodayDurationJson(userName, bid);
        daySummary.put(KEY_D1, todayBookArray);

        boolean needSend = hasDurationData || todayBookArray.length() > 0;
        return needSend ? wrapPayload(daySummary) : "";
    }

    // 判断是否成功
    public static boolean isSuccess(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        // Starts at -1, so a reply that fails to parse or has no integer code counts as failure;
        // only code 0 is success.
        int code = -1;
        try {
            code = new JSONObject(response).getInt(KEY_CODE);
        } catch (JSONException e) {

        }
        return code == 0;
    }

    public static String wrapPayload(JSONObject data) throws Exception {
        JSONArray typeJsonArray = new JSONArray();
        JSONObject typeBody = new JSONObject();
        typeBody.put(KEY_TYPE, TYPE_HISTORY);
        typeBody.put(KEY_DATA, data);
        typeJsonArray.put(typeBody);
        return typeJsonArray.toString();
    }

    public static JSONObject parseData(String response) {
        try {
            JSONArray jsonArray = new JSONArray(response);
            JSONObject fetchObj = jsonArray.optJSONObject(0);
            // An empty or non-array reply, or a first element that is not an object, ends in a
            // caught exception and returns null.
            return fetchObj.optJSONObject(KEY_DATA);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Writes the summary under history only when it holds data, and returns whether it did.
     * Because setFeatureDefaults runs first, an enabled setting alone makes word 0 nonzero and
     * counts as data.
     */
    public static boolean addHistorySummary(String account, JSONObject dataJson) throws Exception {
        JSONObject daySummary = new JSONObject();
        long[] featuresAll = TaskMgr2.getInstance().queryFeatureTotals();
        setFeatureDefaults(featuresAll);
        boolean hasDurationData = false;

        for (int i = 0; i < featuresAll.length && i < DURATION_KEYS.length; i++) {
            daySummary.put(DURATION_KEYS[i], featuresAll[i]);
            if (!hasDurationData && featuresAll[i] != 0) {
                hasDurationData = true;
            }
        }
        JSONArray array = TaskMgr2.getInstance().getHistoryDurationJson(account);
        // A non-empty history array also counts as data even when every feature total is zero.
        if (array.length() > 0) {
            daySummary.put(KEY_D1, array);
            hasDurationData = true;
        }

        if (hasDurationData) {
            dataJson.put(KEY_HISTORY, daySummary);
        }
        return hasDurationData;
    }

    /**
     * Returns false only when the map is empty; a non-empty map returns true even if no date had
     * records.
     */
    public static boolean addReadTimeRecords(String account, JSONObject dataJson) throws Exception {
        Map<String, List<ReadTask>> readTaskMap = TaskMgr2.getInstance().getTodayReadTimeMap(account);
        if (readTaskMap.size() == 0) {
            return false;
        }

        int day = 1;
        // Dates are taken in the map's iteration order, and each date with records uses one slot
        // of uploadDays. With the default of 7 and ten such dates, only the first seven are
        // written. Dates with empty lists use no slot.
        for (String date : readTaskMap.keySet()) {
            if (uploadDays == -1) {
                uploadDays = SPHelperTemp.getInstance().getInt("readTimeUploadDays", 7);
            }

            if (day > uploadDays) {
                break;
            }

            List<ReadTask> itemList = readTaskMap.get(date);
            if (itemList.size() > 0) {
                JSONObject readDay = new JSONObject();
                JSONArray readTimes = new JSONArray();
                // A failure while building one record is logged, and the day is still written with
                // the records added before the failure.
                try {
                    for (ReadTask task : itemList) {
                        JSONObject timeReport = new JSONObject();
                        timeReport.put(KEY_BID, task.bookId);
                        timeReport.put(KEY_FORMAT, task.format);
                        timeReport.put(KEY_TIME, task.readTime);
                        timeReport.put(KEY_RES_TYPE, TextUtils.isEmpty(task.resType) ? "" : task.resType);
                        readTimes.put(timeReport);
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                readDay.put(KEY_D1, readTimes);
                dataJson.put(date, readDay);
                day++;
            }
        }
        return true;
    }

    /**
     * Accepts ids 1 to 23 and returns the id itself as the 1-based bit number.
     */
    public static int featureBitPosition(int featureId) throws IllegalArgumentException {
        if (featureId <= 0 || featureId > 23) {
            throw new IllegalArgumentException("Feature ID Error");
        }
        return featureId;
    }

    /**
     * Every valid id maps to word 0, so all these features share histories[0].
     */
    public static int featureWordIndex(int featureId) throws IllegalArgumentException {
        if (featureId <= 0 || featureId > 23) {
            throw new IllegalArgumentException("Feature ID Error");
        }
        return 0;
    }

    /**
     * ORs the current setting bits into the array in place and leaves null or empty arrays alone.
     * Full screen sets 1L<<14 (16384), night mode 1L<<8 (256) and app lock 1L<<13 (8192), all in
     * word 0.
     */
    public static void setFeatureDefaults(long[] histories) {
        if (histories == null || histories.length == 0) {
            return;
        }
        boolean isFullScreen = ConfigMgr.getInstance().getReadConfig().mEnableFullScreenNextPage;
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        boolean isLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
        if (isFullScreen) {
            int featureFullScreen = FEATURE_15;
            int bitPos = featureBitPosition(featureFullScreen);
            int wordIndex = featureWordIndex(featureFullScreen);
            long feature = 1l << (bitPos - 1);
            if (wordIndex < histories.length) {
                histories[wordIndex] |= feature;
            }
        }

        if (isNightMode) {
            int night = FEATURE_9;
            int bitPos = featureBitPosition(night);
            int wordIndex = featureWordIndex(night);
            long feature = 1l << (bitPos - 1);
            if (wordIndex < histories.length) {
                histories[wordIndex] |= feature;
            }
        }

        if (isLock) {
            int lock = FEATURE_14;
            int bitPos = featureBitPosition(lock);
            int wordIndex = featureWordIndex(lock);
            long feature = 1l << (bitPos - 1);
            if (wordIndex < histories.length) {
                histories[wordIndex] |= feature;
            }
        }
    }

    /**
     * Applying it twice gives back the input, so it decodes what encodeIntText produces. A null
     * input throws NullPointerException.
     */
    public static String xorString(String input) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            result.append((char) (input.charAt(i) ^ XOR_KEY));
        }
        return result.toString();
    }

    /**
     * Gives the same result as xorString(String.valueOf(time)); for 125 it encodes the characters
     * 1, 2 and 5 in turn.
     */
    public static String encodeIntText(int time) {
        String timeText = String.valueOf(time);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < timeText.length(); i++) {
            result.append((char) (timeText.charAt(i) ^ XOR_KEY));
        }
        return result.toString();
    }
}
