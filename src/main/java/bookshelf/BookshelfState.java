/*
 * Keeps shelf-wide flags in static fields and shows a pending phone-time warning at most once for
 * each time it is requested. setFragment retries the warning on the page it is given. showTimeTip
 * clears needTimeTip only when a dialog can actually be shown, so an attempt that cannot show it
 * leaves the flag set for a later try.
 */
package bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.lang.ref.WeakReference;

/**
 * 书架页的全局状态：是否有书架弹窗、是否暂停全局弹窗队列，以及“手机时间不正确”提示。
 */
public class BookshelfState {
    /** 书架自己的弹窗正在显示 */
    public static boolean isShowingDialog;
    /** 为 true 时全局弹窗队列不放出弹窗 */
    public static boolean isBlocked;
    /** 手机时间提示框正在显示 */
    public static boolean phoneTimeDialogShowing;
    /** 证书校验因手机时间出错，待提示 */
    public static boolean needTimeTip;

    /**
     * Held weakly so that the static field does not keep a closed page in memory.
     */
    private static WeakReference<BaseFragment> sFragment;

    /** 记录当前恢复的页面；有待提示的时间错误时在此页面上提示 */
    public static void setFragment(BaseFragment fragment) {
        sFragment = new WeakReference<>(fragment);
        if (needTimeTip) {
            showTimeTip(fragment);
        }
    }

    /** fragment 为空时用最近记录的页面 */
    public static void showTimeTip(BaseFragment fragment) {
        if (fragment == null && sFragment != null) {
            fragment = sFragment.get();
        }
        // With no fragment at all, this falls back to the current activity; a fragment that is not
        // attached gives null, and the warning waits for a later call.
        Activity activity = fragment != null ? fragment.getActivity() : APP.getCurrActivity();
        if (!needTimeTip || phoneTimeDialogShowing || !(activity instanceof ActivityBase) || activity.isFinishing()) {
            return;
        }
        // The flags change before the dialog is shown, so a second call while the dialog is up
        // returns early instead of stacking dialogs.
        needTimeTip = false;
        phoneTimeDialogShowing = true;
        final Activity host = activity;
        AlertDialogController controller = ((ActivityBase) activity).getAlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int eventCode, Object extend) {
                // Any event from the dialog frees the flag; only EVENT_OK opens the system date
                // settings.
                phoneTimeDialogShowing = false;
                if (eventCode == EVENT_OK) {
                    try {
                        host.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    } catch (Exception e) {
                        // 没有时间设置页时忽略
                    }
                }
            }
        });
        controller.showDialog(activity, APP.getString(R.string.phone_time_error_tip), APP.getString(R.string.phone_time_error_title));
    }
}
