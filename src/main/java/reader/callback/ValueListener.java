/*
 * Callback notified with a changed int value; declares type constants 1 and 2.
 */
package reader.callback;

public interface ValueListener {
    public final static int TYPE_FIRST = 1;
    public final static int TYPE_SECOND = 2;

    void onValueChanged(int value);
}
