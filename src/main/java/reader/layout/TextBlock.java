/*
 * Plain holder for chars stored as shorts, start and end indices, and text.
 */
package reader.layout;

public class TextBlock {
    public short[] chars;
    public int startIndex;
    public int endIndex;
    public String text;
}
