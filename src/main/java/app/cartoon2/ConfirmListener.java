/*
 * Handles the wifi dialog's footer buttons: type 12 cancels every book's queue, type 11 records
 * the confirmation, sets wifiAllowed and runs the deferred action, and any other type does
 * nothing.
 */
package app.cartoon2;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class ConfirmListener implements IDefaultFooterListener {

    public final WifiConfirmTask owner;

    public ConfirmListener(WifiConfirmTask owner) {
        this.owner = owner;
    }

    @Override
    public void onEvent(int type, Object arg) {
        if (type == 12) {
            owner.manager.cancelAll();

        } else {
            boolean ok = (type == 11);
            if (ok) {
                owner.confirmed[0] = true;
                CartoonDownloadManager.wifiAllowed = true;

                // The confirmation is recorded before this check, so on state -1 the deferred
                // action is dropped but later commands still pass the gate.
                if (Device.getNetType() == -1) {
                    APP.showToast(R.string.reminder_update_fail);
                    return;
                }

                Runnable task = owner.onConfirm;
                if (task != null) {
                    task.run();
                }
            }
        }
    }
}
