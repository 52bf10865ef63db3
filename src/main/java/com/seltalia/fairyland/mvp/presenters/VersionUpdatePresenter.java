/*
 * Works apart from BasePresenter: it keeps one subscription of its own and reaches the activity
 * only through a weak reference. updateVersion sends the local version name and, on a successful
 * reply, compares it with the first upgrade entry, opening a dialog when the two differ. Calling
 * updateVersion again first disposes the previous check, so only the latest reply can open a
 * dialog.
 */
package com.seltalia.fairyland.mvp.presenters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.seltalia.fairyland.R;
import com.seltalia.fairyland.mvp.model.Version;
import com.seltalia.fairyland.net.RetrofitClient;
import com.seltalia.fairyland.ui.widgets.CustomDialogAsApple;
import com.seltalia.library.utils.ConstantUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import rx.Subscription;
import rx.schedulers.Schedulers;

/**
 * 检查版本更新：服务器最新版本与本地 versionName 不同则弹窗，强制更新时不能取消。
 */
public class VersionUpdatePresenter {

    private Subscription mSubscription;

    public void updateVersion(Activity activity) {
        if (activity == null) {
            return;
        }
        // Held weakly so that a slow reply does not keep a closed activity alive; the callback
        // re-reads it and stops if the activity is gone or finishing.
        final WeakReference<Activity> ref = new WeakReference<>(activity);
        final String localVersion = ConstantUtil.getVersionName(activity);
        Map<String, Object> vo = new HashMap<>();
        vo.put("version", localVersion);
        vo.put("platform", "android");
        dispose();
        mSubscription = RetrofitClient.getService().checkUpgrade(vo)
                .subscribeOn(Schedulers.io())
                .observeOn(RetrofitClient.MAIN_THREAD)
                .subscribe(response -> {
                    Activity a = ref.get();
                    if (a == null || a.isFinishing() || response == null || !response.isSuccess()) {
                        return;
                    }
                    Version version = response.getData();
                    if (version == null || version.getUpgrades() == null || version.getUpgrades().isEmpty()) {
                        return;
                    }
                    Version.UpgradesBean latest = version.getUpgrades().getFirst();
                    // Equal strings mean the app is up to date; for example, a local "1.3.0"
                    // against a latest "1.3.1" opens the dialog.
                    if (latest.getVersion() != null && !latest.getVersion().equals(localVersion)) {
                        // Either the reply-level force flag or the entry's forceflag of 1 makes
                        // this a forced update.
                        showUpdateDialog(a, latest, version.isForceUpgrade() || latest.getForceflag() == 1);
                    }
                }, Throwable::printStackTrace);
    }

    private void showUpdateDialog(final Activity activity, final Version.UpgradesBean upgrade, boolean force) {
        // A one-element array lets the listener, which is built before the dialog exists, reach
        // the dialog later to dismiss it.
        final CustomDialogAsApple[] holder = new CustomDialogAsApple[1];
        holder[0] = new CustomDialogAsApple(activity, new com.seltalia.fairyland.ui.widgets.DialogListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_btn_right) {
                    try {
                        // A null or unopenable url makes this throw, and catching it keeps the
                        // click from crashing the activity.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgrade.getUrl())));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!force && holder[0].isShowing()) {
                    holder[0].dismiss();
                }
            }
        });
        holder[0].setTitle("发现新版本 v" + upgrade.getVersion());
        holder[0].setContent(upgrade.getUpdatemsg() == null ? "" : upgrade.getUpdatemsg());
        holder[0].setLeft(force ? "" : "以后再说");
        holder[0].setRight("立即更新");
        // Cancelable only when the update is not forced; in that case onClick above also skips
        // dismissing.
        holder[0].setCancelable(!force);
        holder[0].show();
    }

    public void dispose() {
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mSubscription = null;
    }
}
