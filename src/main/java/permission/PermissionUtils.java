/*
 * Static helpers for Android runtime permissions, settings pages and the dialogs that explain a
 * refusal. The main path starts in requestPermissions: it filters out permissions already held,
 * stores the callback under a fresh request code and starts PermissionActivity.
 * onRequestPermissionsResult later resolves the request by that code. The checkPermissionWithTip
 * overloads wrap this path: they run the caller's work at once or after a grant, and on denial
 * show a settings dialog and log analytics events. One shared static currentDialog backs every
 * dialog, so at most one controller is reused at a time.
 */
package permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.PermissionActivity;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PermissionUtils {

    public static final String TAG = "PermissionUtils";
    public static final String READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final String SEND_SMS = Manifest.permission.SEND_SMS;
    public static final String READ_SMS = Manifest.permission.READ_SMS;
    public static final String CAMERA = Manifest.permission.CAMERA;
    public static final String USE_FINGERPRINT = Manifest.permission.USE_FINGERPRINT;
    public static final String READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    public static final String ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * Shared by showDialog and showPermissionDialogWithAction; each dismiss listener sets it back
     * to null, so the next call builds a fresh controller.
     */
    public static AlertDialogController currentDialog;
    public final static String[] storageAndPhonePermissions = new String[]{WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE};
    public final static String[] storagePermissions = new String[]{WRITE_EXTERNAL_STORAGE};
    /**
     * Shared empty result returned instead of null, so callers can iterate or check length without
     * a null test.
     */
    public static final String[] NO_PERMISSIONS = new String[0];
    /**
     * Source of request codes; each pending request takes the current value and increments it,
     * wrapping to negative past Integer.MAX_VALUE by Java int arithmetic.
     */
    public static int requestCodeCounter;
    /**
     * Maps each in-flight request code to its callback until onRequestPermissionsResult or
     * removeCallback removes it.
     */
    public static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();

    /**
     * Used when a caller passes a null callback; on denial it lists whichever of
     * storageAndPhonePermissions are still missing, whatever was actually requested.
     */
    public static PermissionCallback defaultCallback = new PermissionCallback() {
        @Override
        public void onResult(boolean permissionGranted) {
            if (!permissionGranted) {
                showPermissionDialog(getUngrantedPermissions(storageAndPhonePermissions));
            }
        }
    };

    public static boolean isSupported() {
        return true;
    }

    /**
     * Runtime permissions exist only from API 23, so most checks below treat older devices as
     * already granted.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public interface PermissionCallback{
        void onResult(boolean granted);
    }

    /**
     * Synchronized with onRequestPermissionsResult so the counter and the pending map change
     * together.
     */
    public synchronized static void requestPermissions(String[] permissions, int rationaleStringRes, PermissionCallback callback) {
        if (callback == null) callback = defaultCallback;
        // Below API 23, or with only null or empty names, there is nothing to ask and the callback
        // succeeds at once.
        if (!isMarshmallowOrLater() || isEmptyPermissions(permissions)) {
            notifyCallback(callback,true);
        } else {
            // Only missing permissions are requested. For example, [CAMERA, READ_SMS] with CAMERA
            // held asks for [READ_SMS] alone.
            String[] ungrantPermissions = getUngrantedPermissions(permissions);
            if (isEmptyPermissions(ungrantPermissions)) {
                notifyCallback(callback, true);
            }else{
                // With the counter at 0, this request gets code 0, is stored under it, and the
                // counter becomes 1.
                int requestCode = requestCodeCounter++;
                pendingCallbacks.put(requestCode, callback);
                PermissionActivity.startRequest(requestCode, rationaleStringRes, ungrantPermissions);
            }
        }
    }

    /**
     * An unknown or already-handled code yields a null callback, which notifyCallback ignores.
     */
    public synchronized static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        boolean granted = isAllGranted(grantResults);
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        // Removed before notifying, so a callback that starts a new request cannot be resolved
        // twice under the old code.
        pendingCallbacks.remove(requestCode);
        notifyCallback(callback, granted);
    }

    public static void removeCallback(PermissionCallback callback){
        // SparseArray matches values by reference, and only the first matching entry is removed.
        int index = pendingCallbacks.indexOfValue(callback);
        if (index > -1){
            pendingCallbacks.removeAt(index);
        }
    }

    public static boolean isAllGranted(int[] grantResults) {
        // Null or an empty array counts as denied, since an interrupted request delivers no results.
        if (grantResults == null || grantResults.length == 0) return false;
        // For example, [GRANTED, DENIED] stops at the second entry and returns false.
        boolean granted = true;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    public static void notifyCallback(PermissionCallback callback, boolean granted){
        // A null callback is skipped, so callers need no null check.
        if (callback != null) callback.onResult(granted);
    }

    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent();
        // API 9 and later open the app's details page through the package URI. Older releases need
        // the explicit settings activity, with the package passed under a version-specific extra
        // key.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", packageName, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            String extraKey = Build.VERSION.SDK_INT == 8 ? "pkg" : "com.android.settings.ApplicationPkgName";
            intent.setAction("android.intent.action.VIEW");
            intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
            intent.putExtra(extraKey, packageName);
        }
        // Launches from whatever context is given; NEW_TASK is set only on the API 9+ branch.
        context.startActivity(intent);
    }

    public static boolean isPermissionGranted(String permission) {
        if (!isMarshmallowOrLater()) {
            return true;
        }
        // A null or empty permission name counts as granted, which lets callers pass optional
        // names.
        return (TextUtils.isEmpty(permission)
                || (APP.getAppContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED));
    }

    /**
     * 无悬浮窗权限 打开设置页
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void openOverlaySettings() {
        // Launch failures are logged and swallowed, so callers never see an exception from opening
        // this page.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 无系统设置写入权限 打开设置页
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void openWriteSettingsPage() {
        // Follows the same pattern as openOverlaySettings, but for the write-settings page.
        try {
            Intent intent = new Intent();
            intent.setAction("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:" + APP.getPackageName()));
            APP.startActivity(intent);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static boolean checkCameraPermission(Runnable runnable) {
        // An empty position makes the analytics code fall back to the permission-based position.
        return checkCameraPermissionWithTip("", runnable);
    }

    public static boolean checkCameraPermissionWithTip(final String pos, Runnable runnable) {
        return checkPermissionWithTip(pos, CAMERA, APP.getString(R.string.zz_tip_msg_permission_request_camera), runnable);
    }

    public static boolean checkPermissionWithTip(final String permission, final String alterMsg, final Runnable runnable) {
        return checkPermissionWithTip("", permission, alterMsg, runnable);
    }

    /**
     * Supplies default dialog actions: OK opens the app settings page and logs a click with tg 1;
     * the other button logs tg 0. Both log the given position, or the mapped one when it is empty.
     */
    public static boolean checkPermissionWithTip(final String pos, final String permission, final String alterMsg, final Runnable runnable) {
        return checkPermissionWithTip(
                pos,
                permission,
                alterMsg,
                runnable,
                null,
                () -> {
                    openAppSettings(APP.getCurrActivity(), APP.getPackageName());
                    HashMap<String, String> param1 = new HashMap<String, String>();
                    param1.put("tg", "1");
                    param1.put("pos", TextUtils.isEmpty(pos) ? getPopupPosition(permission) : pos);
                    BEvent.event("usPe_popup_click",param1);
                },
                () -> {
                    HashMap<String, String> param2 = new HashMap<String, String>();
                    param2.put("tg", "0");
                    param2.put("pos", TextUtils.isEmpty(pos) ? getPopupPosition(permission) : pos);
                    BEvent.event("usPe_popup_click",param2);
                }
        );
    }

    /**
     * Returns true only when the permission is already held, after running runnable synchronously.
     * Otherwise it returns false at once, and runnable runs later only if the request is granted.
     */
    public static boolean checkPermissionWithTip(final String pos, final String permission, final String alterMsg, final Runnable runnable, final Runnable dialogShownCallback, final Runnable positiveCallback, final Runnable negativeCallback)
    {
        if (!isPermissionGranted(permission)) {
            requestPermissions(new String[]{permission}, 0, new PermissionCallback() {
                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    } else {
                        String title = APP.getString(R.string.permission_setting);
                        // Tags: EVENT_CANCEL does nothing, EVENT_OK runs positiveCallback, and any
                        // other tag runs negativeCallback.
                        showDialog(title, alterMsg, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                            @Override
                            public void onEvent(int tag, Object extend) {
                                if (tag == EVENT_CANCEL) {
                                    return;
                                }
                                Boolean isOk = tag == EVENT_OK;
                                if (isOk) {
                                    if (positiveCallback != null) {
                                        positiveCallback.run();
                                    }
                                } else {
                                    if (negativeCallback != null) {
                                        negativeCallback.run();
                                    }
                                }
                            }
                        });
                        if (dialogShownCallback != null) {
                            dialogShownCallback.run();
                        }
                        // Logged after the dialog call, so each denial that reaches this branch
                        // records one popup event.
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("pos", TextUtils.isEmpty(pos) ? getPopupPosition(permission) : pos);
                        BEvent.event("usPe_popup", param);
                    }
                }
            });
            return false;
        } else { // 已有权限
            if (runnable != null) {
                runnable.run();
            }
            return true;
        }
    }

    public static String getPopupPosition(String permission) {
        return mapPermissionToPosition(permission);
    }

    /**
     * SEND_SMS maps to "2" and CAMERA to "6". Any other permission, including null, gets an empty
     * position.
     */
    public static String mapPermissionToPosition(String permission) {
        String pos = "";
        if (SEND_SMS.equals(permission)) {
            pos = "2";
        } else if (CAMERA.equals(permission)) {
            pos = "6";
        }
        return pos;
    }

    /**
     * 无悬浮窗权限时弹框引导进入设置页
     *
     * @return 当前是否已有悬浮窗权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean requestOverlayPermission(Context context, final Runnable runnable, final Runnable cancelRunnable)
    {
        // A null context returns false before any dialog or event.
        if (context == null)
        {
            return false;
        }

        if (!hasOverlayPermission())
        {
            HashMap<String, String> param = new HashMap<String, String>();
            // Unlike runtime permissions, the overlay grant can only be changed on a settings
            // page, so the user is guided there.
            param.put("pos", "9");//悬浮窗
            BEvent.event("usPe_popup", param);
            String tip = APP.getString(R.string.zz_tip_msg_permission_request_overlay);
            String title = APP.getString(R.string.title_ask_permission_overlay);
            showDialog( title, tip, R.array.alert_btn_setting_permission, new IDefaultFooterListener() {
                @Override
                public void onEvent(int tag, Object extend) {
                    if(tag == EVENT_CANCEL) {
                        if (cancelRunnable != null){
                            cancelRunnable.run();
                        }
                        return;
                    }
                    Boolean isOk = tag == EVENT_OK;
                    if (isOk) {
                        openOverlaySettings();
                        HashMap<String, String> param2 = new HashMap<String, String>();
                        param2.put("tg", "1");
                        param2.put("pos", "9");
                        BEvent.event("usPe_popup_click",param2);

                        // Runs straight after the settings page is launched, not after the user
                        // returns, so the permission may still be missing when it runs.
                        if (runnable != null) {
                            runnable.run();
                        }
                    } else {
                        HashMap<String, String> param3 = new HashMap<String, String>();
                        param3.put("tg", "0");
                        param3.put("pos", "9");
                        BEvent.event("usPe_popup_click",param3);
                        if (cancelRunnable != null) {
                            cancelRunnable.run();
                        }
                    }
                }
            });

            // False means only that a dialog was requested, not that the user refused.
            return false;
        }
        else
        {
            return true;
        }
    }

    @TargetApi(23)
    public static boolean hasWriteSettingsPermission(final Context context) {

        if (!isMarshmallowOrLater()) {
            return true;
        }

        // On API 23 and later, a null context is treated as lacking the permission.
        return context != null
                && Settings.System.canWrite(context);

    }

    @TargetApi(23)
    public static boolean hasOverlayPermission() {

        if (!isMarshmallowOrLater()) {
            return true;
        }

        // The check uses the current activity, so with no activity in front it reports no
        // permission on API 23 and later.
        return APP.getCurrActivity() != null
                && Settings.canDrawOverlays(APP.getCurrActivity());

    }

    /**
     * Keeps only permissions that are not granted and for which the platform says a rationale
     * should be shown. Permissions never asked, or denied for good, are left out.
     */
    public static String[] findDeniedPermissions(Activity activity, String[] permissions) {
        if (isMarshmallowOrLater() && !isEmptyPermissions(permissions) && activity != null) {
            List<String> permissionList = new ArrayList<String>();
            for (String permission : permissions) {
                // Logging only; it queries both states once more before the real checks below.
                LOG.I("findDeniedPermissions","findDeniedPermissions permission:" + activity.checkSelfPermission(permission)+ " shouldShowRequestPermissionRationale:" + activity.shouldShowRequestPermissionRationale(permission));
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (activity.shouldShowRequestPermissionRationale(permission)) {
                        permissionList.add(permission);
                    }
                }
            }
            return permissionList.toArray(new String[permissionList.size()]);
        } else {
            return NO_PERMISSIONS;
        }
    }

    /**
     * Returns whether a system request was made. The platform delivers the result to the
     * activity's own onRequestPermissionsResult under requestCode.
     */
    public static boolean requestPermissions(Activity activity, String[] deniedPermissions, int requestCode, int rationaleStringRes){
        if (activity == null) return false;
        boolean isRequest = !isEmptyPermissions(deniedPermissions);
        if (isRequest){
            showRationale(activity, deniedPermissions, rationaleStringRes);
            activity.requestPermissions(deniedPermissions, requestCode);
        }
        return isRequest;
    }

    /**
     * Returns true as soon as any one permission needs a rationale. An empty argument list returns
     * false.
     */
    public static boolean shouldShowRationale(Activity activity, String... perms){
        for(String perm : perms) {
            if(activity.shouldShowRequestPermissionRationale(perm))
                return true;
        }
        return false;
    }

    /**
     * Empty means null, zero length, or only null or "" entries. For example, [null, ""] is empty,
     * but [null, CAMERA] is not.
     */
    public static boolean isEmptyPermissions(String[] permissions){
        if (permissions == null || permissions.length == 0) return true;
        for (String permission : permissions){
            if (permission != null && !"".equals(permission)) return false;
        }
        return true;
    }

    public static String[] getUngrantedPermissions(String[] permissions){
        // Returns the shared empty array below API 23 or for empty input. Null entries are dropped
        // because isPermissionGranted treats them as granted.
        if (!isMarshmallowOrLater() || isEmptyPermissions(permissions)) return NO_PERMISSIONS;
        ArrayList<String> list = new ArrayList<>();
        for (String permission : permissions){
            if (!isPermissionGranted(permission)) list.add(permission);
        }
        return list.toArray(new String[list.size()]);
    }

    public static boolean isDialogShowing(){
        return (null != currentDialog) && currentDialog.isShowing();
    }

    /**
     * 显示弹框
     */
    public static void showDialog(String title, String msg, int ok_cancel, IDefaultFooterListener result) {
        // Without a foreground activity, nothing is shown and the listener is never called.
        if (APP.getCurrActivity() == null) {
            return;
        }
        if (null == currentDialog) {
            currentDialog = new AlertDialogController();
        }
        // The reused controller takes this call's listener, replacing the one set by any earlier
        // dialog.
        currentDialog.setListenerResult(result);
        currentDialog.setDismissListener(new IDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog, Object extend) {
                setCurrentDialog(null);
            }
        });
        currentDialog.showDialog(APP.getCurrActivity(), msg, title, ok_cancel);
    }

    public static void showRationale(Activity activity, String[] permissions, int rationaleStringRes){
        if (rationaleStringRes == 0) return;
        for (String permission : permissions) {
            if (activity.shouldShowRequestPermissionRationale(permission)) return;
        }
    }

    public static void showPermissionDialog(String[] permissions) {
        showPermissionDialogWithAction(permissions, null);
    }

    public static void showPermissionDialogWithAction(String[] permissions, final Runnable action) {
        // A non-null action runs in place of the dialog and returns, so no dialog or event is
        // produced.
        if (action != null) {
            action.run();
            return ;
        }
        if (permissions == null || permissions.length == 0) return;
        if (null == APP.getCurrActivity()) return;
        if (null == currentDialog) {
            currentDialog = new AlertDialogController();
        }
        // If a dialog is already on screen, this returns before replacing its listeners, so the
        // visible dialog keeps its own actions.
        if (currentDialog.isShowing()) {
            return;
        }
        currentDialog.setListenerResult(new IDefaultFooterListener() {

            @Override
            public void onEvent(int tag, Object extend) {
                Boolean isSetting = tag == EVENT_OK;
                if (isSetting) {
                    if (action != null) {
                        action.run();
                    } else {
                        // Opens the app settings page, logs a click, then kills the app's own
                        // process, so the app restarts fresh and re-reads its permissions.
                        openAppSettings(APP.getCurrActivity(),
                                APP.getPackageName());
                        HashMap<String, String> param = new HashMap<String, String>();
                        param.put("tg", "1");
                        param.put("pos", "1");
                        BEvent.event("usPe_popup_click",param);
                        android.os.Process
                                .killProcess(android.os.Process.myPid());
                    }
                } else {
                    // Any button other than OK exits the app, so this dialog is a hard stop until
                    // the permissions are granted.
                    APP.onAppExit();
                }
            }
        });
        currentDialog.setDismissListener(new IDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog, Object extend) {
                setCurrentDialog(null);
            }
        });

        String title = APP.getString(R.string.zz_dialog_permission_title);
        // Builds the body by hand: one intro line, then two lines per storage or phone permission.
        // Other permissions add nothing; for example, [WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE]
        // yields five text lines.
        LinearLayout vcontent = new LinearLayout(APP.getAppContext());
        vcontent.setOrientation(LinearLayout.VERTICAL);
        Util.applyAlertDialogCenterMargin(vcontent);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView v = new TextView(APP.getAppContext());
        String msg = APP.getString(R.string.zz_tip_msg_permission_text);
        v.setText(msg);
        v.setTextColor(0xa6222222);
        v.setTextSize(16);
        vcontent.addView(v, params);

        for (String permission : permissions) {
            if (READ_EXTERNAL_STORAGE.equals(permission)
                    || WRITE_EXTERNAL_STORAGE.equals(permission)) {
                {
                    v = new TextView(APP.getAppContext());
                    String permisionSdcardText = APP
                            .getString(R.string.zz_tip_msg_permission_sdcard);
                    v.setText(permisionSdcardText);
                    v.setTextColor(0xff101010);
                    v.setTextSize(16);
                    vcontent.addView(v, params);
                }
                {
                    v = new TextView(APP.getAppContext());
                    String permisionSdcardText = APP
                            .getString(R.string.zz_tip_msg_permission_sdcard1);
                    v.setText(permisionSdcardText);
                    v.setTextColor(0xa6222222);
                    v.setTextSize(16);
                    vcontent.addView(v, params);
                }
            } else if (READ_PHONE_STATE.equals(permission)) {
                {
                    v = new TextView(APP.getAppContext());
                    String permisionSdcardText = APP.getString(R.string.zz_tip_msg_permission_phone);
                    v.setText(permisionSdcardText);
                    v.setTextColor(0xff101010);
                    v.setTextSize(16);
                    vcontent.addView(v, params);
                }
                {
                    v = new TextView(APP.getAppContext());
                    String permisionSdcardText = APP
                            .getString(R.string.zz_tip_msg_permission_phone1);
                    v.setText(permisionSdcardText);
                    v.setTextColor(0xa6222222);
                    v.setTextSize(16);
                    vcontent.addView(v, params);
                }
            }

        }

        String positiveButton = APP.getString(action != null?R.string.dialog_i_know:R.string.dialog_forward_start);
        currentDialog.showDialog(APP.getCurrActivity(), vcontent, title, "",
                positiveButton, false, false);
        HashMap<String, String> param = new HashMap<String, String>();
        param.put("pos", "1");
        // Logs the popup with position "1", the same position used by this dialog's settings click
        // event.
        BEvent.event("usPe_popup", param);
    }

    /**
     * Returns the value just stored, so callers can assign and use it in one expression.
     */
    public static AlertDialogController setCurrentDialog(AlertDialogController dialog) {
        currentDialog = dialog;
        return currentDialog;
    }
}
