package reader.callback;

import android.view.MotionEvent;

/**
 * Receives one of two motion action codes together with its MotionEvent.
 */
public interface MotionListener {
    int ACTION_A = 1;
    int ACTION_B = 2;
    void onMotion(int action, MotionEvent e );
}
