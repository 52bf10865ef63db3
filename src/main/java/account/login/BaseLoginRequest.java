/*
 * Holds the shared state and the response handling behind each login request. A subclass calls
 * cancel() before sending, which stamps this request's lastRefreshTime and the class-wide
 * lastSessionTime with the same uptime value. isRunning() later reports whether any newer request
 * has since overwritten lastSessionTime, so a stale response can be dropped. parseLoginResponse
 * reads the server JSON into resultCode and resultMsg. When the code is 0, it checks whether the
 * account may switch, asks accountChangeCallback, and stores the user data in Account unless the
 * flow is Forget or skipSave is set. Static helpers sign parameter maps and start a login or a
 * zyeid fetch when Account lacks one.
 */
package account.login;

import android.os.SystemClock;

import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import app.util2.StringUtil;
import eventcache.LoginStats;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录请求的基类：提供所有登录方式通用的参数、常量及逻辑
 */
public abstract class BaseLoginRequest implements Cancellable {
	
	// ============================================================
	// ======  常量定义
	// ============================================================

	/**
	 * 登录响应 JSON 中各字段的键名
	 */
	public class LoginResponseKeys {
		/**
		 * parseLoginResponse reads CODE and MSG from the top-level object and the remaining keys
		 * from inside the BODY object.
		 */
		public static final String CODE          = "code";
		public static final String MSG           = "msg";
		public static final String BODY          = "body";
		public static final String NAME          = "name";
		public static final String REG_TYPE      = "reg_type";
		public static final String NICK          = "nick";
		public static final String AVATAR        = "avatar";
		public static final String TOKEN         = "token";
		public static final String NEW_PHONE     = "newphone";
		public static final String PCODE_SID     = "pcode_sid";
		public static final String IS_NEWLY_BIND = "is_newly_bind";
		public static final String MERGED_FLAG   = "merged_flag";
		public static final String ZYEID         = "zyeid";
		public static final String PHONE         = "phone";
	}

	/** 登录失败（非业务层返回码） */
	public static final int CODE_FAILURE = -1;
	/** 不允许切换到不同账号 */
	public static final int CODE_ACCOUNT_CHANGED = -2;
	/** 时间戳参数名 */
	public static final String TIMESTAMP_PARAM = "timestamp";
	/** 签名参数名 */
	public static final String SIGN_PARAM = "sign";

	// ============================================================
	// ======  成员变量
	// ============================================================

	/** 本请求发起时的时间戳，用于判断本请求是否仍是最新一次请求 */
	public long lastRefreshTime;

	/** 当前正在处理的账号名称 */
	public String account;
	/** 服务端返回的响应状态码 */
	public int    resultCode;
	/** 服务端返回的响应描述信息 */
	public String resultMsg;
	/** 账号合并标志 */
	public boolean mergedFlag;
	/** 是否跳过将登录数据保存到本地 */
	public boolean skipSave;
	/** 账号切换时的回调 */
	public IAccountChangeCallback accountChangeCallback;

	// ============================================================
	// ======  成员变量（各子类可访问）
	// ============================================================

	/** 服务端返回的 pcode_sid */
	public String  pcodeSid;
	/** NeedBindPhone 流程中传入的用户名 */
	public String  bindPhone = "";
	/** 当前登录方式：账号 / 手机 / 授权码等 */
	public LoginType loginType;
	/** 服务端返回的是否为新绑定 */
	public boolean newlyBound;
	/** 账号切换被拒绝时，是否在账号为空或相同时仍视为成功 */
	public boolean keepAccount;

	/** 最近一次发起请求的时间戳（与 {@code lastRefreshTime} 比较）*/
	public static long lastSessionTime;

	// ============================================================
	// ======  静态 / 前置检查方法
	// ============================================================

	/**
	 * 检查本地账号状态；没有账号时交给 {@link LoginRequirement}，否则在缺少 zyeid 时拉取 zyeid
	 */
	public static void checkLoginStatus() {
		// A missing account means a full login is needed. An account without a zyeid only needs
		// the zyeid fetched. When both are present, nothing is started.
		if (!Account.getInstance().hasAccount()) {
			new LoginRequirement().request();
		} else if (!Account.getInstance().hasZyeid()) {
			new ZyeidFetcher().fetchZyeid(Account.getInstance().getUserName());
		}
	}

