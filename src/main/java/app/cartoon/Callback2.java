/*
 * Callback receiving a state code, a CartoonBook and an error message.
 */
package app.cartoon;

public interface Callback2 {
    int STATE_THREE = 3;
    int STATE_ONE = 1;
    int STATE_FOUR = 4;
    int STATE_TWO = 2;
    void onResult(int state, CartoonBook helper, String errorMsg);
}
