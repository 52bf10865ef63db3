/*
 * Touch callback with an action code, MotionEvent, raw Y and timestamp.
 */
package reader.callback;

import android.view.MotionEvent;

public interface TouchListener {
    int ACTION_DRAG_MOVE = 1;
    int ACTION_DRAG_RELEASE = 2;

    void onTouch(int action, MotionEvent e, float rawY, long timestamp);
}
