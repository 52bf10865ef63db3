/*
 * Sorts the app's current resource locale into simplified Chinese, traditional Chinese or other,
 * and answers whether text should be traditional, with other languages treated as simplified.
 */
package settings;

import android.content.res.Configuration;

import com.torbedor.iReader.app.APP;

import java.util.Locale;

public class LocaleUtil {

    // 简体中文
    public final static int LOCALE_SIMPLIFIED = 1;
    // 繁体中文
    public final static int LOCALE_TRADITIONAL = 2;
    // 其它语言
    public final static int LOCALE_OTHER = 3;

    // 获取客户端语言选项
    public static int getLocaleType() {
        // Locale.equals compares language, country and variant. zh_CN gives LOCALE_SIMPLIFIED,
        // zh_TW gives LOCALE_TRADITIONAL, and zh_HK or en_US stay LOCALE_OTHER.
        int localeType = LOCALE_OTHER;
        Configuration config = APP.getResources().getConfiguration();
        if (config.locale.equals(Locale.SIMPLIFIED_CHINESE)) { // 中国大陆简体中文
            localeType = LOCALE_SIMPLIFIED;
        } else if (config.locale.equals(Locale.TRADITIONAL_CHINESE) || config.locale.equals(Locale.TAIWAN)) { // 中国台湾繁体中文
            // 繁体可能是 Locale.TRADITIONAL_CHINESE("zh", "TW") 或 Locale.TAIWAN （zh_TW）
            localeType = LOCALE_TRADITIONAL;
        }
        return localeType;
    }

    public static boolean isTraditionalChinese() {
        // Only a locale classed as traditional returns true. For example, zh_HK is classed as
        // other, is then treated as simplified, and returns false.
        int localeType = getLocaleType();
        if (localeType == LOCALE_OTHER) { // 其他语言按简体处理
            localeType = LOCALE_SIMPLIFIED;
        }
        return localeType == LOCALE_TRADITIONAL;
    }
}
