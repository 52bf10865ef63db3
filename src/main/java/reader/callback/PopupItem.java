/*
 * Contract for a popup that can be shown, hidden, dismissed and released. It exposes its fragment,
 * visibility, dismissibility and an int priority, with states 1 to 6.
 */
package reader.callback;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

public interface PopupItem {
    int STATE_A = 1;
    int STATE_B = 2;
    int STATE_C = 3;
    int STATE_D = 4;
    int STATE_E = 5;
    int STATE_F = 6;

    void show();
    void hide();
    BaseFragment getFragment();
    void release();
    void dismiss();
    boolean isShowing();
    boolean isDismissible();
    int getPriority();

}
