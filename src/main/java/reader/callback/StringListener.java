/*
 * Callback that receives a single String value.
 */
package reader.callback;

public interface StringListener {
    public void onString(String string);
}
