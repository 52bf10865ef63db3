package app.view;

/**
 * Told by a tap detector when a double tap lands at (x, y) in view coordinates.
 */
public interface SizeListener {
    void onDoubleTap(int x, int y);
}
