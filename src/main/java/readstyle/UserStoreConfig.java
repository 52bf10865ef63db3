/*
 * Stores the user's custom theme under the fixed name "user_store", so it uses the same preference
 * keys as any other theme.
 */
package readstyle;

/**
 * 用户自己保存的自定义主题(自定义背景窗口的"重置"恢复到它).
 */
public class UserStoreConfig extends ReadStyleConfig {
    public static final String NAME = "user_store";

    public UserStoreConfig() {
        super(NAME);
    }

    public boolean hasStoredTheme() {
        // The constructor only reads, so this becomes true only after a color setter has written
        // one of the keys.
        return getPreferences().contains(KEY_FONT_COLOR) || getPreferences().contains(KEY_BG_COLOR);
    }
}
