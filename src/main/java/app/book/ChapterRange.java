/*
 * Plain holder pairing a text label with an array of page offsets.
 */
package app.book;

public class ChapterRange {
    public String label;
    public int[] pageOffsets;
}
