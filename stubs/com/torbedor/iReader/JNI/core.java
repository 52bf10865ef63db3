// Stand-in for the native reading engine (the renderer .so is not rebuilt here): plain Java.
// Nothing is laid out or rendered; queries answer neutral values, text helpers pass text through (pinyin comes from pinyin4j),
// and the position helpers use Positon's own string form.
package com.torbedor.iReader.JNI;

import android.graphics.Bitmap;

import com.torbedor.iReader.JNI.engine.JNIGalleryImageInfo;
import com.torbedor.iReader.JNI.engine.ZLError;
import com.torbedor.iReader.JNI.parser.Positon;
import com.torbedor.iReader.JNI.runtime.JNIBookInfo;

import java.io.IOException;
import java.io.InputStream;

public class core {
    /** No native parser: book files cannot be read here (chapters only in the stand-in's own form, see readChap). */
    public static final int ERROR_NO_ENGINE = -1;

    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }

    /** The engine's pinyin table is pinyin4j's: each hanzi its first reading (lower case, no tone), other characters as they are. */
    public static String getPinYinStr(String str) {
        if (str == null) {
            return "";
        }
        net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat format = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
        format.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            String[] py = null;
            try {
                py = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
                // not with WITHOUT_TONE
            }
            sb.append(py != null && py.length > 0 ? py[0] : String.valueOf(c));
        }
        return sb.toString();
    }

    /** Simplified/traditional conversion needs the engine's tables: the text is returned as is. */
    public static String convertStrFanJian(String str, int mode) {
        return str;
    }

    /** A checked chapter's text (its CRC trailer cut off) is added to the end of an existing book file. */
    public static boolean appendChapFile(String bookPath, String chapPath, int bookId, ZLError error) {
        byte[] chap = readChap(chapPath);
        if (chap == null || !new java.io.File(bookPath).isFile()) {
            if (error != null) {
                error.code = ERROR_NO_ENGINE;
                error.msg = chap == null ? "chapter CRC error" : "no book file";
            }
            return false;
        }
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(bookPath, true)) {
            out.write(chap, 0, chap.length - 4);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The stand-in's chapter file: the text, then the CRC32 of the text (4 bytes, big-endian); null if unreadable or wrong. */
    private static byte[] readChap(String chapPath) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(new java.io.File(chapPath).toPath());
            java.util.zip.CRC32 crc = new java.util.zip.CRC32();
            crc.update(b, 0, Math.max(0, b.length - 4));
            return b.length >= 4 && (int) crc.getValue() == java.nio.ByteBuffer.wrap(b, b.length - 4, 4).getInt() ? b : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean appendEpubFile(String bookPath, String chapPath) {
        return false;
    }

    public static boolean checkEbk3ChapCRC(String filePath) {
        return readChap(filePath) != null;
    }

    public static boolean hasChap(String bookPath, int chapIndex) {
        return false;
    }

    public static boolean extractCover(String bookPath, String coverPath) {
        return false;
    }

    public static void setMemTime(String path) {
    }

    public static String createPosition(int chapIndex, int offset, boolean isEnd) {
        Positon p = new Positon();
        p.mChapIndex = chapIndex;
        p.mOffset = offset;
        return p.getPositionString();
    }

    public static int getPositionChapIndex(String position) {
        Positon p = Positon.parse(position);
        return p == null ? -1 : p.mChapIndex;
    }

    /** Negative, zero or positive as pos1 is before, at or after pos2; unreadable positions are equal. */
    public static int comparePosition(String pos1, String pos2) {
        Positon p1 = Positon.parse(pos1);
        Positon p2 = Positon.parse(pos2);
        if (p1 == null || p2 == null) {
            return 0;
        }
        return Long.compare(p1.getPositionLong(), p2.getPositionLong());
    }

    // ---- instance side: an engine with no book opened ----

    public JNIBookInfo getBookInfo() {
        return null;
    }

    public void applyConfigChange() {
    }

    public void onRefreshPage(boolean force) {
    }

    public void reloadTurnEffect() {
    }

    public void setConfigEnableFlag(int flag) {
    }

    public void setConfigEffectMode(int mode) {
    }

    public void setConfigIsVerticalLayout(boolean vertical) {
    }

    public void setConfigLanguage(int language) {
    }

    public void setConfigFontSize(int size) {
    }

    public void setConfigFontFamily(String family) {
    }

    public void setConfigFontEnFamily(String family) {
    }

    public void setConfigFontColor(int color) {
    }

    public void setConfigBg(int color, String imgPath, boolean useImg) {
    }

    public void setConfigPadding(int left, int top, int right, int bottom) {
    }

    public void setConfigLineSpacePer(float per) {
    }

    public void setConfigLineSpaceInnerPer(float per) {
    }

    public void setConfigSectSpacePer(float per) {
    }

    public void setConfigSectSpaceInnerPer(float per) {
    }

    public Object getCatalogItemCur() {
        return null;
    }

    public String getChapterNameCur() {
        return null;
    }

    public String getChapterNameByPageIndex(int pageIndex) {
        return null;
    }

    public String getChapterNameByPercent(float percent) {
        return null;
    }

    public int getBookPageCount() {
        return 0;
    }

    public int getPageIndexCur() {
        return -1;
    }

    public float getPositionPercent() {
        return 0f;
    }

    public boolean isDividePageFinished() {
        return false;
    }

    public boolean isTempChapterCur() {
        return false;
    }

    public boolean isPositionInCurPage(String position) {
        return false;
    }

    public JNIGalleryImageInfo getCurGalleryInfo(int galleryId) {
        return null;
    }

    public void setGalleryIndex(int galleryId, int index) {
    }

    public InputStream createResStream(String path) throws IOException {
        throw new IOException("native engine not available: " + path);
    }

    public Bitmap getBgBitmap() {
        return null;
    }

    public Bitmap getFontBitmap() {
        return null;
    }

    public boolean hasNextPageThisChap() {
        return false;
    }

    public boolean hasPrevPageThisChap() {
        return false;
    }

    public boolean onHighlightNextPage() {
        return false;
    }

    public boolean onHighlightPrevPage() {
        return false;
    }

    public boolean highlightPoint(float x, float y) {
        return false;
    }

    public boolean highlightSect(float x, float y) {
        return false;
    }

    public boolean highlightTo(float x, float y, boolean end) {
        return false;
    }

    public boolean highlightRect(float x1, float y1, float x2, float y2, boolean end) {
        return false;
    }
}
