/*
 * Drives the login fragment through a LoginHelper. The presenter registers itself with the helper
 * as the listener for auth results, phone-code prompts, progress and errors, and passes each
 * callback to the fragment only while the view is attached. onViewCreated reads the launch purpose
 * and source from the fragment arguments and picks the screen to show. submitLogin and
 * loginWithCode then set the helper's request type and login type from that purpose before calling
 * it. A finished login is reported to LoginLauncher and then announced by an ordered
 * "MSG_NOTIFIY_LOGIN_FINISH" broadcast. The receiver for that action is registered in the
 * constructor and unregistered in onDestroy.
 */
package app.presenter;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.HashMap;

import app.util2.StringUtil;
import account.login.AuthResultListener;
import account.login.LaunchPurpose;
import account.login.LaunchSource;
import account.login.LoginLauncher;
import account.login.LoginType;
import eventcache.LoginStats;
import web.WebNavigator;
import auth.LoginHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPresenter2 extends FragmentPresenter<LoginFragment> implements LoginHelper.PhoneListener,AuthResultListener,  LoginHelper.AuthListener,LoginHelper.ErrorListener, LoginBroadReceiver.LoginResultListener{

	public LoginBroadReceiver loginReceiver;
	public LaunchPurpose loginMode;
	public boolean loginStarted;
	public LaunchSource launchSource;
	public String phoneNum;
	/**
	 * Bound to the looper of the thread that builds the presenter, so work posted by
	 * onLoginSuccess runs on that thread.
	 */
	public Handler handler = new Handler(Looper.myLooper());
	public String userName;
	public LoginHelper loginManager;
	/**
	 * Starts as "" and is set to the name each submitLogin call receives. onLoginError later
	 * passes it on as "LoginUserName".
	 */
	public String sid = "";

	public LoginPresenter2(LoginFragment view) {
		super(view);
		loginManager = new LoginHelper(view.getActivity());
		loginManager.setAuthResultListener((AuthResultListener)this);
		loginManager.setPhoneListener((LoginHelper.PhoneListener)this);
		loginManager.setAuthListener((LoginHelper.AuthListener)this);
		loginManager.setErrorListener((LoginHelper.ErrorListener)this);
		loginReceiver = new LoginBroadReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
		// Priority 3 is higher than the 1 that SetPwdPresenter's receiver uses for the same
		// action.
		intentFilter.setPriority(3);
		ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
	}
	
	@Override
	public void showMessage(String message) {
		if(isViewAttached())
			getView().showPcodeVerify(message);
	}
	
	@Override
	public void onAuthResult(boolean pass, boolean retry, String sid) {
		if(isViewAttached())
			getView().setPcodeStatus(pass,retry,sid);
	}
	
	@Override
	public void showProgress() {
		if(isViewAttached())
			getView().showProgressDialog(APP.getString(R.string.progressing));
	}

	@Override
	public void showProgressMessage(String message) {
		if(isViewAttached())
			getView().showProgressDialog(message);
	}

	@Override
	public void hideProgress() {
		if(isViewAttached())
		getView().hideProgressDialog();
	}

	@Override
	public void onAuthorized(boolean authorized, int action) {
		if(isViewAttached()) {
			hideProgress();
		}
		if(authorized) {
			onLoginSuccess(authorized);
		}else{
			APP.showToast(R.string.authorize_failure);
		}
	}

	@Override
	public void onLoginSuccess(final boolean result) {
		if (!isViewAttached()) {
			return;
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				final int delay = LoginLauncher.notifyLoginResult(result);
				if (!isViewAttached()) {
					return;
				}
				getHandler(LoginPresenter2.this).postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!isViewAttached()) {
							return;
						}
						Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
						intent.putExtra("loginSuccess", result);
						intent.putExtra("needFinishAnimation", delay == 0);
						ActionManager.sendOrderedBroadcast(intent);
					}
				}, delay);
			}
		});
		// Runs right away, before either posted runnable, so a successful CHANGE_PWD calls
		// notifyFinished(2) before the broadcast goes out.
		if (result) {
			if (loginMode == LaunchPurpose.CHANGE_PWD) {
				LoginHelper.notifyFinished(2);
			}
		}
		
	}

	@Override
	public void onLoginError(int code, String errorInfo,String response) {
		Bundle bundler;
		LoginFragment fragment;

		switch (code) {
		// the account has to be verified by phone code
		case 30054:
			bundler = new Bundle();
			bundler.putSerializable("LauncherFor", LaunchPurpose.NEED_VERIFY);
			// Uses sid, the name from the last submitLogin call, not the userName read from the
			// arguments.
			bundler.putString("LoginUserName", sid);
			// The phone is added only when the error response carries a non-empty one. Otherwise
			// the new fragment gets no "LoginPhoneNum".
			String phone = extractPhone(response);
			if(!TextUtils.isEmpty(phone))
				bundler.putString("LoginPhoneNum", phone);
			fragment = LoginFragment.newInstance(bundler);
			if (isViewAttached())
				getView().getCoverFragmentManager().startFragment(fragment);
			break;
		// the account has to be bound to a phone
		case 30055:
			bundler = new Bundle();
			bundler.putSerializable("LauncherFor", LaunchPurpose.NEED_BIND);
			// Same hand-off as the case above but with NEED_BIND and no phone number.
			bundler.putString("LoginUserName", this.sid);
			fragment = LoginFragment.newInstance(bundler);
			if (isViewAttached())
				getView().getCoverFragmentManager().startFragment(fragment);
			break;
		// Any other code only shows the server's error text, and shows nothing when that text is
		// empty.
		default:
			if (!TextUtils.isEmpty(errorInfo))
				APP.showToast(errorInfo);
			break;
		}
	}
	
	/**
	 * Reads body.phone from the JSON response. Returns "" for an empty response, a missing body, a
	 * missing phone or a parse failure, and logs the parse failure.
	 */
	private String extractPhone(String response) {
		String phone = "";
		if (! TextUtils.isEmpty(response)) {
			try {
				JSONObject json = new JSONObject(response);
				JSONObject body = json.optJSONObject("body");
				if (body != null) {
					phone = body.optString("phone", "");
				}
			} catch (Throwable e) {
				LOG.E("log", e.getMessage());
			}
		}
		return phone;
	}

	@Override
	public void onNeedPassword(final boolean register) {
		// Only the register case opens the set-password fragment, seeded with the helper's current
		// pcode sid.
		if (register && isViewAttached()) {
			LoginSetpwdFragment passwordDialog = LoginSetpwdFragment.newInstance(loginManager.getPcodeSid(), false);
			getView().getCoverFragmentManager().startFragment(passwordDialog);
		}
	}

	@Override
	public void onLoginFinished(boolean finished) {
		if (isViewAttached())
			getView().getCoverFragmentManager().finishFragment(getView());
	}
	
	@Override
	public void onLoginFinishedAnimated(boolean finished) {
		if (isViewAttached())
			getView().getCoverFragmentManager().finishFragmentWithAnimation(getView());
	}
	
	/**
	 * Links the activity's progress-dialog cancel to the helper, so cancelling the dialog cancels
	 * the pending request. The cast requires the host activity to be an ActivityBase.
	 */
	private void registerDialogListener() {
		if (!isViewAttached())
			return ;
		((ActivityBase)getView().getActivity()).setDialogListener(new APP.ProgressCallback() {
			
			@Override
			public void onCancel(Object parent) {
				getLoginManager(LoginPresenter2.this).cancel();
			}
		}, null);
	}

	/**
	 * Static accessor for the handler, used by the runnables in onLoginSuccess.
	 */
	public static Handler getHandler(LoginPresenter2 loginPresenter2) {
		return loginPresenter2.handler;
	}

	public static LoginHelper getLoginManager(LoginPresenter2 loginPresenter2) {
		return loginPresenter2.loginManager;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// With no arguments, or with either key missing, the defaults Unknow and LOGIN stay in
		// place.
		Bundle bundle = getView().getArguments();
		launchSource =LaunchSource.Unknow;
		loginMode = LaunchPurpose.LOGIN;
		if (bundle != null) {
			Serializable tempLaunchFrom = bundle.getSerializable("LauncherBy");
			Serializable tempLaunchMode =bundle.getSerializable("LauncherFor");
			launchSource =  tempLaunchFrom == null ? LaunchSource.Unknow : (LaunchSource)tempLaunchFrom;
			loginMode = tempLaunchMode == null ? LaunchPurpose.LOGIN : (LaunchPurpose)tempLaunchMode;
			phoneNum = bundle.getString( "LoginPhoneNum");
			userName = bundle.getString("LoginUserName");
			// Runs after loginManager exists, since the constructor has already built it.
			readBindPhoneFlag(bundle);
		}
		showViewForMode();
		this.registerDialogListener();
		
		SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());
        HashMap<String, String> params = new HashMap<>();
        // Sends the enum ordinal, so reordering LaunchSource changes the reported origin.
        params.put("origin", String.valueOf(launchSource.ordinal()));
        BEvent.event("launchLogin", params);
	}

	/**
	 * The NEED_VERIFY and NEED_BIND screens skip autoFillPhone. Only BIND_PHONE reports a show
	 * event.
	 */
	private void showViewForMode(){
		switch(loginMode){
			case LOGIN :
				getView().showLoginMain();
				getView().autoFillPhone();
				break;
			case CHANGE_PWD:
				getView().showChangePwd(phoneNum);
				getView().autoFillPhone();
				break;
			case BIND_PHONE:
				getView().showPhoneBind();
				getView().autoFillPhone();
	        	LoginStats.reportBindPhoneShow();
				break;
			
			case NEED_VERIFY:
				getView().showPhoneIdentify(phoneNum);
				break;
			case NEED_BIND:
				getView().showPhoneBindVerify();
				break;
			default:
				getView().showLoginMain();
				getView().autoFillPhone();
				break;
		}
	}
	
	public void loginWithCode(String phoneNum, int testInt, boolean autoFilled) {
		// Setting this flag makes confirmExit ask before leaving instead of exiting at once.
		loginStarted = true;
		if (loginMode == LaunchPurpose.CHANGE_PWD) {
			// Only the CHANGE_PWD purpose changes the request type before a code is sent.
			loginManager.setRequestType(2);
		}
		loginManager.sendVerifyCode(phoneNum,testInt,autoFilled);
	}
	public void submitCode(String phoneNum, String s) {
		loginManager.checkCode(phoneNum, s);
	}
	/**
	 * The mode passed in is kept only for LOGIN and any purpose not listed here; the other
	 * purposes replace it. For NEED_VERIFY and NEED_BIND, the name sent to the helper is the
	 * userName from the arguments. sid still records the name the caller passed. NEED_VERIFY
	 * leaves the request type unchanged.
	 */
	public void submitLogin(LoginType mode, String name,String password, String code) {
		sid = name;		
		if (loginMode == LaunchPurpose.CHANGE_PWD) {
			loginManager.setRequestType(2);
			mode = LoginType.ChangePwd;
		}
		else if(loginMode == LaunchPurpose.BIND_PHONE){
			loginManager.setRequestType(4);
			mode = LoginType.BundPhone;
		}
		else if(loginMode == LaunchPurpose.NEED_VERIFY){
			mode = LoginType.NeedVerify;
			name = userName;	
			EventMapData map = new EventMapData();
			map.page_type = "account_code";
			map.page_name = "\u9a8c\u8bc1\u7801\u6821\u9a8c\u8d26\u53f7";
			map.cli_res_type = "confirm";
			Util.clickEvent(map);
		}
		else if(loginMode == LaunchPurpose.NEED_BIND){
			mode = LoginType.NeedBindPhone;
			name = userName;
			loginManager.setRequestType(4);	
			EventMapData mapData = new EventMapData();
			mapData.page_type = "account_phone";
			mapData.page_name = "\u624b\u673a\u53f7\u6821\u9a8c\u8d26\u53f7";
			mapData.cli_res_type = "confirm";
			Util.clickEvent(mapData);
		}
		
		loginManager.login(mode, name, password, code);
	}
	public void openForgetPassword(){
		if(getView() != null) {
			BaseFragment fragment = new LoginForgetpwdFragment();
	        // Request code 1 identifies the forgot-password result when it comes back.
	        getView().getCoverFragmentManager().startFragmentForResult(fragment, 1);
		} 
	}
	public void goBack(){
			getView().getActivity().onBackPressed();
	}
	public void openPrivacyPolicy(){
		WebNavigator.openUrl(URL.URL_BASE_PHP + "/fe3/app/other/statement/privacyagreement.html");
	}  
	public void openUserAgreement(){
		WebNavigator.openUrl(URL.URL_BASE_PHP + "/fe3/app/other/statement/agreement.html");
	}
	public void openUnbindPage(){
		WebNavigator.openUrl(URL.URL_UNBIND_PAGE);
		EventMapData map = new EventMapData();
		map.page_type = "account_code";
		map.page_name = "\u9a8c\u8bc1\u7801\u6821\u9a8c\u8d26\u53f7";
		map.cli_res_type = "change";
		Util.clickEvent(map);
	}
	@Override
	public void onPageStep(int page) {
		if (isViewAttached())
			getView().resetPagerHeight();
	}
	/**
	 * Returns false and reports a failed login when no code was requested, the view is detached,
	 * or the activity is not an ActivityBase. Otherwise it installs an OK handler that closes the
	 * view and reports failure, queues the alert to the activity handler, and returns true.
	 */
	public boolean confirmExit(){
		if (!loginStarted || !isViewAttached() || !(getView().getActivity() instanceof ActivityBase)) {
			LoginLauncher.notifyLoginResult(false);
			return false;
		}
		((ActivityBase)getView().getActivity()).setDialogEventListener(new IDefaultFooterListener() {
			
			@Override
			public void onEvent(int id, Object parent) {
				if ((id == IDefaultFooterListener.EVENT_OK) && isViewAttached()) {
					getView().finish();
					LoginLauncher.notifyLoginResult(false);
				}
			}
		}, null);
		
		Message message = new Message();
		
		String text[] = new String[2];
		text[0] = "\u767b\u5f55\u63d0\u9192";
		text[1] = "\u672a\u5b8c\u6210\u9a8c\u8bc1\uff0c\u662f\u5426\u9000\u51fa";
		
		message.what = MSG_SHOW_ALERT_DIALOG;
		// arg1 carries the button-label array resource, and obj carries the title and body
		// strings.
		message.arg1 = R.array.alert_btn_tip_exit_pcode;
		message.arg2 = 0;
		message.obj  = text;
		((ActivityBase)getView().getActivity()).getHandler().sendMessage(message);
		return true;
	}

	@Override
	public void onDestroy() {
		// Called before super.onDestroy while the view may still be attached; hideProgress does
		// nothing once the view is detached.
		hideProgress();
		super.onDestroy();
		ActionManager.unregisterBroadcastReceiver(loginReceiver);
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * Parses the "data" argument as JSON and reads "loginFromBindPhone". The flag is false when
	 * the data is absent or malformed. The setter is called in every case except a null helper or
	 * bundle.
	 */
	private void readBindPhoneFlag(Bundle bundle) {
		if(loginManager==null||bundle == null)
			return;
		String data = bundle.getString("data");
		boolean loginFromBindPhone = false;
		if (!StringUtil.isEmpty(data)) {
			try {
				JSONObject temp = new JSONObject(data);
				loginFromBindPhone = temp.optBoolean("loginFromBindPhone", false);
			} catch (JSONException e) {
				LOG.E("log", e.getMessage());
			}
		}
		loginManager.setLoginFromBindPhone(loginFromBindPhone);
	}
	/**
	 * Shows the agreement dialog, a TextView with 24 dp side and top margins and the agreement
	 * button set. The caller's listener receives the button result.
	 */
	public void showAgreementDialog(IDefaultFooterListener listener) {
		if (!isViewAttached()) {
			return;
		}
		TextView text = (TextView) View.inflate(getView().getActivity(), R.layout.dialog_agreement_privacy_policy, null);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = Util.dipToPixel2(24);
		params.rightMargin = Util.dipToPixel2(24);
		params.topMargin = Util.dipToPixel2(24);
		text.setLayoutParams(params);
		text.setText("\u6839\u636e\u76f8\u5173\u653f\u7b56\u8981\u6c42\uff0c\u9700\u8981\u9605\u8bfb\u5e76\u540c\u610f\u201c\u7528\u6237\u534f\u8bae\u548c\u9690\u79c1\u7b56\u7565\u201d\u540e\u624d\u80fd\u8fdb\u884c\u767b\u5f55\u64cd\u4f5c\u3002");
		AlertDialogController mDialogController = new AlertDialogController();
		mDialogController.showDialog(getView().getActivity(), text, "", R.array.alert_login_agreement, true, false);
		mDialogController.setListenerResult(listener);
	}
	/**
	 * The message code that confirmExit sends to the activity handler to ask for the alert dialog.
	 */
	private static final int MSG_SHOW_ALERT_DIALOG = 3103;
}
