/*
 * Shows the account-security screen with rows for binding a phone, changing the password and
 * opening the security center. onCreate calls setupPreferences, which inflates the XML, finds the
 * rows, attaches listeners and starts a LoginTask query. The query's callback sets phoneBound and
 * updates the bind-phone row on the UI thread, and phoneBound then decides whether a click on that
 * row starts phone binding. The security center requires a login. When the user is logged out, a
 * login screen opens with the ACCOUNTSAFE source, and onActivityResult opens the center once that
 * login succeeds. rebuildPreferences clears the screen and runs the setup again, which fetches the
 * phone status again.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import app.jsbridge.AccountJsHandler;

import account.login.LaunchSource;
import account.login.LoginTask;
import account.login.UserInfoCallback;

public class FragmentSettingAccountSafe extends AbsFragmentSetting
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    public PreferenceItem bindPhone;
    public PreferenceRightIcon changePwd;
    public PreferenceRightIcon safetyCenter;
    /**
     * Set only by the callback in checkBoundPhone. It stays false until that reply arrives, so a
     * click on the row before then starts binding.
     */
    public boolean phoneBound;

    public AccountJsHandler accountHelper;

    /**
     * This code and the one below let onActivityResult tell login results apart from returns from
     * the security-center page.
     */
    private static final int REQUEST_CODE_LOGIN = 28672;
    private static final int REQUEST_CODE_SECURITY_CENTER = 8450;
    /**
     * Set to true when a login started with LaunchSource.AppLock returns with a success result.
     */
    public boolean appLockVerified;

    /**
     * Base address of the security-center page. openSecurityCenterOrLogin passes it through
     * URL.appendURLParam and then adds a pk parameter.
     */
    public static final String SECURITY_CENTER_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=User_SecureCenter.Index";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountHelper = new AccountJsHandler();
        setupPreferences();
    }

    /**
     * The order matters: the rows must exist before findPreferences runs, and the fields must be
     * set before the listeners and the phone check use bindPhone. rebuildPreferences repeats this
     * whole sequence.
     */
    private void setupPreferences() {
        addPreferencesFromResource(R.xml.setting_account_safe);
        findPreferences();
        setClickListeners();
        checkLoginAndPhone();
    }

    private void findPreferences() {
        bindPhone = (PreferenceItem) findPreference(getString(R.string.setting_key_setting_bind_phone));
        changePwd = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_login_change_pwd));
        safetyCenter = (PreferenceRightIcon) findPreference(getString(R.string.setting_key_setting_safety_center));
    }

    /**
     * A logged-out user is sent to login with the ACCOUNTSAFE source under REQUEST_CODE_LOGIN, so
     * onActivityResult can forward them to the security center afterwards. A logged-in user gets
     * the web page under REQUEST_CODE_SECURITY_CENTER, and its return rebuilds the screen.
     */
    private void openSecurityCenterOrLogin() {
        if (!Account.getInstance().isLoggedIn()) {
            Intent intent = new Intent(getActivity(), com.torbedor.iReader.account.Login.ui.LoginActivity.class);
            intent.putExtra("LauncherBy", LaunchSource.ACCOUNTSAFE);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
            Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
        } else {
            Intent intent = new Intent(getActivity(), ActivityWeb.class);
            String url = URL.appendURLParam(SECURITY_CENTER_URL);
            // The pk parameter is joined with "&", so it is added after whatever query string
            // SECURITY_CENTER_URL and appendURLParam already produced.
            url += "&pk=client_secCenter";
            intent.putExtra("url", url);
            intent.putExtra("hideRightIcon", true);
            startActivityForResult(intent, REQUEST_CODE_SECURITY_CENTER);
            Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Starts login with the SwitchUser source under REQUEST_CODE_LOGIN. A success result then
     * makes onActivityResult refresh the phone status.
     */
    private void launchSwitchUserLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LaunchSource.SwitchUser);
        startActivityForResult(intent, REQUEST_CODE_LOGIN);
        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    //检查是否绑定过手机号
    private void checkBoundPhone() {
        // onStart shows a progress dialog and onResult hides it. The phone counts as bound only
        // when the task succeeds and "phone" is non-empty. For example, success with an empty
        // phone string sets phoneBound to false and shows the tip.
        LoginTask loginTask = new LoginTask();
        loginTask.setCallback(new UserInfoCallback() {
            @Override
            public void onStart() {
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean success, Bundle info) {
                APP.hideProgressDialog();
                String phone;
                if (success) {
                    phone = info.getString("phone");
                    if (TextUtils.isEmpty(phone)) {
                        phoneBound = false;
                        phone = APP.getString(R.string.setting_bind_phone_tip);
                    } else {
                        phoneBound = true;
                    }
                } else {
                    phoneBound = false;
                    phone = APP.getString(R.string.setting_bind_phone_tip);
                }

                if (phoneBound) {
                    updateBindPhoneSummary(phone);
                } else {
                    showBindPhoneTip();
                }
            }
        });
        loginTask.start();
    }

    /**
     * The update is posted with runOnUiThread so it reaches the row on the UI thread, whichever
     * thread delivers the callback. Nothing happens once the fragment has no activity.
     */
    private void updateBindPhoneSummary(final String summary) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindPhone.setTitle(APP.getString(R.string.setting_bind_phone));
                    bindPhone.setSummary(summary);
                }
            });
        }
    }

    /**
     * removeAll comes first because setupPreferences inflates the XML again and would otherwise
     * add every row a second time. Each rebuild also starts a new LoginTask.
     */
    private void rebuildPreferences() {
        getPreferenceScreen().removeAll();
        setupPreferences();
    }

    /**
     * A logged-out user sees the tip at once, but the LoginTask query still runs in both cases.
     */
    private void checkLoginAndPhone() {
        if (!Account.getInstance().hasAccount() || !Account.getInstance().isLoggedIn()) {
            showBindPhoneTip();
        }
        checkBoundPhone();
    }

    private void setClickListeners() {
        bindPhone.setOnPreferenceClickListener(this);
        changePwd.setOnPreferenceClickListener(this);
        safetyCenter.setOnPreferenceClickListener(this);
    }

    /**
     * Like updateBindPhoneSummary, this posts to the UI thread and does nothing when the fragment
     * has no activity. Only the summary changes, so the title stays as it is.
     */
    private void showBindPhoneTip() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String summary = APP.getString(R.string.setting_bind_phone_tip);
                    bindPhone.setSummary(summary);
                }
            });
        }
    }

    /**
     * While logged in, the screen is rebuilt on every resume, which also refreshes the phone
     * status. When logged out, the change-password row is removed and the bind-phone line is
     * hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
            rebuildPreferences();
        } else {
            removePreference2(getString(R.string.setting_key_login_change_pwd));
            bindPhone.setLineVisible(false);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The event's tg value is "1" when a phone is bound and "0" when not. Binding starts only
        // when no phone is bound, so a click on a bound row only logs the event.
        if (bindPhone == preference) {
            ArrayMap<String, String> arrayMap = new ArrayMap<>();
            arrayMap.put("tg", phoneBound ? "1" : "0");
            BEvent.event("phoBind", arrayMap);
            if (!phoneBound) {
                accountHelper.launchBindPhone(getActivity(), null);
            }
        } else if (changePwd == preference) {
            accountHelper.changePassword(getActivity(), null);
            BEvent.event("chaPas");
        } else if (safetyCenter == preference) {
            openSecurityCenterOrLogin();
            BEvent.event("secCenter");
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return false;
    }

    /**
     * Empty: this screen uses accountHelper and LoginTask directly rather than a presenter.
     */
    @Override
    public void setPresenter(Object presenter) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A return from the security center always rebuilds the screen, whatever its result code.
        // A login result counts only when resultCode is -1, which is Activity.RESULT_OK.
        if (requestCode != REQUEST_CODE_SECURITY_CENTER) {
            if (requestCode == REQUEST_CODE_LOGIN && resultCode == -1) {
                checkBoundPhone();
                if (data != null) {
                    // The launch source comes back in the result intent. ACCOUNTSAFE goes on to
                    // the security center now that the user is logged in, and AppLock marks the
                    // lock as verified.
                    LaunchSource launcher = (LaunchSource) data.getSerializableExtra("LauncherBy");
                    if (launcher == LaunchSource.ACCOUNTSAFE) {
                        openSecurityCenterOrLogin();
                    } else if (launcher == LaunchSource.AppLock) {
                        appLockVerified = true;
                    }
                    if (Account.getInstance().hasAccount() && Account.getInstance().isLoggedIn()) {
                        rebuildPreferences();
                    }
                }
            }
        } else {
            rebuildPreferences();
        }
    }

    /**
     * Returns true at once when logged in. Otherwise it shows a dialog and returns false. Only
     * button code 11 starts login, and code 1 does nothing. Login is started from the hosting
     * activity rather than this fragment, so Android delivers its result to the activity's
     * onActivityResult.
     */
    public boolean requireLogin(final LaunchSource launchSource) {
        if (Account.getInstance().isLoggedIn()) {
            return true;
        }
        AlertDialogController alert = new AlertDialogController();
        String title = getActivity().getString(R.string.login_tip);
        String message = getActivity().getString((R.string.app_lock_bind_phone_msg));
        alert.setListenerResult(new IDefaultFooterListener() {
            public void onEvent(int which, Object msg) {
                switch (which) {
                    case 1:
                        break;
                    case 11:
                        Intent intent = new Intent(getActivity(), com.torbedor.iReader.account.Login.ui.LoginActivity.class);
                        intent.putExtra("LauncherBy", launchSource);
                        getActivity().startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        Util.overridePendingTransition(getActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
                        break;
                    default:
                        break;
                }
            }
        });
        alert.showDialog(getActivity(), message, title, R.array.alert_cloud_login);
        return false;
    }
}
