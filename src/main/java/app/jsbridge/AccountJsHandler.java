/*
 * Carries out account requests from web pages. Each method reads named keys from a JSON object and
 * turns them into a native action: launching another app by package name, sending an SMS to bind a
 * phone or register automatically, storing login data, or opening LoginActivity to change a
 * password or bind a phone. The methods share no fields of their own. Shared state lives in
 * Account, SmsSender and the APP progress dialog, and the show and hide calls for that dialog are
 * split between each method and its callbacks. Failures end in a toast or a false return, not a
 * thrown exception.
 */
package app.jsbridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.util2.PackageUtil;
import app.util2.StringUtil;

import app.core.SmsSender;

import account.login.LaunchPurpose;
import account.login.LaunchSource;
import account.login.LoginTask;
import account.login.UserInfoCallback;

import org.json.JSONObject;

public class AccountJsHandler {

    /**
     * 判断app是否存在，启动听书
     */
    public static final void startListening(Activity activity, WebView webView,
                                            JSONObject jsonObject) {
        try {
            // getInt and getString throw JSONException when a key is missing or has the wrong
            // type, so any absent field lands in the catch below and only shows the failure toast.
            final int minVersion = jsonObject.getInt("minVersion");
            String packageName = jsonObject.getString("packageName");
            final String downloadUrl = jsonObject.getString("downloadUrl");
            String data = jsonObject.getString("data");
            // 打点上报是否已安装满足版本要求的听书应用
            boolean hasVersion = PackageUtil.hasPackageVersion(activity,
                    packageName, minVersion);
            ArrayMap<String, String> map = new ArrayMap<String, String>();
            // tg is 1 when hasPackageVersion accepts packageName with minVersion, and 0 otherwise;
            // the same flag then picks launching over loading downloadUrl.
            map.put("tg", hasVersion ? "1" : "0");
            BEvent.event("go_listening", map);
            if (hasVersion) {
                PackageUtil.launchWithParam(activity, packageName, data);
            } else {
                // WebView methods must run on the UI thread, so the download page load is posted
                // there instead of being called from the bridge's thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        webView.loadUrl(downloadUrl);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            APP.showToast("启动听书失败");
        }
    }

    /**
     * Returns true once the SMS request is started and the dialog is shown, and false if TailNo,
     * Command or ResultUrl is missing; the SMS outcome arrives later through the callback.
     */
    public boolean bindPhone(JSONObject object) {
        try {
            String tailNo = object.getString("TailNo");
            String command = object.getString("Command");
            String resultUrl = object.getString("ResultUrl");
            SmsSender.requestSendSms(tailNo, command, new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int code, Object msg) {
                    // The dialog is hidden on every result; code 1 forwards msg as message 13, and
                    // any other code shows the bind error toast.
                    APP.hideProgressDialog();
                    if (code == 1) {
                        APP.sendMessage(13, msg);
                    } else {
                        APP.showToast(R.string.app_bind_phone_num_error);
                    }
                }
            }, resultUrl, new Runnable() {
                @Override
                public void run() {
                    // The second callback passed to requestSendSms only hides the dialog.
                    APP.hideProgressDialog();
                }
            });
            APP.showProgressDialog(APP.getString(R.string.app_bind_phone_num), new APP.ProgressCallback() {
                @Override
                public void onCancel(Object args) {
                    // Cancelling the dialog calls releaseSmsState, which ties the dialog's
                    // lifetime to the pending SMS request.
                    SmsSender.releaseSmsState();
                }
            }, null);
            return true;
        } catch (Exception e) {
            LOG.E("json", "onBindPhone");
            return false;
        }
    }

    public void saveLoginData(JSONObject object) {
        String loginData = "";
        // A null object, or one whose text is empty, leaves loginData empty, and the check below
        // then skips the write.
        if (object != null && !object.toString().equals("")) {
            loginData = object.toString();
        }
        if (!StringUtil.isEmpty(loginData)) {
            Account.getInstance().setLoginData(loginData, false);
        }
    }

    public boolean autoRegister(JSONObject object) {
        try {
            String tailNo = object.getString("TailNo");
            String command = object.getString("Command");
            String redirectUrl = object.getString("RedirectUrl");
            String checkUrl = object.getString("CheckUrl");
            // The check and redirect URLs travel as one string joined by a pipe, so chk and rd
            // become chk|rd. Unlike bindPhone, the callback does not hide the dialog and no extra
            // Runnable is passed.
            SmsSender.requestSendSms(tailNo, command, new SmsSender.SmsResultCallback() {
                @Override
                public void onResult(int code, Object msg) {
                    // Code 1 forwards msg as message 16; any other code sends empty message 19.
                    if (code == 1) {
                        APP.sendMessage(16, msg);
                    } else {
                        APP.sendEmptyMessage(19);
                    }
                }
            }, checkUrl + "|" + redirectUrl, null);
            APP.showProgressDialog(APP.getString(R.string.app_auto_register), new APP.ProgressCallback() {
                @Override
                public void onCancel(Object args) {
                    SmsSender.releaseSmsState();
                }
            }, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void changePassword(final Activity activity, final JSONObject object) {
        // Without both a token and a user name, no request is made and only the please-login toast
        // appears.
        if (Account.getInstance().hasToken() && Account.getInstance().hasUserName()) {
            LoginTask loginTask = new LoginTask();
            loginTask.setCallback(new UserInfoCallback() {
                @Override
                public void onResult(boolean success, Bundle data) {
                    APP.hideProgressDialog();
                    if (success) {
                        LaunchSource from = LaunchSource.JSChangePwd;
                        LaunchPurpose purpose = LaunchPurpose.CHANGE_PWD;
                        // The phone number comes from the fetched user info and is added as
                        // LoginPhoneNum only when it is non-empty.
                        String phoneNum = data.getString("phone");
                        Intent intent = new Intent(activity, LoginActivity.class);
                        intent.putExtra("LauncherBy", from);
                        intent.putExtra("LauncherFor", purpose);
                        if (object != null) {
                            intent.putExtra("data", object.toString());
                        }
                        if (!TextUtils.isEmpty(phoneNum)) {
                            intent.putExtra("LoginPhoneNum", phoneNum);
                        }
                        // launchBindPhone uses the same request code and animations, so the
                        // caller's onActivityResult receives both flows under one code.
                        activity.startActivityForResult(intent, 28672);
                        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
                    } else {
                        // On failure, the errmsg value from data is shown when present; otherwise
                        // the generic network error toast is shown.
                        String msg = data.getString("errmsg");
                        if (TextUtils.isEmpty(msg)) {
                            APP.showToast(R.string.tip_net_error);
                        } else {
                            APP.showToast(msg);
                        }
                    }
                }

                @Override
                public void onStart() {
                    APP.showProgressDialog(APP.getString(R.string.progressing));
                }
            });
            // The fetch drives the callback: onStart shows the progress dialog, and onResult hides
            // it before branching.
            loginTask.fetchUserInfo();
        } else {
            APP.showToast(R.string.please_login);
        }
    }

    /**
     * Opens LoginActivity for phone binding directly, without the user-info fetch that
     * changePassword performs, and passes the page JSON as data when present.
     */
    public void launchBindPhone(Activity activity, JSONObject json) {
        LaunchSource from = LaunchSource.JSBindPhone;
        LaunchPurpose purpose = LaunchPurpose.BIND_PHONE;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LauncherBy", from);
        intent.putExtra("LauncherFor", purpose);
        if (json != null) {
            intent.putExtra("data", json.toString());
        }
        activity.startActivityForResult(intent,
                28672);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in,
                R.anim.options_panel_out);
    }
}
