/*
 * Drives an SMS-code verification screen: requestCode sends a code and submit logs in with the
 * phone and code, both through a LoginHelper that reports back through this presenter's phone,
 * auth and error callbacks. A LoginBroadReceiver registered in the constructor listens for
 * login-finished and password-changed broadcasts and is unregistered in onDestroy. Outcomes either
 * close the screen with the verified phone as its result, open a set-password page or open the
 * login page. Most callbacks do nothing once the view is detached.
 */
package app.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;

import account.login.LoginType;
import auth.LoginHelper;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.util.ArrayList;

public class LoginForgetpwdPresenter extends FragmentPresenter<LoginForgetpwdFragment> implements LoginHelper.PhoneListener, LoginHelper.AuthListener, LoginHelper.ErrorListener, LoginBroadReceiver.LoginResultListener {

    public final LoginHelper loginHelper;
    public String phone;
    /**
     * Created on the first error 30023, and each phone is added once.
     */
    public ArrayList<String> unregisteredPhones;
    public LoginBroadReceiver loginReceiver;

    public LoginForgetpwdPresenter(LoginForgetpwdFragment fragment) {
        super(fragment);
        loginHelper = new LoginHelper(fragment.getActivity());
        loginHelper.setPhoneListener(this);
        loginHelper.setAuthListener(this);
        loginHelper.setErrorListener(this);
        loginReceiver = new LoginBroadReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        filter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
        filter.setPriority(2);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
    }

    /**
     * Sets request type 1 before logging in with an empty final argument. A number that earlier
     * produced error 30023 is switched to LoginType.Phone whatever type the caller passed.
     */
    public void submit(LoginType loginType, String phoneNumber, String code) {
        loginHelper.setRequestType(1);
        // 之前提示过未注册的号码改用手机号方式登录
        if (unregisteredPhones != null && unregisteredPhones.contains(phoneNumber)) {
            loginType = LoginType.Phone;
        }
        loginHelper.login(loginType, phoneNumber, code, "");
    }

    public void requestCode(String phoneNumber, int subBizCode, boolean needGraphCode) {
        loginHelper.setRequestType(1);
        loginHelper.sendVerifyCode(phoneNumber, subBizCode, needGraphCode);
        // The number is kept so that onError can record it and resend a code to it from the
        // dialog.
        phone = phoneNumber;
    }

    @Override
    public void onAuthResult(boolean show, boolean enable, String content) {
        if (!isViewAttached()) {
            return;
        }
        getView().setPcodeStatus(show, enable, content);
    }

    @Override
    public void showProgressMessage(String msg) {
        if (!isViewAttached()) {
            return;
        }
        getView().showProgressDialog(msg);
    }

    /**
     * Returns result code 1 with the verified phone and closes without animation.
     * onLoginFinishedAnimated does the same but uses finish().
     */
    @Override
    public void onLoginFinished(boolean phoneExists) {
        if (!isViewAttached()) {
            return;
        }
        Intent it = new Intent();
        it.putExtra("phone", loginHelper.getVerifiedPhone());
        getView().setResult(1, it);
        getView().finishWithoutAnimation();
    }

    @Override
    public void hideProgress() {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgressDialog();
    }

    @Override
    public void onError(int error) {
        if (!isViewAttached()) {
            return;
        }
        // Records the current phone, then asks the hosting ActivityBase to show a dialog by
        // sending message 3103 with the two strings and the R.array.alert_btn_d buttons. Choosing
        // OK resends a code to that phone with sub-biz code 0 and no graphic code. Hosts that are
        // not an ActivityBase get no dialog.
        if (error == 30023) {
            if (unregisteredPhones == null) {
                unregisteredPhones = new ArrayList<>();
            }
            if (!unregisteredPhones.contains(phone)) {
                unregisteredPhones.add(phone);
            }
            // 提示手机号未注册
            if (getView().getActivity() instanceof ActivityBase) {
                ((ActivityBase) getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object o) {
                        boolean isOk = which == IDefaultFooterListener.EVENT_OK;
                        if (isOk) {
                            loginHelper.sendVerifyCode(phone, 0, false);
                        }
                    }
                }, null);
                Message message = new Message();
                String[] text = {APP.getString(R.string.phone_number_not_register), APP.getString(R.string.phone_number_not_register_tip)};
                message.what = 3103;
                message.arg1 = R.array.alert_btn_d;
                message.arg2 = 0;
                message.obj = text;
                ((ActivityBase) getView().getActivity()).getHandler().sendMessage(message);
            }
        } else if (isViewAttached()) {
            // Any other error code resets the code input.
            getView().resetPcode();
        }
    }

    @Override
    public void showMessage(String msg) {
        if (!isViewAttached()) {
            return;
        }
        getView().showPhoneVerify(msg);
    }

    /**
     * Only code 30055 acts, and it opens LoginFragment with the hosting activity's intent extras.
     */
    @Override
    public void onLoginError(int code, String errorInfo, String response) {
        if (code == 30055) {
            LoginFragment fragment = LoginFragment.newInstance(getView().getActivity().getIntent().getExtras());
            getView().getCoverFragmentManager().startFragment(fragment);
        }
    }

    @Override
    public void onLoginFinishedAnimated(boolean phoneExists) {
        if (!isViewAttached()) {
            return;
        }
        Intent it = new Intent();
        it.putExtra("phone", loginHelper.getVerifiedPhone());
        getView().setResult(1, it);
        getView().finish();
    }

    /**
     * Acts only when the phone changed, opening the set-password page with the LoginHelper's pcode
     * sid and true.
     */
    @Override
    public void onNeedPassword(boolean phoneChanged) {
        if (!phoneChanged) {
            return;
        }
        if (!isViewAttached()) {
            return;
        }
        getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginHelper.getPcodeSid(), true));
    }

    /**
     * On success this fragment is removed from the cover fragment manager, and no result is set.
     */
    @Override
    public void onLoginSuccess(boolean phoneExists) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(getView());
        }
    }
}
