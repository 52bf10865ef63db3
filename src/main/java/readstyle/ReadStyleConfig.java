/*
 * Loads a theme's colors and background image from a SharedPreferences file named after the theme
 * and keeps derived preview fields in step. The constructor reads each key with a fallback. The
 * background setters write the new value, then recompute the preview. Every write uses apply, so
 * it is queued and does not block the caller.
 */
package readstyle;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Config.Config_Read;

/**
 * 一套阅读主题的颜色与背景图, 按主题名存在 SharedPreferences 里; 没存过的内置主题用默认值.
 * 每个 set 方法立即保存.
 */
public class ReadStyleConfig {
    /**
     * The preferences file name is this prefix plus the theme name, for example
     * "read_style_user_store" for UserStoreConfig.
     */
    public static final String PREFS_PREFIX = "read_style_";
    public static final String KEY_USE_IMAGE = "useBackgroundImage";
    public static final String KEY_FONT_COLOR = "fontColor";
    public static final String KEY_BG_COLOR = "backgroundColor";
    public static final String KEY_IMAGE_PATH = "backgroundImagePath";

    public String name;
    public boolean useBackgroundImage;
    public int fontColor;
    public int backgroundColor;
    public String backgroundImagePath = "";
    /** 预览用: 有背景图时为 true, bitmapUrl 为图的路径; color 为背景色 */
    public boolean hasBitmap;
    public String bitmapUrl;
    public int color;

    public ReadStyleConfig(String name) {
        this.name = name;
        SharedPreferences sp = getPreferences();
        // The night theme gets fixed dark gray font and near-black background fallbacks. Every
        // other theme falls back to the Theme defaults.
        boolean night = Config_Read.THEME_NIGHT.equals(name);
        Config_Read.Theme defaults = new Config_Read.Theme();
        useBackgroundImage = sp.getBoolean(KEY_USE_IMAGE, defaults.useBgImg);
        fontColor = sp.getInt(KEY_FONT_COLOR, night ? Color.rgb(0x5e, 0x5e, 0x5e) : defaults.fontColor);
        backgroundColor = sp.getInt(KEY_BG_COLOR, night ? Color.rgb(0x12, 0x12, 0x12) : defaults.bgColor);
        backgroundImagePath = sp.getString(KEY_IMAGE_PATH, defaults.bgImgPath);
        // Runs after loading so the preview fields match the stored values.
        updatePreview();
    }

    public static ReadStyleConfig fromName(String name) {
        // A null name maps to the default theme.
        return new ReadStyleConfig(name == null ? Config_Read.THEME_DEFAULT : name);
    }

    /** 一个阅读样式对应的主题: 样式列表里登记的主题名, 找不到时样式 id 本身就是主题名 */
    public static ReadStyleConfig forStyleId(String styleId) {
        // The first registered style whose id matches and whose name is non-null wins. A null
        // styleId matches nothing and ends at the default theme.
        for (ReadStyleItem item : ConfigMgr.getInstance().getThemes().values()) {
            if (item != null && styleId != null && styleId.equals(item.styleId) && item.name != null) {
                return fromName(item.name);
            }
        }
        return fromName(styleId);
    }

    public SharedPreferences getPreferences() {
        // Looks up the preferences again on each call, so a change of name affects later reads and
        // writes.
        return APP.getAppContext().getSharedPreferences(PREFS_PREFIX + name, APP.getPreferenceMode());
    }

    private void updatePreview() {
        // A background image is shown only when the flag is set and the path is non-empty. Either
        // condition alone gives a color preview.
        hasBitmap = useBackgroundImage && backgroundImagePath != null && backgroundImagePath.length() > 0;
        bitmapUrl = hasBitmap ? backgroundImagePath : null;
        color = backgroundColor;
    }

    public void setUseBackgroundImage(boolean use) {
        useBackgroundImage = use;
        getPreferences().edit().putBoolean(KEY_USE_IMAGE, use).apply();
        updatePreview();
    }

    /**
     * No preview update here, because the preview fields depend only on the background settings.
     */
    public void setFontColor(int color) {
        fontColor = color;
        getPreferences().edit().putInt(KEY_FONT_COLOR, color).apply();
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
        getPreferences().edit().putInt(KEY_BG_COLOR, color).apply();
        updatePreview();
    }

    public void setBackgroundImagePath(String path) {
        // A null path is stored as an empty string, which makes hasBitmap false.
        backgroundImagePath = path == null ? "" : path;
        getPreferences().edit().putString(KEY_IMAGE_PATH, backgroundImagePath).apply();
        updatePreview();
    }
}
