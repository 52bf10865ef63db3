package app.util2;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtil {

    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    /** Longest title shown in full; longer ones end with an ellipsis. */
    private static final int TITLE_MAX_LEN = 12;

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isNullOrEmpty(String str) {
        return isEmpty(str);
    }

    public static boolean isEmptyOrNull(String str) {
        return isEmpty(str);
    }

    /** Also true for the text "null", which JSON optString gives for a null value. */
    public static boolean isEmptyNull(String str) {
        return isEmpty(str) || "null".equalsIgnoreCase(str);
    }

    /** true when null or only whitespace */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static String safeString(String str) {
        return str == null ? "" : str;
    }

    public static boolean isIpAddress(String str) {
        return str != null && IPV4.matcher(str).matches();
    }

    public static String formatTitle(String title) {
        if (title == null) return "";
        return title.length() > TITLE_MAX_LEN ? title.substring(0, TITLE_MAX_LEN) + "..." : title;
    }

    /** current out of total as a whole percent (0..100), "0" when total is not positive. */
    public static String getPercent(int total, int current) {
        if (total <= 0 || current <= 0) return "0";
        return String.valueOf(Math.min(100, (int) (current * 100L / total)));
    }

    /** Splits text into lines that fit maxWidth when drawn with paint; '\n' also breaks. */
    public static ArrayList<String> breakLines(Paint paint, String text, int maxWidth) {
        ArrayList<String> lines = new ArrayList<>();
        if (paint == null || isEmpty(text) || maxWidth <= 0) return lines;
        for (String para : text.split("\n", -1)) {
            int start = 0;
            if (para.length() == 0) {
                lines.add("");
                continue;
            }
            while (start < para.length()) {
                int count = paint.breakText(para, start, para.length(), true, maxWidth, null);
                if (count <= 0) count = 1;
                lines.add(para.substring(start, start + count));
                start += count;
            }
        }
        return lines;
    }
}
