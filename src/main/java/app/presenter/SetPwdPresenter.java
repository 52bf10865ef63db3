/*
 * Presenter for the set-password fragment. The constructor reads "pcodeSid" and "isForgetPwd" from
 * the fragment arguments and registers a receiver for both the login-finish and
 * change-password-success actions. submitPassword hands the password to LoginHelper. When the
 * helper reports success, onLoginSuccess broadcasts the change-password action for the
 * forgot-password flow and the login-finish action otherwise.
 */
package app.presenter;

import android.content.Intent;
import android.content.IntentFilter;

import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import account.login.LoginLauncher;
import auth.LoginHelper;

public class SetPwdPresenter extends FragmentPresenter<LoginSetpwdFragment> implements LoginHelper.AuthListener, LoginHelper.ErrorListener, LoginBroadReceiver.LoginResultListener{

	/**
	 * Holds the delay in milliseconds from LoginLauncher. It is set only outside the
	 * forgot-password flow or through setRetryDelay, so otherwise it stays 0.
	 */
	public int retryDelay;
	public final LoginHelper loginManager;
	public boolean isForgetPwd;
	public LoginBroadReceiver loginReceiver;

	public SetPwdPresenter(LoginSetpwdFragment view) {
		super(view);
		loginManager = new LoginHelper(view.getActivity());
		loginManager.setAuthListener((LoginHelper.AuthListener)this);
		loginManager.setErrorListener((LoginHelper.ErrorListener)this);
		// The fragment must have arguments here, because getArguments() is dereferenced with no
		// null check.
		loginManager.setPcodeSid(getView().getArguments().getString("pcodeSid"));
		isForgetPwd = getView().getArguments().getBoolean("isForgetPwd");
		loginReceiver = new LoginBroadReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
		intentFilter.addAction("MSG_NOTIFIY_CHANGE_PWD_SUCCESSS");
		// Priority 1 is lower than the 3 that LoginPresenter2 uses for the login-finish action.
		intentFilter.setPriority(1);
		ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
	}

	public static boolean isForgetPwd(SetPwdPresenter presenter) {
		return presenter.isForgetPwd;
	}

	public static int getRetryDelay(SetPwdPresenter presenter) {
		return presenter.retryDelay;
	}

	@Override
	public void onNeedPassword(boolean needPassword) {
	}

	public void submitPassword(String pwdData){
		loginManager.submitPassword(pwdData, isForgetPwd);
	}

	public void goBack(){
		if (isViewAttached()) {
			getView().getActivity().onBackPressed();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ActionManager.unregisterBroadcastReceiver(loginReceiver);
	}

	/**
	 * Stores the delay and returns the same value.
	 */
	public static int setRetryDelay(SetPwdPresenter presenter, int retryDelay) {
		presenter.retryDelay = retryDelay;
		return retryDelay;
	}

	@Override
	public void hideProgress() {
		if(isViewAttached())
			getView().hideProgressDialog();
	}

	@Override
	public void onLoginSuccess(boolean result) {
		if (!isViewAttached()) {
			return;
		}
		getView().getHandler().post(new Runnable() {

			@Override
			public void run() {
				if (!isForgetPwd) {
					retryDelay = LoginLauncher.notifyLoginResult(result);
				}
				if (isViewAttached()) {
					getView().getHandler().postDelayed(new Runnable() {
						@Override
						public void run() {
							if (isViewAttached()) {
								Intent intent = new Intent();
								// The action follows isForgetPwd, which decides which receivers
								// react.
								intent.setAction(isForgetPwd ?  "MSG_NOTIFIY_CHANGE_PWD_SUCCESSS" : "MSG_NOTIFIY_LOGIN_FINISH");
								intent.putExtra("loginSuccess", result);
								intent.putExtra("needFinishAnimation", retryDelay == 0);
								ActionManager.sendOrderedBroadcast(intent);
							}
						}
					}, retryDelay);
				}
			}
		});
		// notifyFinished(1) runs right away and only for a successful normal login, never for the
		// forgot-password flow.
		if (result) {
			if (!isForgetPwd) {
				LoginHelper.notifyFinished(1);
			}
		}
		
	}

	@Override
	public void showProgressMessage(String message) {
		if(isViewAttached())
			getView().showProgressDialog(message);
	}

	@Override
	public void onLoginFinished(boolean success) {
		if (isViewAttached())
			getView().getCoverFragmentManager().finishFragment(getView());
	}
	
	@Override
	public void onLoginFinishedAnimated(boolean success) {
		if (isViewAttached())
			getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
	}

	@Override
	public void onLoginError(int code, String errorInfo, String response) {
	}
}
