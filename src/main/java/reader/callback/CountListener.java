/*
 * Callback receiving an int count; declares type constants 1 and 2.
 */
package reader.callback;

public interface CountListener {
    public final static int TYPE_FIRST = 1;
    public final static int TYPE_SECOND = 2;

    void onCount(int count);
}
