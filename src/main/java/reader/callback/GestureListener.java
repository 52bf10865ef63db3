/*
 * Callback receiving a gesture code, 1 or 2, and its MotionEvent.
 */
package reader.callback;

import android.view.MotionEvent;

public interface GestureListener {
    int ACTION_A = 1;
    int ACTION_B = 2;
    void onGesture(int gesture, MotionEvent e);
}