	/**
	 * 判断本请求是否仍是最新一次发起的请求
	 *
	 * @return true 表示本请求仍是最新一次请求
	 */
	@Override
	public boolean isRunning() {
		// The lock is on the class object because lastSessionTime is static and shared by every
		// instance of every subclass, so reads and writes stay consistent across threads.
		synchronized (BaseLoginRequest.class) {
			return lastSessionTime == lastRefreshTime;
		}
	}

	/**
	 * 将本请求记为最新一次请求，之前发起的请求的回调将被忽略
	 */
	@Override
	public void cancel() {
		synchronized (BaseLoginRequest.class) {
			// Example: request A cancels at uptime 1000 and request B at 1500. lastSessionTime is
			// then 1500, so A.isRunning() returns false and A's late response is ignored.
			// uptimeMillis is not affected by wall-clock changes.
			lastSessionTime = lastRefreshTime = SystemClock.uptimeMillis();
		}
	}

	/**
	 * 根据登录方式判断当前是否允许切换账号<br>
	 * 禁止切换的情形：修改密码流程；未合并账号的绑定手机流程；NeedBindPhone 流程
	 *
	 * @return true 表示允许切换账号
	 */
	public boolean canSwitchAccount() {
		// The BundPhone case depends on mergedFlag, which parseLoginResponse assigns from the
		// response just before calling this method, so that order matters.
		return loginType != LoginType.ChangePwd &&
				(loginType != LoginType.BundPhone || mergedFlag) &&
				loginType != LoginType.NeedBindPhone;
	}

	/**
	 * 当前持有账号名：NeedBindPhone 流程下为传入的用户名，否则为当前账号的用户名
	 *
	 * @return 当前账号名称
	 */
	private String getCurrentUserName() {
		// bindPhone defaults to an empty string and is set by PhoneLoginRequest.login for the
		// NeedBindPhone type.
		if (loginType == LoginType.NeedBindPhone) {
			return bindPhone;
		} else {
			return Account.getInstance().getUserName();
		}
	}

	/**
	 * 设置账号切换监听器
	 *
	 * @param callback 账号切换前 / 切换后通知回调
	 */
	public void setAccountChangeCallback(IAccountChangeCallback callback) {
		this.accountChangeCallback = callback;
	}

	/**
	 * 判断 {@code name} 是否与当前持有账号不同
	 *
	 * @param name 登录响应中返回的用户名
	 * @return true 表示账号发生了变化
	 */
	public boolean isDifferentUser(String name) {
		// The comparison is exact and case-sensitive.
		return !getCurrentUserName().equals(name);
	}

	// ============================================================
	// ======  响应解析（所有子类共用）
	// ============================================================

