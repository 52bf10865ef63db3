/*
 * Callback notified with a new index; declares type constants 1 and 2.
 */
package reader.callback;

public interface IndexListener {
    public final static int TYPE_FIRST = 1;
    public final static int TYPE_SECOND = 2;

    void onIndexChanged(int index);

}
