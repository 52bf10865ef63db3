/*
 * Plain holder for a piece of text with its size, bounds and style flags.
 */
package book;

/**
 * 文本绘制区域
 */
public class TextRange {
    public int width;
    public int height;
    public int start;
    public int end;
    public CharSequence text;
    public boolean isBold = false;
    public boolean isItalic = false;
}
