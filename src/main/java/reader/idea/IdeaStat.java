/*
 * Plain holder of an idea's type, start, end, position and privacy flag.
 */
package reader.idea;

public class IdeaStat {
	public int type;
	public int start;
	public int end;
	public double position;
	public boolean isPrivate;
}
