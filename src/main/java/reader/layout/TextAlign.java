/*
 * Lists alignments, with none meaning no explicit choice, and resolves an explicit value against a
 * default.
 */
package reader.layout;

public enum TextAlign {
	none, left, right, center;
	
	public TextAlign fallback(TextAlign explicit) {
		// A non-none explicit value wins, else this: left.fallback(center) gives center,
		// left.fallback(none) gives left.
		return explicit != none ? explicit : this; 
	}

    public boolean isLeft() { return this == left; }
    public boolean isRight() { return this == right; }
    public boolean isCenter() { return this == center; }
}
