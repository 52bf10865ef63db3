/*
 * Callback receiving the View on which an action happened.
 */
package reader.callback;

import android.view.View;

public interface ViewActionListener {
    void onViewAction(View v);
}
