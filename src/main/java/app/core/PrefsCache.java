/*
 * Holds the most recent comma-separated "preferences" list from a JSON object as a static array,
 * replacing it when the new list differs in length or in its sorted contents.
 */
package app.core;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * 缓存用户偏好列表
 */
public class PrefsCache {

    public static final String PREFS_NAME = "iReader_user_prefs";
    public static final String PREFS_CHANGE_ACTION = "iReader_user_prefs_change";

    public static String[] cachedPreferences;

    public static void updatePreferences(JSONObject json) {
        try {
            String preferences = json.optString("preferences", "");
            // An absent or empty field splits into one empty string, so the cache then holds [""]
            // rather than an empty array.
            String[] currentPreferences = preferences.split(",");

            if (cachedPreferences == null
                    || (currentPreferences != null && cachedPreferences.length != currentPreferences.length)) {
                cachedPreferences = currentPreferences;
                return;
            }

            // Both arrays are sorted in place, so after an equal comparison the cache is left
            // sorted; e.g. "b,a" then "a,b" leaves it as [a, b]. A Throwable, such as from a null
            // json, leaves the reference unchanged.
            Arrays.sort(currentPreferences);
            Arrays.sort(cachedPreferences);
            if (!Arrays.equals(currentPreferences, cachedPreferences)) {
                cachedPreferences = currentPreferences;
                return;
            }
        } catch (Throwable err) {
        }
    }

}
