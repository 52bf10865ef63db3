/*
 * Base for settings activities that refresh their list adapter when handler message 128 arrives
 * and show a network-error toast on message 131. A subclass must set adapter before message 128 is
 * handled, and must implement onDataUpdated, which runs after the adapter is notified. The
 * progress dialog is hidden on both messages and whenever the activity pauses.
 */
package com.torbedor.iReader.setting.ui;

import android.os.Message;
import android.view.View;
import android.widget.BaseAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;

public abstract class AbsActivitySetting extends ActivityBase implements View.OnClickListener, APP.ProgressCallback {

    public BaseAdapter adapter;

    @Override
    public void finish() {
        super.finish();
        // Called right after super.finish so that the slide-right animation is used for this exit.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean result = false;
        switch (msg.what) {
            case 128:
                getHandler().removeMessages(3);
                hideProgressDialog();
                adapter.notifyDataSetChanged();
                onDataUpdated();
                result = true;
                break;
            case 131:
                hideProgressDialog();
                APP.showToast(R.string.tip_internet_error);
                result = true;
                break;
            default:
                break;
        }
        if (result) {
            return true;
        } else {
            // Message ids not handled above fall through to ActivityBase.
            return super.handleMessage(msg);
        }
    }

    public abstract void onDataUpdated();

    @Override
    public void onPause() {
        super.onPause();
        hideProgressDialog();
    }
}
