/*
 * Runs a permission request in a screen with no layout. startRequest packs the request code,
 * rationale string id and permissions into the intent, and onCreate asks PermissionUtils to
 * request them. The answer is handed back to PermissionUtils by request code, then the activity
 * closes.
 */
package com.torbedor.iReader.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torbedor.iReader.app.APP;

import permission.PermissionUtils;

/**
 * 无界面的权限申请页：向系统申请权限，结果按请求码交回 PermissionUtils 后关闭
 */
public class PermissionActivity extends Activity {

    public static final String KEY_REQUEST_CODE = "requestCode";
    public static final String KEY_RATIONALE = "rationale";
    public static final String KEY_PERMISSIONS = "permissions";

    public static void startRequest(int requestCode, int rationaleStringRes, String[] permissions) {
        // The current activity is preferred as the context; when only the application context is
        // available, FLAG_ACTIVITY_NEW_TASK is needed to start an activity from it.
        Context context = APP.getCurrActivity() != null ? APP.getCurrActivity() : APP.getAppContext();
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        intent.putExtra(KEY_RATIONALE, rationaleStringRes);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // 重建时系统仍会回调上次的申请结果
            return;
        }
        Intent intent = getIntent();
        // A missing code reads as -1 and is still passed through to PermissionUtils.
        int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, -1);
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        // When requestPermissions reports false, an empty grant array is delivered at once and the
        // screen closes, so the waiting caller still gets exactly one callback.
        if (!PermissionUtils.requestPermissions(this, permissions, requestCode, intent.getIntExtra(KEY_RATIONALE, 0))) {
            PermissionUtils.onRequestPermissionsResult(requestCode, new int[0]);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtils.onRequestPermissionsResult(requestCode, grantResults);
        finish();
        overridePendingTransition(0, 0);
    }
}
