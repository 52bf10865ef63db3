/*
 * Callback receiving one int named second; declares type constants 1 and 2.
 */
package reader.callback;

public interface SecondIntListener {
    public final static int TYPE_FIRST = 1;
    public final static int TYPE_SECOND = 2;

    void onSecondInt(int second);

}
