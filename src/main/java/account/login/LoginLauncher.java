package account.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import app.util2.StringUtil;
import web.WebNavigator;
import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录入口调度器：封装从业务侧发起登录请求的逻辑，包括：
 * <ul>
 *   <li>打开登录页面</li>
 *   <li>登录结果回调及延迟执行回调</li>
 *   <li>授权认证流程（含异常提示）</li>
 *   <li>各类弹窗：登录提示、绑定手机提示、账号等级提示等</li>
 * </ul>
 * 所有方法均为静态
 */
public class LoginLauncher {

	// ============================================================
	// ======  常量定义
	// ============================================================

	/** 书单来源标识 */
	public static final String SOURCE_BOOKLIST = "booklist";
	/** 点子来源标识 */
	public static final String SOURCE_IDEA     = "idea";

	/** 从绑定手机触发的登录 Intent 参数键 */
	public static final String KEY_LOGIN_FROM_BIND_PHONE = "loginFromBindPhone";

	// ============================================================
	// ======  监听接口
	// ============================================================

	/**
	 * 登录结果回调接口
	 */
	public interface LoginStateListener {
		/**
		 * 登录流程执行完毕时调用
		 *
		 * @param succeeded true 表示用户登录成功
		 */
		void onLoginResult(boolean succeeded);
	}

	/**
	 * Only one pending login exists at a time. A second startLoginScreen before a result
	 * overwrites the first caller's runnable, code and delay.
	 */
	public static Runnable      pendingSuccess;
	public static LoginStateListener loginListener;
	public static int           pendingRequestCode;
	public static int            pendingDelay;

	// ============================================================
	// ======  登录页面跳转
	// ============================================================

