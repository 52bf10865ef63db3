/*
 * Callback that receives a single text String.
 */
package reader.callback;

public interface TextListener {
    public void onText(String text);
}
