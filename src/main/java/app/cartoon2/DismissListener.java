/*
 * On dismiss, cancels every queue unless the confirm button has already set the shared flag, so
 * closing the dialog without confirming stops all downloads.
 */
package app.cartoon2;

import android.content.DialogInterface;

import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

public class DismissListener implements IDismissListener {

    public final WifiConfirmTask owner;

    public DismissListener(WifiConfirmTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog, Object which) {
        if (!owner.confirmed[0]) {
            owner.manager.cancelAll();
        }
    }
}