	/**
	 * 以 Person 来源打开登录页面
	 */
	public static void startLoginActivity() {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", LaunchSource.Person);
		APP.getCurrActivity().startActivityForResult(intent, 28672);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	/**
	 * 以 JSBindPhone 来源打开绑定手机页面
	 */
	public static void startBindPhoneLogin() {
		Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
		intent.putExtra("LauncherBy", LaunchSource.JSBindPhone);
		intent.putExtra("LauncherFor", LaunchPurpose.BIND_PHONE);
		JSONObject params = new JSONObject();
		try {
			params.put(KEY_LOGIN_FROM_BIND_PHONE, true);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		intent.putExtra("data", params.toString());
		APP.getCurrActivity().startActivityForResult(intent, 28672);
		Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
	}

	// ============================================================
	// ======  结果通知
	// ============================================================

	/**
	 * 登录流程结束后调用此方法：执行登录成功后的延迟回调，并清除内部状态
	 *
	 * @param succeeded true 表示登录成功
	 * @return 登录成功时为登录前传入的请求码，否则为 0
	 */
	public static int notifyLoginResult(boolean succeeded) {
		// Only the main thread may read or clear the pending state. A call from any other thread
		// throws before anything changes.
		if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}

		// A failed login returns 0, which looks the same as a successful login started with
		// request code 0.
		int savedCode = succeeded ? pendingRequestCode : 0;
		// The success runnable is posted with pendingDelay, while the listener below is called at
		// once. The listener therefore always runs before onSuccess, even with a delay of 0.
		if (pendingSuccess != null && succeeded) {
			IreaderApplication.getInstance().getHandler().postDelayed(pendingSuccess, pendingDelay);
		}
		if (loginListener != null) {
			loginListener.onLoginResult(succeeded);
		}
		// 重置回调、请求码与监听器
		pendingSuccess = null;
		pendingRequestCode  = 0;
		loginListener         = null;
		return savedCode;
	}

	// ============================================================
	// ======  主要对外入口
	// ============================================================

	/**
	 * 已登录则直接执行 {@code onSuccess}，否则打开登录页面，登录成功后延迟执行 {@code onSuccess}
	 *
	 * @param activity  调用者所在 Activity
	 * @param onSuccess 登录成功后执行的回调
	 */
	public static void loginOrRun(Activity activity, Runnable onSuccess) {
		// Argument order puts 500 in the requestCode slot; the delay is 0.
		loginOrRunNow(activity, onSuccess, 500, 0, true, null);
	}

	/**
	 * 打开登录页面，登录成功后执行 {@code onSuccess}，请求码为 0
	 *
	 * @param activity  调用者所在 Activity
	 * @param onSuccess 登录成功后延迟执行的回调
	 */
	public static void loginThen(Activity activity, Runnable onSuccess) {
		loginWithDelay(activity, onSuccess, 0);
	}

	/**
	 * 打开登录页面，登录流程结束后通知监听器
	 *
	 * @param activity  调用者所在 Activity
	 * @param listener  登录结果监听器
	 * @param requestCode 登录成功后返回的请求码
	 */
	public static void loginForResult(Activity activity, int requestCode, LoginStateListener listener) {
		// The listener is stored before the page opens. If startLoginScreen returns early on a
		// null activity, the listener stays set until the next notifyLoginResult.
		loginListener = listener;
		loginWithDelay(activity, null, requestCode);
	}

	/**
	 * 执行授权认证：调用服务端主题接口验证用户权限
	 *
	 * <p>认证失败时的处理策略：<br>
	 * - 未登录 → 提示登录<br>
	 * - 未绑定手机 → 提示绑定手机<br>
	 * - 账号等级不足 → 展示账号提示<br>
	 * - 主题错误 → 回调 {@code onTopicError}<br>
	 * - 其他错误 → Toast 提示信息
	 *
	 * @param source       来源标识（如 "idea" / "booklist"），为空时不附加
	 * @param onSuccess    授权成功后的回调
	 * @param onFailure    网络 / 接口异常失败的回调
	 * @param loginTip     未登录提示文字
	 * @param bindPhoneTip 未绑定手机提示文字
	 * @param content      提交的内容
	 * @param onTopicError 主题错误的回调
	 */
	public static void authorizeTopic(String source, final Runnable onSuccess, final Runnable onFailure,
			final String loginTip, final String bindPhoneTip, String content, final Runnable onTopicError) {

		final HttpRequest request = new HttpRequest();
		request.setListener(new HttpEventListener() {
			@Override
			public void onHttpEvent(AbstractHttpRequest req, int type, Object data) {
				switch (type) {
				case 0:
					APP.hideProgressDialog();
					if (onFailure != null) {
						IreaderApplication.getInstance().runOnUiThread(onFailure);
					}
					break;
				case 5:
					APP.hideProgressDialog();
					// Null data hides the dialog and returns without calling any callback.
					if (data == null) return;
					try {
						JSONObject json = new JSONObject(data.toString());
						// A missing code reads as -1 and ends in the toast branch.
						int errCode = json.optInt("code", -1);
						if (errCode == 0) {
							if (onSuccess != null) IreaderApplication.getInstance().runOnUiThread(onSuccess);
						} else if (errCode == 50000) {
							promptLogin(loginTip);
						} else if (errCode == 50001) {
							promptBindPhone(bindPhoneTip);
						} else if (errCode == 50007) {
							handleAccountLevel(json);
						} else if (errCode == 60002) {
							if (onTopicError != null) IreaderApplication.getInstance().runOnUiThread(onTopicError);
						} else {
							IreaderApplication.getInstance().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A missing msg falls back to the account_auth_fail string.
									APP.showToast(json.optString("msg", APP.getAppContext()
											.getString(R.string.account_auth_fail)));
								}
							});
						}
					} catch (Exception e) {
						LOG.E("log", e.getMessage());
						if (onFailure != null) {
							IreaderApplication.getInstance().runOnUiThread(onFailure);
						}
					}
					break;
				default:
					break;
				}
			}
		});
		// 构建请求 URL
		String url = URL.URL_ACCOUNT_AUTH + "&type=topic";
		// A null or empty source adds no source parameter.
		if (!StringUtil.isEmpty(source)) {
			url += "&source=" + source;
		}
		ArrayMap<String, String> formParams = new ArrayMap<String, String>();
		formParams.put("content", content);
		request.postForm(URL.appendURLParam(url), formParams);

		APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressCallback() {
			@Override
			public void onCancel(Object tag) {
				// Cancelling the progress dialog cancels the request, so neither callback runs.
				request.cancel();
			}
		});
	}

	// ============================================================
	// ======  入口跳转工具方法
	// ============================================================

	/**
	 * 打开登录页面（不指定来源）
	 *
	 * @param activity 调用者所在 Activity
	 */
	public static void openLoginActivity(Activity activity) {
		loginWithDelay(activity, null, 0);
	}

	/**
	 * 以指定来源打开登录页面，登录成功后执行回调
	 *
	 * @param activity 调用者所在 Activity
	 * @param source   登录来源枚举
	 * @param onSuccess   登录成功后延迟执行的回调
	 */
	public static void loginWithLauncher(Activity activity, LaunchSource source, Runnable onSuccess) {
		startLoginScreen(activity, onSuccess, 0, 0, source, true);
	}

	// ============================================================
	// ======  内部登录流程
	// ============================================================

	/**
	 * 打开登录页面（指定请求码）
	 *
	 * @param activity    调用者所在 Activity
	 * @param onSuccess   登录成功后延迟执行的回调
	 * @param requestCode 登录成功后携带的请求码
	 */
	public static void loginWithDelay(Activity activity, Runnable onSuccess, int requestCode) {
		startLoginScreen(activity, onSuccess, requestCode, 0, null, true);
	}


	/**
	 * 已登录则直接执行 {@code onSuccess}，未登录则先触发登录流程
	 *
	 * @param activity    调用者所在 Activity
	 * @param onSuccess   已登录时立即执行的回调
	 * @param requestCode 登录成功后携带的请求码
	 * @param delay       回调延迟执行时间（毫秒）
	 * @param launchFlag  是否以 startActivityForResult 启动页面
	 * @param source      登录入口来源
	 */
	public static void loginOrRunNow(Activity activity, Runnable onSuccess, int requestCode,
			int delay, boolean launchFlag, LaunchSource source) {
		// A null activity or a null onSuccess does nothing at all, even when already logged in.
		if (activity != null && onSuccess != null) {
			if (Account.getInstance().isLogin()) {
				// This runs synchronously on the caller's thread; requestCode and delay are not
				// used on this path.
				onSuccess.run();
			} else {
				startLoginScreen(activity, onSuccess, requestCode, delay, source, launchFlag);
			}
		}
	}

	/**
	 * 真正启动登录页面的底层方法，必须在主线程调用
	 *
	 * @param activity    调用者所在 Activity
	 * @param onSuccess   登录成功后的回调
	 * @param requestCode 登录成功后携带的请求码
	 * @param delay       回调延迟执行时间（毫秒）
	 * @param source      登录入口来源，可为 null
	 * @param launchFlag  true 以 startActivityForResult 启动，否则以 startActivity 启动
	 */
	public static void startLoginScreen(Activity activity, Runnable onSuccess, int requestCode,
			int delay, LaunchSource source, boolean launchFlag) {
		// The thread check comes before the null-activity check, so an off-main call throws even
		// with a null activity.
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
			if (activity == null) {
				return;
			}
			pendingSuccess      = onSuccess;
			pendingRequestCode       = requestCode;
			pendingDelay = delay;
			Intent intent = new Intent(activity, LoginActivity.class);
			// A null source adds no LauncherBy extra. startLoginActivity, by contrast, always sets
			// Person.
			if (source != null) {
				intent.putExtra("LauncherBy", source);
			}
			if (launchFlag) {
				// Only the startActivityForResult branch delivers a result back to the calling
				// activity's onActivityResult.
				activity.startActivityForResult(intent, 28672);
			} else {
				activity.startActivity(intent);
			}
			Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
		} else {
			throw new IllegalMonitorStateException("must invoke  methods in main thread");
		}
	}

	// ============================================================
	// ======  授权认证完整流程
	// ============================================================

	/**
	 * 授权认证完整流程：未登录则提示登录，否则按需调用接口认证
	 *
	 * @param source      来源标识（如 "idea" / "booklist"）
	 * @param onSuccess   授权成功后的回调
	 * @param onFailure   无网络时的回调
	 * @param loginTip    未登录提示文字
	 * @param bindPhoneTip 未绑定手机提示文字
	 * @param content     提交的内容
	 * @param onTopicError 主题错误的回调
	 */
	public static void authorizeWithCheck(final String source, final Runnable onSuccess,
			final Runnable onFailure, String loginTip, String bindPhoneTip, String content,
			Runnable onTopicError) {

		// Both hasAccount and isLogin must hold. With an empty loginTip the prompt opens the login
		// page directly.
		boolean isLoggedIn = Account.getInstance().hasAccount() && Account.getInstance().isLogin();
		if (!isLoggedIn) {
			showLoginPrompt(loginTip);
			return;
		}
		// An empty source always goes to the server unless offline, skipping the isAuthorized
		// shortcut below.
		if (StringUtil.isEmpty(source)) {
			// 无网络时直接回调失败
			if (Device.getNetType() == -1) {
				// Unlike authorizeTopic, this failure callback runs on the calling thread.
				if (onFailure != null) onFailure.run();
			} else {
				authorizeTopic(source, onSuccess, onFailure, loginTip, bindPhoneTip, content, onTopicError);
			}
		} else if (Account.getInstance().isAuthorized() && TextUtils.isEmpty(content)) {
			// This branch runs onSuccess synchronously without a null check, so onSuccess must be
			// non-null here.
			onSuccess.run();
		} else if (Device.getNetType() == -1) {
			if (onFailure != null) onFailure.run();
		} else {
			authorizeTopic(source, onSuccess, onFailure, loginTip, bindPhoneTip, content, onTopicError);
		}
	}

	// ============================================================
	// ======  弹窗与页面工具
	// ============================================================

	/**
	 * 提示登录
	 *
	 * @param message 提示文字
	 */
	public static void promptLogin(String message) {
		showLoginPrompt(message);
	}

	/**
	 * 提示绑定手机
	 *
	 * @param message 提示文字
	 */
	public static void promptBindPhone(String message) {
		showBindPhonePrompt(message);
	}

	/**
	 * 显示「需要登录」弹窗，用户确认后跳转登录页；提示文字为空时直接跳转
	 *
	 * @param message 提示文字
	 */
	public static void showLoginPrompt(final String message) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An empty message skips the dialog and opens the login page directly.
				if (StringUtil.isEmpty(message)) {
					openLoginPage();
				} else {
					showAlertDialog(APP.getString(R.string.login), message, R.array.alert_btn_login,
							new Runnable() {
								@Override
								public void run() {
									openLoginPage();
								}
							});
				}
			}
		});
	}

	/**
	 * 显示「需要绑定手机」弹窗，用户确认后跳转绑定手机页
	 *
	 * @param message 提示文字（为空时使用默认文字）
	 */
	public static void showBindPhonePrompt(final String message) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final String tip = StringUtil.isEmpty(message) ? APP.getString(R.string.account_bindphone) : message;
				showAlertDialog(APP.getString(R.string.ask_tital), tip, R.array.alert_btn_account_bindphone,
						new Runnable() {
							@Override
							public void run() {
								openBindPhonePage();
							}
						});
			}
		});
	}

	/**
	 * 处理账号等级提示：弹窗提示用户前往处理
	 *
	 * @param json 服务器返回的 JSON，含 msg 和 data.url 字段
	 */
	public static void handleAccountLevel(JSONObject json) {
		showAccountLevelDialog(json);
	}

	/**
	 * 显示账号等级弹窗，用户确认后打开对应 URL
	 *
	 * @param json 服务器返回的 JSON，结构：<pre>{ "msg": "...", "data": { "url": "..." } }</pre>
	 */
	public static void showAccountLevelDialog(final JSONObject json) {
		IreaderApplication.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String msg     = json.optString("msg");
				JSONObject data = json.optJSONObject("data");
				// Without a data object the url is empty, and that empty string is what the
				// confirm button opens.
				final String url = data != null ? data.optString("url") : "";
				showAlertDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_account_level,
						new Runnable() {
							@Override
							public void run() {
								showTipMessage(url);
							}
						});
			}
		});
	}

	/**
	 * 打开指定 URL 页面
	 *
	 * @param url 目标 URL
	 */
	public static void showTipMessage(String url) {
		openWebPage(url);
	}

	/**
	 * 通过 WebNavigator 打开指定 URL 页面
	 *
	 * @param url 目标 URL
	 */
	public static void openWebPage(String url) {
		WebNavigator.openUrl(url);
	}

	/**
	 * 跳转登录页面，入口来源为 Person
	 */
	public static void openLoginPage() {
		startLoginActivity();
	}

	/**
	 * 跳转绑定手机页面，入口来源为 JSBindPhone
	 */
	public static void openBindPhonePage() {
		startBindPhoneLogin();
	}

	/**
	 * 通用提示弹窗封装
	 *
	 * @param title          弹窗标题
	 * @param message        弹窗正文
	 * @param buttonResIds   按钮文字资源 ID
	 * @param onConfirm      用户点击确认后的回调；为 null 时不执行
	 */
	public static void showAlertDialog(String title, String message, int buttonResIds,
			final Runnable onConfirm) {
		Activity currActivity = APP.getCurrActivity();
		// The dialog appears only when the current activity is an ActivityBase. Otherwise nothing
		// is shown and onConfirm never runs.
		if (currActivity != null && currActivity instanceof ActivityBase) {
			ActivityBase activity = (ActivityBase) currActivity;
			activity.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
				@Override
				public void onEvent(int event, Object data) {
					// Only event 11 runs onConfirm; every other event is ignored.
					if (onConfirm != null && event == EVENT_OK) {
						onConfirm.run();
					}
				}
			});
			activity.getAlertDialogController().showDialog(currActivity, message, title, buttonResIds);
		}
	}
}
