/*
 * Plain holder for indent, paragraph spacing, line spacing and font name.
 */
package reader.layout;

public class LineStyle {
	public int indent;
	public int paragraphSpacing;
	public int lineSpacing;
	public String fontName;
}