	/**
	 * 解析登录响应 JSON，将关键字段写入 {@link Account}，并通知账号变更监听器
	 *
	 * @param content 原始响应字符串
	 * @return true 表示登录结果为成功
	 */
	public boolean parseLoginResponse(String content) {
		try {
			JSONObject json = new JSONObject(content);
			// getInt and getString throw when a key is missing; the catch below turns that into
			// false. If CODE parsed but MSG did not, resultCode keeps the parsed value.
			resultCode = json.getInt(LoginResponseKeys.CODE);
			resultMsg  = json.getString(LoginResponseKeys.MSG);

			if (resultCode == 0) {
				// NAME and REG_TYPE are required because getString throws without them. The other
				// fields fall back to defaults, and pcodeSid falls back to null.
				JSONObject info = json.getJSONObject(LoginResponseKeys.BODY);
				String   name     = info.getString(LoginResponseKeys.NAME);
				String   regType  = info.getString(LoginResponseKeys.REG_TYPE);
				String   token    = info.optString(LoginResponseKeys.TOKEN,   "");
				String   nick     = info.optString(LoginResponseKeys.NICK,    "");
				String   avatar = info.optString(LoginResponseKeys.AVATAR,  "");
				String   zyeId    = info.optString(LoginResponseKeys.ZYEID,   "");
				pcodeSid = info.optString(LoginResponseKeys.PCODE_SID, null);
				newlyBound = info.optBoolean(LoginResponseKeys.IS_NEWLY_BIND, false);
				mergedFlag = info.optBoolean(LoginResponseKeys.MERGED_FLAG,   false);
				String   phone    = info.optString(LoginResponseKeys.PHONE,  "");

				// The server code is overwritten with -2 so callers can tell a refused switch from
				// a server failure, and nothing is saved. Example: a ChangePwd flow for user "a"
				// that returns name "b" yields false with resultCode -2.
				if (!canSwitchAccount() && isDifferentUser(name)) {
					resultCode = CODE_ACCOUNT_CHANGED;
					return false;
				}

				if (loginType == LoginType.BundPhone) {
					LoginStats.onBindPhone();
				}

				// The callback is consulted whenever switching is allowed, even when the returned
				// name equals the current one.
				if (accountChangeCallback != null && canSwitchAccount()) {
					boolean proceed = accountChangeCallback.onBeforeAccountChange(Account
							.getInstance().getUserName(), name);
					if (!proceed) {
						// With keepAccount set, a refused switch still counts as success when
						// either name is empty or both match. Example: local "" and new "b"
						// returns true, yet nothing is saved.
						if (keepAccount) {
							boolean keepLocal = StringUtil.isEmpty
									(Account.getInstance().getUserName()) ||
									StringUtil.isEmpty(name) ||
									Account.getInstance().getUserName().equals(name);
							return keepLocal;
						}
						return false;
					}
				}

				// 找回密码不存储数据
				if (loginType != LoginType.Forget && !skipSave) {
					// The previous name is captured before saveUserInfo overwrites it, so the
					// after-change comparison below sees the pre-save user.
					String oldName = Account.getInstance().getUserName();
					Account.getInstance().saveUserInfo(avatar, name, regType, nick, token, phone);

					Account.getInstance().setZyeid(zyeId);

					// account is the login key the subclass recorded in login(); saveLoginType
					// stores it with the login type.
					Account.getInstance().saveLoginType(account, loginType);

					// Runs the account and zyeid checks again against the data just saved.
					checkLoginStatus();

					// A switch to another user is reported to the callback once it is saved.
					if (accountChangeCallback != null && !name.equals(oldName)) {
						accountChangeCallback.onAfterAccountChange(oldName, name);
					}
				}
				// True is returned even when saving was skipped for Forget or skipSave.
				return true;
			}
			return false;
		} catch (Exception e) {
			// Any exception, including one thrown by the account-change callback, ends in false.
			e.printStackTrace();
			return false;
		}
	}

	// ============================================================
	// ======  静态工具 / 外部入口
	// ============================================================

	/**
	 * 给请求参数 map 追加时间戳和签名（静态版，使用 Security.hash 签名）
	 *
	 * @param params 待签名的请求参数
	 */
	public static void signParams(Map<String, String> params) {
		// The timestamp is added before sorting so it becomes part of the signed string. The sign
		// is added afterwards, so it is not. The map is changed in place.
		params.put(TIMESTAMP_PARAM, String.valueOf(System.currentTimeMillis()));
		params.put(SIGN_PARAM, Security.hash(Util.getSortedParamStr(params)));
	}

	/**
	 * 没有账号时交给 {@link LoginRequirement} 处理，否则在缺少 zyeid 时拉取 zyeid
	 *
	 * @param loginCallback     没有账号时的回调
	 * @param checkCallback     拉取 zyeid 的结果回调
	 */
	public static void loginIfNeeded(LoginCallback loginCallback, AccountCheckCallback checkCallback) {
		// Branches the same way as checkLoginStatus, but passes the caller's callbacks to
		// whichever step is started.
		if (!Account.getInstance().hasAccount()) {
			new LoginRequirement().requestWithCallback(loginCallback);
		} else if (!Account.getInstance().hasZyeid()) {
			new ZyeidFetcher().fetchZyeidWithCallback(Account.getInstance().getUserName(), checkCallback);
		}
	}

	/**
	 * 跳过将本次登录结果保存到本地
	 *
	 * @param skip true 表示跳过保存
	 */
	public void setSkipSave(boolean skip) {
		this.skipSave = skip;
	}

	/**
	 * 给请求参数 map 追加时间戳并用当前账号密钥签名
	 *
	 * @param params 待签名的请求参数
	 */
	public static void signParamsWithAccount(Map<String, String> params) {
		params.put(TIMESTAMP_PARAM, String.valueOf(System.currentTimeMillis()));
		// Builds the same sorted string as signParams, but the signature comes from
		// Account.getSign instead of Security.hash.
		String rawParams = Util.getSortedParamStr(params);
		params.put(SIGN_PARAM, Account.getInstance().getSign(rawParams));
	}
}
