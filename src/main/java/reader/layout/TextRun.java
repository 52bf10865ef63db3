/*
 * Plain holder for a labelled run's width and height.
 */
package reader.layout;

public class TextRun {
	public String label;
	public float width;
	public float height;
}
