/*
 * Runnable posted by runAfterWifiConfirm that shows the non-wifi download dialog on the current
 * activity. It wires a ConfirmListener and a DismissListener that share this task's flag, manager
 * and deferred action.
 */
package app.cartoon2;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;

public class WifiConfirmTask implements Runnable {

    public final boolean[] confirmed;
    public final CartoonDownloadManager manager;
    public final Runnable onConfirm;

    public WifiConfirmTask(CartoonDownloadManager manager, boolean[] confirmed, Runnable onConfirm) {
        this.manager = manager;
        this.confirmed = confirmed;
        this.onConfirm = onConfirm;
    }

    @Override
    public void run() {
        // Without a current ActivityBase no dialog appears, so the deferred action never runs and
        // nothing is cancelled.
        if (APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof ActivityBase)) {
            return;
        }

        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setListenerResult(new ConfirmListener(this));

        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().setDismissListener(new DismissListener(this));

        ((ActivityBase) APP.getCurrActivity()).getAlertDialogController().showDialog(APP.getCurrActivity(), APP.getString(R.string.warn_network_not_wifi), APP.getString(R.string.ask_tital), "\u53d6\u6d88", "\u7ee7\u7eed\u4e0b\u8f7d",

            true, true);
    }
}
