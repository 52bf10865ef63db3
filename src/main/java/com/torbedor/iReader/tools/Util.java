/*
 * Static helpers shared across the reader: dp, sp and inch conversion through the display metrics
 * of a given or the application context, color math for night mode, null-tolerant view helpers,
 * click debouncing, local-day time math, query string building, reflection lookups that walk up
 * the class hierarchy, and copying uri content and images into files and the gallery. Mutable
 * static state (the shelf cell positions, the popup counter and the last click time) is shared by
 * every caller, and determinFirstPosition must run before determinSecondPosition. Most file and
 * uri failures come back as null or false rather than as exceptions.
 */
package com.torbedor.iReader.tools;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.http.NetConfig;
import app.plugin2.PluginLauncher;
import app.store.TaskMgr2;
import reader.idea.IdeaItem;

/**
 * 阅读器通用工具: 尺寸换算, 视图, 时间, 参数串, 反射, 打点等.
 */
public class Util {

    /** shared date for list rows; set it, then format with mDateFormatter */
    public static final Date mDate = new Date();
    public static final SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /** window positions of the first and second shelf cells, and the gap between cells */
    public static int[] position1 = new int[2];
    public static int[] position2 = new int[2];
    /**
     * Written only by determinSecondPosition, from position1 and position2.
     */
    public static int distance;

    /** 夜间模式的遮罩色 */
    private static final int NIGHT_SHADOW_COLOR = 0x66000000;
    /**
     * Default window in milliseconds for inQuickClick().
     */
    private static final long QUICK_CLICK_INTERVAL = 500;
    /**
     * encrypt masks each key char to its low five bits, so only those bits of the text ever flip.
     */
    private static final char[] ENCRYPT_KEY = "iReader".toCharArray();

    private static long mLastClickTime;
    /**
     * Number of popups shown and not yet dismissed; dismissPopupView keeps it at zero or above.
     */
    private static int mPopupViewCount;

    // ---------------- 尺寸 ----------------

    private static DisplayMetrics metrics(Context context) {
        // A null context falls back to the application context, so every converter that goes
        // through here accepts null.
        return (context == null ? APP.getAppContext() : context).getResources().getDisplayMetrics();
    }

    public static int dipToPixel(Context context, float dip) {
        // Truncates toward zero: at density 1.5, 1dp is 1.5 and becomes 1 px.
        return (int) (dip * metrics(context).density);
    }

    public static int dipToPixel(Resources res, float dip) {
        return (int) (dip * res.getDisplayMetrics().density);
    }

    /** rounded to the nearest pixel */
    public static int dipToPixel2(Context context, float dip) {
        // Adding 0.5 before the cast rounds to nearest for non-negative values: at density 1.5,
        // 1dp is 2.0 and becomes 2 px.
        return (int) (dip * metrics(context).density + 0.5f);
    }

    public static int dipToPixel2(float dip) {
        return dipToPixel2(APP.getAppContext(), dip);
    }

    public static float dipToPixel3(Context context, float dip) {
        return dip * metrics(context).density;
    }

