package app.util2;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Fills text templates whose keys are written between markers, e.g. "$$name$$".
 */
public class TemplateHelper {

    public static final String MARK = "$$";

    /** keys found between pairs of mark in template, in order of first appearance */
    public static Set<String> findKeys(String template, String mark) {
        Set<String> keys = new LinkedHashSet<String>();
        if (template == null || mark == null || mark.length() == 0) return keys;
        int from = 0;
        while (true) {
            int s = template.indexOf(mark, from);
            if (s < 0) break;
            int e = template.indexOf(mark, s + mark.length());
            if (e < 0) break;
            keys.add(template.substring(s + mark.length(), e));
            from = e + mark.length();
        }
        return keys;
    }

    /** each $$key$$ of keys replaced by its value (empty when the map has none) */
    public static String fillTemplateWithKeys(String template, HashMap<String, String> values, Set<String> keys) {
        if (template == null) return null;
        String result = template;
        for (String key : keys) {
            String value = values == null ? null : values.get(key);
            result = result.replace(MARK + key + MARK, value == null ? "" : value);
        }
        return result;
    }

    /** each $$key$$ of the map replaced by its value */
    public static String fillTemplate(String template, HashMap<String, String> values) {
        if (template == null || values == null) return template;
        String result = template;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            result = result.replace(MARK + entry.getKey() + MARK, entry.getValue() == null ? "" : entry.getValue());
        }
        return result;
    }
}
