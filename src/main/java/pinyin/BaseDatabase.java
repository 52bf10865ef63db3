/*
 * Splits text into one pinyin item per non-whitespace char, asking the reading engine about Han
 * characters and lowercasing everything else; the shared instance holds no state.
 */
package pinyin;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;

import java.util.ArrayList;

/**
 * 拼音查询: 把文字逐字拆成拼音项。汉字项(type 2)带全拼与首字母, 其它字符(type 1)的拼音就是字符本身(小写)。
 * 拼音表由阅读引擎提供(core.getPinYinStr)。
 */
public class BaseDatabase {
    public static final int TYPE_OTHER = 1;
    public static final int TYPE_HANZI = 2;

    public static class ColumnDef {
        public int type;
        public String pinyin;
        public String initial;

        public ColumnDef(int type, String pinyin) {
            this.type = type;
            this.pinyin = pinyin;
            // initial is the first letter of pinyin, or empty when pinyin is empty; "zhong" gives
            // "z".
            this.initial = TextUtils.isEmpty(pinyin) ? "" : pinyin.substring(0, 1);
        }
    }

    private static volatile BaseDatabase sInstance;

    public static BaseDatabase getInstance() {
        if (sInstance == null) {
            synchronized (BaseDatabase.class) {
                if (sInstance == null) {
                    sInstance = new BaseDatabase();
                }
            }
        }
        return sInstance;
    }

    public ArrayList<ColumnDef> query(String text) {
        ArrayList<ColumnDef> list = new ArrayList<>();
        // Null or empty text gives an empty list, never null.
        if (TextUtils.isEmpty(text)) {
            return list;
        }
        for (int i = 0; i < text.length(); i++) {
            // Work is per char, so a character outside the Basic Multilingual Plane arrives as two
            // surrogate chars, and each of them takes the non-Han branch.
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            String s = String.valueOf(c);
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN) {
                String py = core.getPinYinStr(s);
                // If the engine returns nothing, the character itself is the pinyin; otherwise the
                // reply is lowercased, so "Zhong" becomes "zhong".
                list.add(new ColumnDef(TYPE_HANZI, TextUtils.isEmpty(py) ? s : py.toLowerCase()));
            } else {
                // Other characters are kept as lowercase text: "A" gives "a", and "1" stays "1".
                list.add(new ColumnDef(TYPE_OTHER, s.toLowerCase()));
            }
        }
        return list;
    }
}
