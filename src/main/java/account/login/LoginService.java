package account.login;

import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.event.ActionEvent;
import com.torbedor.iReader.app.event.EventDispatcher;

/**
 * 登录业务，包括：
 * <ul>
 *   <li>创建<b>登录请求</b>
 *   <li>账号切换前由 {@link IAccountChangeCallback} 放行或拦截</li>
 *   <li>登录成功或失败时回调监听器</li>
 * </ul>
 */
public class LoginService {

	// ===================================================================
	// ======  登录结果回调
	// ===================================================================

	/**
	 * 登录结果回调；对应 {@link #loginWithListener} 的外部接口
	 */
	public interface LoginListener {
		/**
		 * 登录成功
		 *
		 * @param userName 登录后的用户名
		 */
		void onLoginSuccess(String userName);

		/**
		 * 登录失败
		 * @param errorType 错误类型
		 * @param errorMsg  错误描述
		 */
		void onLoginFailed(int errorType, String errorMsg);
	}

	/**
	 * 简易登录回调
	 */
	public interface LoginRequestCallback {
		/**
		 * 登录完成
		 * @param name      登录时传入的账号
		 * @param userName  登录后的用户名
		 */
		void onLoginComplete(String name, String userName);

		/**
		 * 登录出错
		 * @param errorType 错误类型
		 * @param errorMsg  错误描述
		 */
		void onLoginError(int errorType, String errorMsg);
	}

	// ===================================================================
	// ======  成员变量
	// ===================================================================

	/** 账号切换前 / 后回调 */
	public IAccountChangeCallback changeCallback = new IAccountChangeCallback() {
		// This callback never vetoes, so keepAccount in BaseLoginRequest has no effect for logins
		// that use it. An empty oldName means no one is logged in.
		@Override
		public boolean onBeforeAccountChange(String oldName, String token) {
			// 用户未登陆 ，所以不做处理
			if (TextUtils.isEmpty(oldName)) {
				return true;
			}

			oldName.equals(token);
			return true;
		}

		@Override
		public boolean onAfterAccountChange(String oldName, String token) {
			return false;
		}
	};

	// ===================================================================
	// ======  登录请求方法
	// ===================================================================

	/**
	 * 便捷登录入口
	 *
	 * @param name           手机号 / zyeid / 授权码
	 * @param password       密码 / pcode
	 * @param account        书账号，可为 null
	 * @param requestCallback      登录结果回调
	 */
	public void login(String name, String password, String account,
			LoginRequestCallback requestCallback) {
		loginWithListener(name, null, password, account, new LoginListener() {
			@Override
			public void onLoginSuccess(String userName) {
				if (requestCallback != null) {
					// name is the caller's input, while userName is the account name after login.
					requestCallback.onLoginComplete(name, userName);
				}
			}

			@Override
			public void onLoginFailed(int errorType, String errorMsg) {
				if (requestCallback != null) {
					requestCallback.onLoginError(errorType, errorMsg);
				}
			}
		});
	}

	/**
	 * 完整登录入口，支持传入 listener
	 *
	 * @param name           手机号 / zyeid
	 * @param message        传给登录请求的用户名；为空时按新用户处理
	 * @param password       密码 / pcode
	 * @param account        书账号
	 * @param eventListener  登录结果 / 错误回调
	 */
	public void loginWithListener(String name, String message, String password, String account,
			final LoginListener eventListener) {

		PlatformLoginHelper authHelper = new PlatformLoginHelper();
		authHelper.setCallback(new AuthResultListener() {
			@Override
			public void onLoginResult(boolean success, int errorType) {
				if (success) {
					if (eventListener != null) {
						// The user name is read from Account when the callback runs, not taken
						// from the response.
						eventListener.onLoginSuccess(Account.getInstance().getUserName());
					}
				} else if (eventListener != null) {
					// Failures always carry an empty message; only errorType gives detail.
					eventListener.onLoginFailed(errorType, "");
				}
			}

			@Override
			public void onLoginStart() {
			}

			@Override
			public void onLoginCancel() {
			}
		});
		authHelper.setAccountChangeCallback(changeCallback);

		ActionEvent event = new ActionEvent(account);
		event.name = name;
		event.password = password;
		event.id = -1L;
		((EventDispatcher) null).dispatch(IreaderApplication.getInstance(), account, event);

		authHelper.setUserName(message);
		// A null or empty message marks the login as a new user.
		authHelper.setNewUser(TextUtils.isEmpty(message));
		// String.valueOf(-1L) gives "-1", matching the event id set above.
		authHelper.login(account, 0, name, password, String.valueOf(-1L));
	}

}
