/*
 * Gives each business activity the BaseView loading dialog, the application accessor and a
 * settings prompt for denied permissions. One LoadingDialog is created on first use and reused,
 * and onDestroy dismisses it before the base class tears down.
 */
package com.seltalia.fairyland.ui.activitys.base;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.seltalia.fairyland.MintsApplication;
import com.seltalia.fairyland.mvp.views.BaseView;
import com.seltalia.fairyland.ui.widgets.LoadingDialog;
import com.seltalia.library.base.BaseAppCompatActivity;

/**
 * 业务 Activity 基类：加载框、提示和缺少权限时的设置引导
 */
public abstract class BaseActivity extends BaseAppCompatActivity implements BaseView {

    protected LoadingDialog progressDialog;

    @Override
    public void showLoading(String msg) {
        // A finishing activity gets no dialog, since its window is going away.
        if (isFinishing()) {
            return;
        }
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this);
        }
        // The text is updated on every call, so a second showLoading while the dialog is visible
        // only changes the message.
        progressDialog.setLoadText(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public MintsApplication getBaseApplication() {
        return (MintsApplication) getApplication();
    }

    /**
     * 权限被拒绝时提示去系统设置里开启
     */
    protected void showMissingPermissionDialog(String permissionName) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("当前应用缺少" + permissionName + "权限，请点击\"设置\"-\"权限\"打开所需权限。")
                .setNegativeButton("取消", (dialog, which) -> dialog.dismiss())
                .setPositiveButton("设置", (dialog, which) -> {
                    // The package: URI opens this app's details page in system settings, where the
                    // user can grant the permission named in the message.
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .show();
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog from outliving the activity's window.
        hideLoading();
        super.onDestroy();
    }
}
