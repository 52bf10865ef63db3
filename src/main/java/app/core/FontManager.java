/*
 * Keeps two name-to-path maps of fonts, default and custom, built from the font directory, and
 * turns a font name into a Typeface loaded from assets or from a file. scanFontDir fills both maps
 * by reading each file's embedded name with FontNameCodec, renaming or deleting some files as it
 * goes. loadTypeface runs that scan on first use. getTypeface looks in the default map first and
 * falls back to the custom one. Both maps live on a lazily created singleton and are changed in
 * place by putFont.
 */
package app.core;

import android.graphics.Typeface;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import font.FontNameCodec;

/**
 * 字体管理：扫描字体目录，默认字体与自定义字体分别存入列表
 */
public class FontManager {

    public static final int TYPE_CUSTOM = 1;
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_OTHER = 2;
    /**
     * 2 MiB (2,097,152 bytes); scanFontDir deletes .ftf.ttf files of this size or smaller.
     */
    public static final int MAX_FILE_SIZE = 2 * 1024 * 1024;
    public static FontManager instance;
    public FontNameCodec codec = new FontNameCodec();
    public ArrayMap<String, String> defaultFonts = new ArrayMap();
    public ArrayMap<String, String> customFonts = new ArrayMap();

    /**
     * Compared with codec.getVersion(): custom fonts below it go to the custom map, and all other
     * fonts fall through to the delete-or-default branch.
     */
    public static final int VERSION_LIMIT = 6763;
    /**
     * Any type other than TYPE_CUSTOM, including TYPE_OTHER, selects the default map.
     */
    public ArrayMap<String, String> getFontMap(int type) {
        if (type == TYPE_CUSTOM) {
            return customFonts;
        }
        return defaultFonts;
    }

    public static FontManager getInstance() {
        if (instance == null) {
            instance = new FontManager();
        }
        return instance;
    }

    /**
     * Returns null for an empty name, an unknown name, the "系统默认" entry (its path is null) or a
     * load error.
     */
    public Typeface loadTypeface(String fontName, int type) {
        if (TextUtils.isEmpty(fontName)) {
            return null;
        }
        // The scan is lazy; since each scan adds "系统默认" to defaultFonts, this runs only until the
        // first scan.
        if (defaultFonts.size() < 1 && customFonts.size() < 1) {
            this.scanFontDir();
        }
        String path = getFontMap(type).get(fontName);
        if (path == null) {
            return null;
        }
        Typeface tf = null;
        try {
            // Paths starting with "fonts/" are asset paths; anything else is a file path from the
            // scan.
            if (path.startsWith("fonts/")) {
                tf = Typeface.createFromAsset(APP.getAppContext().getAssets(), path);
            } else {
                tf = Typeface.createFromFile(path);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return tf;
    }

    public void scanFontDir() {
        if (customFonts != null) customFonts.clear();
        if (defaultFonts != null) defaultFonts.clear();
        String fontPath = PATH.getFontDir();
        File fonts = new File(fontPath);
        if (fonts.exists()) {
            // The filter is used only for its side effects: it always returns false, so list()
            // yields nothing and only the maps matter. filePath and fontName are shared across
            // accept calls but are reassigned for each file.
            fonts.list(new FilenameFilter() {
                String filePath = null;
                String fontName = null;

                @Override
                public boolean accept(File dir, String filename) {
                    File file = new File(dir, filename);
                    if (file.isFile()) {
                        filePath = dir + "/" + filename;
                        try {
                            // getVersion and isCustomFont take no file argument and are read right
                            // after this call for the same file.
                            fontName = codec.getFontName(filePath);
                            if (fontName == null) {
                                return true;
                            }
                            long version = codec.getVersion();
                            if (codec.isCustomFont() && version < VERSION_LIMIT) {
                                // 旧版本字体文件,去掉 .ttf 后缀后归入自定义字体
                                if (filePath.endsWith(".ftf.ttf")) {
                                    // Drops only the trailing ".ttf", e.g. "/fonts/a.ftf.ttf"
                                    // becomes "/fonts/a.ftf", and the map stores the new path.
                                    String newFilePath = filePath.substring(0, filePath.length() - ".ttf".length());
                                    FILE.rename(filePath, newFilePath);
                                    filePath = newFilePath;
                                }
                                customFonts.put(fontName, filePath);
                            } else {
                                // 删除不超过 MAX_FILE_SIZE 的 .ftf.ttf 字体文件
                                if (filePath.endsWith(".ftf.ttf") && file.length() <= MAX_FILE_SIZE) {
                                    file.delete();
                                } else {
                                    // Larger .ftf.ttf files and every other file with a readable
                                    // name land here; an exception for one file skips just that
                                    // file.
                                    defaultFonts.put(fontName, filePath);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            });
        }
        // Added with a null path after each scan, so listFontNames includes it and getTypeface for
        // it yields null.
        if (defaultFonts != null) defaultFonts.put("系统默认", null);
    }

    /**
     * 分别尝试默认和自定义字体
     */
    public Typeface getTypeface(String fontName) {
        Typeface tf = loadTypeface(fontName, TYPE_DEFAULT);
        if (tf == null) {
            tf = loadTypeface(fontName, TYPE_CUSTOM);
        }
        return tf;
    }

    /**
     * Default names come before custom ones, and a name present in both maps appears twice.
     */
    public List<String> listFontNames() {
        ArrayList names = new ArrayList();
        names.addAll(defaultFonts.keySet());
        names.addAll(customFonts.keySet());
        return names;
    }

    /**
     * Returns a new map holding the same entries, or null when the selected map is empty.
     */
    public ArrayMap<String, String> copyFontMap(int type) {
        ArrayMap<String, String> source = getFontMap(type);
        if (source != null && !source.isEmpty()) {
            return new ArrayMap(source);
        }
        return null;
    }

    public void putFont(String fontName, String value, int type) {
        ArrayMap<String, String> source = getFontMap(type);
        source.put(fontName, value);
    }

    public void putFont(String fontName, String value) {
        putFont(fontName, value, TYPE_DEFAULT);
    }

    public boolean hasFont(String fontName) {
        return !TextUtils.isEmpty(fontName) && (defaultFonts.containsKey(fontName) || customFonts.containsKey(fontName));
    }

    /**
     * Passes the string itself to codec.getFontName, the same call the scan makes with a file
     * path; any Throwable is logged and "" returned.
     */
    public String decodeFontName(String encryptedFontName) {
        if (TextUtils.isEmpty(encryptedFontName)) {
            return "";
        }
        try {
            return this.codec.getFontName(encryptedFontName);
        } catch (Throwable err) {
            LOG.e(err);
        }
        return "";
    }

}
