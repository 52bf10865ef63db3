/*
 * Callback that reports a view and its new checked state.
 */
package listener;

import android.view.View;

public interface OnCheckListener {
    void onCheck(View view, boolean checked);
}
