/*
 * Helpers for the bookshelf sign-in area. It gives today's date string and the current user name,
 * which together key the stored sign data. It also builds default sign and digest objects and
 * turns a server reply into a NoticeList via Gson.
 */
package app.bookshelf.sign;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 书架签到区的小工具：日期/用户（签到数据按这两者存库）、默认数据、服务端签到数据解析。
 */
public class SignUtil {

    private static final String TAG = "BookshelfSign";

    public static void log(String msg) {
        LOG.I(TAG, msg);
    }

    /** 今天的日期，格式与签到表的 date 列一致 */
    public static String getToday() {
        // Locale.US keeps the digits and format the same on every device locale, so stored dates
        // compare equal.
        return new SimpleDateFormat(DBAdapter.SIGN_DATE_FORMAT, Locale.US).format(new Date());
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    /** 还没有取到服务端数据时用的本地数据：未签到，有网时会重新请求 */
    public static NoticeList getDefaultSignData() {
        NoticeList data = new NoticeList();
        // isDefault marks the data as local, so it is requested again once the network is
        // available.
        data.isDefault = true;
        data.signed = false;
        return data;
    }

    /** 取不到书摘时显示的默认条目（只有固定文字） */
    public static DigestData getDefaultDigest() {
        DigestData digest = new DigestData();
        digest.isDefault = true;
        return digest;
    }

    public static void setSignTip(NoticeList data, String tip) {
        // A null data object or an empty tip leaves everything unchanged, so an existing tip is
        // kept.
        if (data != null && !TextUtils.isEmpty(tip)) {
            data.tip = tip;
        }
    }

    /**
     * 服务端返回 {"code":0,"body":{...}}，body 的字段与 NoticeList 同名。code 非 0 或没有 body 时返回 null。
     */
    public static NoticeList parseSignData(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            JSONObject body = json.optJSONObject("body");
            // A missing code reads as -1 and is rejected like any other non-zero code.
            if (json.optInt("code", -1) != 0 || body == null) {
                return null;
            }
            NoticeList data = new Gson().fromJson(body.toString(), NoticeList.class);
            if (data != null) {
                // Forced to false after parsing, even if the body contained isDefault, so parsed
                // data is never treated as local.
                data.isDefault = false;
            }
            return data;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
