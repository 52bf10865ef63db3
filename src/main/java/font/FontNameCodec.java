/*
 * Reads a font file directly with RandomAccessFile. getFontName checks the sfnt version, scans the
 * table directory for the name and maxp tables, takes the glyph count from maxp and sets the
 * custom-font flag. It then has readName pick the best-scoring name record. The glyph count and
 * the flag are instance state reset on each call, so getVersion and isCustomFont must be read
 * after getFontName and before the next call.
 */
package font;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 读 TrueType/OpenType 字体文件的表: name 表里的字体名(优先简体中文, 其次英文),
 * maxp 表里的字形数(getVersion). 字形数不到 GB2312 的 6763 个汉字的 .ftf 字体是只含部分字的自定义字体.
 * getVersion/isCustomFont 说的是上一次 getFontName 读的文件.
 */
public class FontNameCodec {
    private static final int NAME_FULL = 4;
    private static final int NAME_FAMILY = 1;
    private static final int LANG_ZH_CN = 0x804;
    private static final int LANG_EN_US = 0x409;

    private long mGlyphCount;
    private boolean mCustomFont;

    /**
     * 不是可读的字体文件时为 null
     */
    public String getFontName(String fontPath) throws IOException {
        // Reset first, so a file that is missing, is not a font or fails midway reports 0 glyphs
        // and not custom.
        mGlyphCount = 0;
        mCustomFont = false;
        if (fontPath == null || !new File(fontPath).isFile()) {
            return null;
        }
        RandomAccessFile file = new RandomAccessFile(fontPath, "r");
        try {
            int sfnt = file.readInt();
            if (sfnt != 0x00010000 && sfnt != 0x4F54544F && sfnt != 0x74727565) { // 1.0, 'OTTO', 'true'
                return null;
            }
            int numTables = file.readUnsignedShort();
            long nameOffset = -1;
            long maxpOffset = -1;
            for (int i = 0; i < numTables; i++) {
                // The directory starts after the 12-byte offset table and holds 16-byte records:
                // tag, checksum, offset and length.
                file.seek(12 + i * 16);
                int tag = file.readInt();
                file.readInt(); // checksum
                // Masked so the offset is read as an unsigned 32-bit value.
                long offset = file.readInt() & 0xFFFFFFFFL;
                if (tag == 0x6E616D65) { // 'name'
                    nameOffset = offset;
                } else if (tag == 0x6D617870) { // 'maxp'
                    maxpOffset = offset;
                }
            }
            if (maxpOffset >= 0) {
                // Skips maxp's 4-byte version field to reach numGlyphs.
                file.seek(maxpOffset + 4);
                mGlyphCount = file.readUnsignedShort();
            }
            // For example, an ".ftf" file with 3000 glyphs is custom. The same file with 7000
            // glyphs, or a ".ttf" with 3000, is not.
            mCustomFont = fontPath.contains(".ftf") && mGlyphCount < 6763;
            return nameOffset < 0 ? null : readName(file, nameOffset);
        } finally {
            file.close();
        }
    }

    private String readName(RandomAccessFile file, long tableOffset) throws IOException {
        file.seek(tableOffset + 2);
        int count = file.readUnsignedShort();
        // The string storage offset is relative to the start of the name table.
        long strings = tableOffset + file.readUnsignedShort();
        String best = null;
        int bestScore = -1;
        for (int i = 0; i < count; i++) {
            // Records follow the 6-byte table header, 12 bytes each.
            file.seek(tableOffset + 6 + i * 12);
            int platform = file.readUnsignedShort();
            file.readUnsignedShort(); // encoding
            int language = file.readUnsignedShort();
            int nameId = file.readUnsignedShort();
            int length = file.readUnsignedShort();
            int offset = file.readUnsignedShort();
            if ((nameId != NAME_FULL && nameId != NAME_FAMILY) || (platform != 3 && platform != 1)) {
                continue;
            }
            // Language outweighs platform, which outweighs full name over family name. A Windows
            // zh-CN full name scores 1+2+8=11, and a Mac English family name 0+0+4=4. On a tie the
            // earlier record is kept.
            int score = (nameId == NAME_FULL ? 1 : 0) + (platform == 3 ? 2 : 0)
                    + (language == LANG_ZH_CN ? 8 : language == LANG_EN_US ? 4 : 0);
            if (score <= bestScore) {
                continue;
            }
            byte[] bytes = new byte[length];
            file.seek(strings + offset);
            file.readFully(bytes);
            // Windows names are decoded as UTF-16BE and Mac names as ISO-8859-1.
            String name = new String(bytes, platform == 3 ? "UTF-16BE" : "ISO-8859-1").trim();
            // Blank names don't take the slot, so a lower-scoring non-empty name can still win.
            if (name.length() > 0) {
                best = name;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * 字形数
     */
    public long getVersion() {
        return mGlyphCount;
    }

    public boolean isCustomFont() {
        return mCustomFont;
    }
}