    public static int spToPixel(Context context, float sp) {
        // scaledDensity includes the user's font size setting, so sp sizes grow with the system
        // font scale.
        return (int) (sp * metrics(context).scaledDensity + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return spToPixel(context, sp);
    }

    public static int inToPixel(Context context, float inch) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, inch, metrics(context));
    }

    public static float pixelToIn(Context context, int px) {
        // Uses the horizontal dpi, so a vertical length may convert slightly differently on
        // screens with unequal dpi.
        return px / metrics(context).xdpi;
    }

    public static int getStatusBarHeight() {
        Resources res = APP.getResources();
        // Looks the system dimen up by name; an id of 0 means the platform has none.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // Fallback of 24dp, rounded through dipToPixel2, when the dimen cannot be found.
        return id > 0 ? res.getDimensionPixelSize(id) : dipToPixel2(24);
    }

    /** height of the navigation bar below the app's window, 0 when there is none */
    public static int getBottomStatusHeight(Activity activity) {
        if (activity == null) return 0;
        DisplayMetrics real = new DisplayMetrics();
        DisplayMetrics app = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(real);
        activity.getWindowManager().getDefaultDisplay().getMetrics(app);
        // Real metrics cover the whole display and app metrics leave out system bars, so the
        // difference is the bar height; the clamp stops a negative result.
        return Math.max(0, real.heightPixels - app.heightPixels);
    }

    // ---------------- 颜色 ----------------

    /** the color with its alpha replaced by alpha (0..1) */
    public static int getAlphaColor(float alpha, int color) {
        // Alpha 0.5 gives round(127.5) = 128, that is 0x80 in the top byte, with the RGB bits of
        // color kept.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    /** ARGB interpolation between from (fraction 0) and to (fraction 1) */
    public static int getColor(float fraction, int from, int to) {
        // Each channel is interpolated separately and truncated: fraction 0.5 from 0 to 255 gives
        // 127.
        int a = (int) (Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction);
        int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * fraction);
        int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * fraction);
        int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction);
        return Color.argb(a, r, g, b);
    }

    /** hex color text (Integer.toHexString) with its alpha replaced: ("ff222222", "4C") -> "4C222222" */
    public static String colorChangeAlpha(String color, String alpha) {
        StringBuilder rgb = new StringBuilder(color == null ? "" : color);
        while (rgb.length() < 6) rgb.insert(0, '0');
        return alpha + rgb.substring(rgb.length() - 6);
    }

    /** the color under the night shadow */
    public static int getNightColor(int color) {
        // 0x66 is 102, so f is 0.4 and every RGB channel is scaled by 0.6: red 200 becomes 120,
        // while alpha is kept.
        float f = Color.alpha(NIGHT_SHADOW_COLOR) / 255f;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * (1 - f)),
                (int) (Color.green(color) * (1 - f)), (int) (Color.blue(color) * (1 - f)));
    }

    public static int getNightShadowColor() {
        return NIGHT_SHADOW_COLOR;
    }

    public static ColorFilter getNightModeColorFilter() {
        // SRC_ATOP lays the shadow only over pixels already drawn, leaving transparent areas
        // transparent.
        return new PorterDuffColorFilter(NIGHT_SHADOW_COLOR, PorterDuff.Mode.SRC_ATOP);
    }

    // ---------------- 视图 ----------------

    public static void showViews(View... views) {
        for (View v : views) {
            if (v != null) v.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(View... views) {
        for (View v : views) {
            if (v != null) v.setVisibility(View.GONE);
        }
    }

    /** content description, used by accessibility and UI tests to find the view */
    public static void setContentDesc(View view, String desc) {
        if (view != null) view.setContentDescription(desc);
    }

    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        if (activity != null) activity.overridePendingTransition(enterAnim, exitAnim);
    }

    public static void convertActivityFromTranslucent(Activity activity) {
        if (activity == null) return;
        // From R the public setTranslucent is used; earlier versions reach the hidden method by
        // reflection, where a missing method is skipped and any failure is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.setTranslucent(false);
            return;
        }
        try {
            Method m = getMethod(Activity.class, "convertFromTranslucent");
            if (m != null) m.invoke(activity);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static void closeHardwareAccelerated(View view) {
        if (view != null) view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public static void OpenHardwareAccelerated(View view) {
        if (view != null) view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public static void setPopupWindowLayoutType(PopupWindow popup, int type) {
        // setWindowLayoutType exists only from M, so on older versions the call does nothing.
        if (popup != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) popup.setWindowLayoutType(type);
    }

    /** side margins of a dialog body placed in the middle of the screen */
    public static void applyAlertDialogCenterMargin(View view) {
        if (view == null) return;
        int margin = dipToPixel2(20);
        view.setPadding(margin, view.getPaddingTop(), margin, view.getPaddingBottom());
    }

    public static void limitInputLength(EditText editText, int max) {
        if (editText != null) editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    }

    public static void setCursorColor(EditText editText, int color) {
        if (editText == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        // The cursor is 2dp wide and as tall as the text size.
        cursor.setSize(dipToPixel2(2), (int) editText.getTextSize());
        editText.setTextCursorDrawable(cursor);
    }

    public static int getVerticalBaseLineY(View view, Paint paint) {
        return UiUtil.getVerticalBaseLineY(view, paint);
    }

    /** puts the formatted count into the first TextView of the layout */
    public static void setNumText(ViewGroup layout, int num) {
        if (layout == null) return;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Only direct children are checked, and the loop ends after the first TextView gets
            // the text.
            if (layout.getChildAt(i) instanceof TextView) {
                ((TextView) layout.getChildAt(i)).setText(getFormatNum(num));
                return;
            }
        }
    }

    /** 12345 -> "1.2万", 9999 -> "9999" */
    public static String getFormatNum(int num) {
        // Negative counts are shown as "0".
        if (num < 10000) return String.valueOf(Math.max(num, 0));
        // 12345 gives 1.2345 and "1.2"; 10000 gives "1.0", trimmed to "1"; 99999 rounds to "10.0",
        // trimmed to "10万".
        String s = String.format(Locale.US, "%.1f", num / 10000f);
        if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
        return s + "万";
    }

    /** Records the window position of the first shelf cell. */
    public static void determinFirstPosition(View view) {
        // Must run before determinSecondPosition, which measures from this position.
        view.getLocationInWindow(position1);
    }

    /** Records the second shelf cell and the gap between the two cells. */
    public static void determinSecondPosition(View view) {
        view.getLocationInWindow(position2);
        // With x1 = 10, x2 = 130 and width 100 the gap is 20; overlapping cells give 0.
        distance = Math.max(0, position2[0] - position1[0] - view.getWidth());
    }

    public static void showPopupView() {
        mPopupViewCount++;
    }

    public static void dismissPopupView() {
        // Stays at zero if dismiss is called more often than show.
        if (mPopupViewCount > 0) mPopupViewCount--;
    }

    public static int getCurPopupViewCount() {
        return mPopupViewCount;
    }

    /** id of a resource for the host (the reader's resources are the host's) */
    public static int getHostId(int id) {
        return id;
    }

    public static int getNotificationIconId() {
        int icon = APP.getAppContext().getApplicationInfo().icon;
        // Falls back to a system download icon when the app info has no icon.
        return icon != 0 ? icon : android.R.drawable.stat_sys_download_done;
    }

    // ---------------- 手势 ----------------

    public static int calculateA2B(Point a, Point b) {
        // The squares are computed as doubles, so large coordinates cannot overflow int.
        return (int) Math.sqrt((double) (b.x - a.x) * (b.x - a.x) + (double) (b.y - a.y) * (b.y - a.y));
    }

    /** horizontal over vertical movement; large when the move is flat */
    public static float calculateGradient(Point a, Point b) {
        int dy = b.y - a.y;
        // A purely horizontal move gives Float.MAX_VALUE instead of dividing by zero.
        if (dy == 0) return Float.MAX_VALUE;
        return (float) (b.x - a.x) / dy;
    }

    /** eases the snap distance so short flings take proportionally longer */
    public static float distanceInfluenceForSnapDuration(float f) {
        // Maps f in 0..1 to sin((f - 0.5) · 0.15π): f = 0 gives about -0.233, 0.5 gives 0, 1 gives
        // about 0.233.
        f -= 0.5f;
        f *= 0.3f * Math.PI / 2.0f;
        return (float) Math.sin(f);
    }

    public static boolean inQuickClick() {
        return inQuickClick(QUICK_CLICK_INTERVAL);
    }

    /** true when called again within interval ms of the last accepted click */
    public static boolean inQuickClick(long interval) {
        long now = System.currentTimeMillis();
        // abs makes a clock set back within the window also count as quick. Rejected clicks leave
        // the mark unchanged, so with 500 ms, clicks at 0, 300 and 600 are accepted, rejected and
        // accepted.
        if (Math.abs(now - mLastClickTime) < interval) {
            return true;
        }
        mLastClickTime = now;
        return false;
    }

    public static void resetLastClickTime() {
        // A mark of 0 lets the next inQuickClick call through.
        mLastClickTime = 0;
    }

    // ---------------- 设备 ----------------

    public static boolean isRunningInOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isVivoPhone() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isAccountChanged(String userName) {
        // A null name counts as unchanged; any other name is compared with the signed-in account's
        // name.
        return userName != null && !userName.equals(Account.getInstance().getUserName());
    }

    // ---------------- 时间 ----------------

    public static long getServerTimeOrPhoneTime() {
        return DATE.getFixedTimeStamp();
    }

    /** Takes the server time from the response headers (a map holding "date"). */
    public static void setServerTimeFromHeader(Object headers) {
        if (!(headers instanceof Map)) return;
        // Header maps may keep the key in either case, so both spellings are tried.
        Object date = ((Map) headers).get("date");
        if (date == null) date = ((Map) headers).get("Date");
        if (!(date instanceof String) || ((String) date).length() == 0) return;
        try {
            // HTTP date format; Locale.US is needed to parse the English day and month names.
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            // Offset is server time minus local time: a server 2 s ahead stores +2000.
            NetConfig.serverTimeOffset = format.parse((String) date).getTime() - System.currentTimeMillis();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static int currentTimeSecond() {
        // Whole seconds since the epoch, narrowed to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** today as yyyyMMdd */
    public static int getCurrDate() {
        // Local date as an int, so days compare numerically.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** whether a yyyyMMdd date is today */
    public static boolean isToday(int date) {
        return date == getCurrDate();
    }

    public static boolean compareToday(long time, long now) {
        return getStartTimestamp(time) == getStartTimestamp(now);
    }

    /** start (00:00) of the day holding time */
    public static long getStartTimestamp(long time) {
        // Calendar.getInstance uses the default time zone, so day starts are local midnight and
        // compareToday compares local days.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public static String getyyyy_MM_dd(long time) {
        return getTimeFormatStr(new Date(time), "yyyy-MM-dd");
    }

    public static String getHH_mm(long time) {
        return getTimeFormatStr(new Date(time), "HH:mm");
    }

    public static String getTimeFormatStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    /** null when the text does not parse */
    public static Date stringToDate(String text, String pattern) {
        if (text == null) return null;
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text);
        } catch (Exception e) {
            return null;
        }
    }

    /** the time cut down to the precision of the pattern */
    public static Date transferLongToDate(String pattern, long time) {
        // Formatting and then parsing keeps only the fields in the pattern: "yyyy-MM-dd" drops the
        // time of day and gives local midnight. If the text cannot be parsed, the original time
        // comes back unchanged.
        Date date = stringToDate(getTimeFormatStr(new Date(time), pattern), pattern);
        return date == null ? new Date(time) : date;
    }

    /** today's reading time in seconds, club and audio books excluded */
    public static long getTodayReadingTime() {
        return TaskMgr2.getInstance().getTodayDuration(Account.getInstance().getUserName());
    }

    /** all reading time kept on this device in seconds: earlier days plus today */
    public static long getLocalAllReadingTime() {
        String user = Account.getInstance().getUserName();
        return (long) TaskMgr2.getInstance().getHistoryDuration(user) + TaskMgr2.getInstance().getTodayDuration(user);
    }

    // ---------------- 字符串 / 参数 ----------------

    public static String urlEncode(String s) {
        if (s == null) return "";
        try {
            // UTF-8 percent-encoding, with spaces becoming '+'; if encoding throws, the raw text
            // is returned.
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** url with the query text appended after '?' or '&' */
    public static String pinUrlParam(String url, String param) {
        if (url == null) url = "";
        if (param == null || param.length() == 0) return url;
        // "a" with "x=1" gives "a?x=1", "a?b=2" gives "a?b=2&x=1", and "a?" gives "a?x=1".
        if (url.endsWith("?") || url.endsWith("&")) return url + param;
        return url + (url.contains("?") ? "&" : "?") + param;
    }

    /** k=v&k2=v2 with keys sorted, values not encoded: the text that is signed */
    public static String getSortedParamStr(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        // TreeMap orders entries by key: {b=2, a=1} gives "a=1&b=2"; null values are written as an
        // empty string.
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) sb.append('&');
            sb.append(e.getKey()).append('=').append(e.getValue() == null ? "" : e.getValue());
        }
        return sb.toString();
    }

    public static String getUrledParamStr(Map<String, String> params) {
        return getUrledParamStr(params, null);
    }

    /** k=v&... URL-encoded, in map order, leaving out excludeKey */
    public static String getUrledParamStr(Map<String, String> params, String excludeKey) {
        StringBuilder sb = new StringBuilder();
        if (params == null) return "";
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with a null key and the excluded key are skipped.
            if (e.getKey() == null || e.getKey().equals(excludeKey)) continue;
            if (sb.length() > 0) sb.append('&');
            // urlEncode turns a null value into an empty string, so such a pair becomes "k=".
            sb.append(urlEncode(e.getKey())).append('=').append(urlEncode(e.getValue()));
        }
        return sb.toString();
    }

    public static int convertStr2Int(String s) {
        try {
            // " 12 " gives 12; null, empty, "1.5" or a value outside int range all give 0.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getMaxLenStr(String s, int max) {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** book name without 《》 quotes */
    public static String getClearBookName(String name) {
        return name == null ? "" : name.replace("《", "").replace("》", "");
    }

    /** file name with the characters file systems refuse replaced by '_' */
    public static String getLegalFileName(String name) {
        // Backslash, slash, colon, star, question mark, double quote, angle brackets, bar, CR and
        // LF are each replaced.
        return name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", "_");
    }

    /** "12.3M" for a size in bytes */
    public static String fastFileSizeToM(long size) {
        // 1048576 bytes per M: 1572864 bytes gives "1.5M".
        return String.format(Locale.US, "%.1fM", size / 1048576f);
    }

    public static String getLineItemKey(String name, int focusId) {
        return "mine_line_item_" + name + "_" + focusId;
    }

    public static String getConfigLineItemKey(int id, int focusId) {
        return "mine_config_line_item_" + id + "_" + focusId;
    }

    public static String makePluginUrl(String pluginId) {
        return PluginLauncher.getPluginUrl(pluginId);
    }

    /** chapter download url, chapId 1-based */
    public static String getBookChapTmpDownloadURL(int bookId, int chapId) {
        // Joined directly onto URL_CHAP_FEE, so the constant must end where the book id goes: book
        // 5, chapter 2 appends "5&cp=2&rt=3".
        return URL.URL_CHAP_FEE + bookId + "&cp=" + chapId + "&rt=3";
    }

    /**
     * Symmetric obfuscation of cached shelf text (XOR with a short key, within the same
     * UTF-16 plane): calling it twice gives the input back.
     */
    public static String encrypt(String s) {
        if (s == null) return null;
        char[] out = s.toCharArray();
        for (int i = 0; i < out.length; i++) {
            // Key char 'i' (0x69) masked to 0x09 turns 'A' (0x41) into 'H' (0x48); XOR with the
            // same key char again restores 'A'.
            out[i] = (char) (out[i] ^ (ENCRYPT_KEY[i % ENCRYPT_KEY.length] & 0x1F));
        }
        return new String(out);
    }

    public static int getResArrayIndex(Context context, int arrayId, String value) {
        // Match ignores case; -1 means the value is not in the array.
        String[] array = context.getResources().getStringArray(arrayId);
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value)) return i;
        }
        return -1;
    }

    public static String getResArrayValue(Context context, int arrayId, int index) {
        String[] array = context.getResources().getStringArray(arrayId);
        return index >= 0 && index < array.length ? array[index] : null;
    }

    public static void setSetting(SharedPreferences preferences, String key, String value) {
        // apply() commits in memory at once and writes to disk in the background.
        if (preferences != null) preferences.edit().putString(key, value).apply();
    }

    /** ideas sorted by their position in the chapter */
    public static void sortServerIdeaBeanList(ArrayList<IdeaItem> list) {
        if (list == null) return;
        Collections.sort(list, new Comparator<IdeaItem>() {
            @Override
            public int compare(IdeaItem a, IdeaItem b) {
                // Ascending by groupId; Collections.sort is stable, so ideas with equal groupId
                // keep their order.
                return Double.compare(a.groupId, b.groupId);
            }
        });
    }

    // ---------------- 打点 ----------------

    public static void clickEvent(EventMapData data) {
        // Null data is ignored; otherwise the data is sent as a map with the same extra arguments
        // as showEvent.
        if (data != null) BEvent.clickEvent(data.toMap(), true, null);
    }

    public static void showEvent(EventMapData data) {
        if (data != null) BEvent.showEvent(data.toMap(), true, null);
    }

    // ---------------- 反射 ----------------

    private static Field findField(Class<?> c, String name) {
        // Walks from the class up through its superclasses; the nearest declaration wins, so a
        // field shadowed lower down hides the one above.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                // setAccessible lets private and protected fields be read and written.
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the super class
            }
        }
        return null;
    }

    /** field value from the object's class or a super class; null when missing */
    public static Object getField(Object obj, String name) {
        if (obj == null) return null;
        try {
            Field f = findField(obj.getClass(), name);
            return f == null ? null : f.get(obj);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }

    /** sets the nearest field of that name; false when missing */
    public static boolean setField(Object obj, String name, Object value) {
        if (obj == null) return false;
        try {
            Field f = findField(obj.getClass(), name);
            if (f == null) return false;
            // A value of the wrong type, or null for a primitive field, throws; the exception is
            // caught and gives false.
            f.set(obj, value);
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /** sets the field of that name in every class of the hierarchy that declares one */
    public static void setFieldAllClass(Object obj, String name, Object value) {
        if (obj == null) return;
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // Unlike setField, every declaration on the way up is written, including shadowed
                // ones.
                f.set(obj, value);
            } catch (NoSuchFieldException e) {
                // not declared here
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /** accessible method from the class or a super class; null when missing */
    public static Method getMethod(Class<?> c, String name, Class<?>... types) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                // getDeclaredMethod needs exactly matching parameter types, so pass the declared
                // types rather than subclasses.
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // try the super class
            }
        }
        return null;
    }

    // ---------------- 文件 ----------------

    public static void close(Closeable c) {
        FILE.close(c);
    }

    public static void close(Cursor c) {
        // isClosed is checked so a cursor closed elsewhere is not closed again.
        if (c != null && !c.isClosed()) c.close();
    }

    public static String readString(String path) {
        return FILE.read(path);
    }

    /** the stream as UTF-8 text (closed afterwards); null on error */
    public static String readString(InputStream in) {
        if (in == null) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            // Decoding once at the end keeps multi-byte characters intact when they span two
            // buffer reads.
            return out.toString("UTF-8");
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(in);
        }
    }

    public static boolean writeString(String path, String content) {
        return FILE.writePathContent(path, content);
    }

    public static String readJson(String path) {
        return FILE.read(path);
    }

    // ---------------- 图片 / Uri ----------------

    /** where a captured page for this image url is kept */
    public static String getCapturedHtmlImagePath(String imageUrl) {
        // The MD5 hex of the url gives a fixed-length, file-safe name that is the same for the
        // same url; a null url gives "share_.jpg".
        return PATH.getCacheDir() + "share_" + MD5.getMD5(imageUrl) + ".jpg";
    }

    /** the copy of the image in the public pictures folder */
    public static String getGalleryImagePath(String path) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Same file name as the source, in an iReader folder under public Pictures, so a later
        // copy with that name replaces the earlier one.
        return new File(new File(dir, "iReader"), FILE.getName(path)).getAbsolutePath();
    }

    public static void copyImageToGallery(Context context, String path) {
        String target = getGalleryImagePath(path);
        if (FILE.copy(path, target)) {
            // Scanned only after a successful copy, so the media store lists the new file.
            MediaScannerConnection.scanFile(context, new String[]{target}, null, null);
        }
    }

    /** Writes the bitmap as JPEG to path; the path, or null when it could not be written. */
    public static String saveImageToTmp(Context context, String path, Bitmap bitmap) {
        if (bitmap == null || path == null) return null;
        FILE.createDirWithFile(path);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // JPEG at quality 90; if compress reports failure, null is returned.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? path : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            FILE.close(out);
        }
    }

    /** the whole page content of the web view drawn into a bitmap */
    public static Bitmap getWebViewBitmap(Context context, WebView webView) {
        int width = webView.getWidth();
        // Content height is in CSS pixels, so it is multiplied by the scale to get drawn pixels.
        int height = (int) (webView.getContentHeight() * webView.getScale());
        // Bitmap.createBitmap throws for a zero size, so an unlaid-out or empty view returns null
        // first.
        if (width <= 0 || height <= 0) return null;
        // RGB_565 has no alpha and uses half the memory of ARGB_8888; the white fill stands in for
        // transparent areas.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        webView.draw(canvas);
        return bitmap;
    }

    /** file path of a media content uri, null when the provider gives none */
    public static String parseUriFile(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Asks for the DATA column; a provider without it gives null or throws, and both end
            // in null.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        return null;
    }

    /** path of a FileProvider uri whose root path is "/" ("content://x/root/sdcard/a.txt") */
    public static String parseUriByFileProviderRoot(Uri uri) {
        String path = uri == null ? null : uri.getPath();
        if (path == null || !path.startsWith("/root/")) return null;
        // "/root/sdcard/a.txt" becomes "/sdcard/a.txt".
        String file = path.substring("/root".length());
        // Only a path that exists on disk is returned.
        return new File(file).exists() ? file : null;
    }

    /** Copies the content of the uri into dir under its display name; the copy's path or null. */
    public static String parseAndCopyUriFile(Context context, Uri uri, String dir) {
        String name = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            close(cursor);
        }
        if (name == null || name.length() == 0) {
            // Without a display name, the last segment of the uri is used as the file name.
            name = uri.getLastPathSegment();
        }
        if (name == null) return null;
        // dir is joined directly, so it must end with a separator; the name is cleaned of
        // characters file systems refuse.
        String target = dir + getLegalFileName(name);
        try {
            // If openInputStream returns null, FILE.copy returns false and the result is null;
            // FILE.copy closes the stream it is given.
            return FILE.copy(resolver.openInputStream(uri), target) ? target : null;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        }
    }
}
