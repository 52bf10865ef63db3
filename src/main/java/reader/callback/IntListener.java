/*
 * Callback taking a single int value; declares type constants 1 and 2.
 */
package reader.callback;

public interface IntListener {
    int TYPE_FIRST = 1;
    int TYPE_SECOND = 2;

    void onInt(int value);
}
