/*
 * Callback for drag motion with move or release codes and the MotionEvent.
 */
package reader.callback;

import android.view.MotionEvent;

public interface MotionListener {
    int ACTION_DRAG_MOVE = 1;
    int ACTION_DRAG_RELEASE = 2;
    void onMotion(int action, MotionEvent e );
}
