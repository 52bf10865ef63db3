/*
 * Reads phone and SIM details through one TelephonyManager kept in a static field. Each getter
 * returns "" or 0 when no manager is available. The device id and phone number lookups also catch
 * failures and return "".
 */
package app.util2;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

public class TelephonyUtils {

	/**
	 * 返回手机串号
	 * 
	 * @param cxt
	 * @return 串号，获取不到时返回空串
	 */
	public static final String getDeviceId(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		String deviceId = "";
		// SecurityException comes when the app lacks phone-state permission; the isEmpty check
		// below also turns a null id into "".
		try {
			deviceId = telephonyManager != null ? telephonyManager
					.getDeviceId() : "";
		} catch (SecurityException e) {
			// 获取失败时返回空串
		}
		return !StringUtil.isEmpty(deviceId) ? deviceId : "";
	}

	public static final int getNetworkType(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		int networkType = telephonyManager != null ? telephonyManager
				.getNetworkType() : 0;
		LOG.I("LOG", "type:" + networkType);
		return networkType;
	}

	/**
	 * 返回手机号码
	 * 
	 * @param cxt
	 * @return 号码，获取不到或以0开头时返回空串
	 */
	public static final String getPhoneNumber(Context cxt) {
		String phoneNumber = "";
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		if (telephonyManager != null) {
			try {
				if (!TextUtils.isEmpty(telephonyManager.getLine1Number())) {
					String line1Number = telephonyManager.getLine1Number();
					// Numbers starting with "0" are rejected, and any Throwable from the lookup
					// leaves the result as "".
					if (!line1Number.startsWith("0"))
						phoneNumber = line1Number;
				}
			} catch (Throwable e) {
				// 获取失败时返回空串
			}
		}
		return phoneNumber;
	}

	public static final int getPhoneType(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		int phoneType = telephonyManager != null ? telephonyManager
				.getPhoneType() : 0;
		return phoneType;
	}

	/**
	 * 返回运营商SIM卡获得运营商的MCC+MNC
	 * 
	 * @param cxt
	 * @return MCC+MNC
	 */
	public static final String getSimOperator(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		return telephonyManager != null ? telephonyManager.getSimOperator() : "";
	}

	public static final String getSimOperatorName(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		return telephonyManager != null ? telephonyManager.getSimOperatorName() : "";
	}

	public static final String getSimSerialNumber(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		return telephonyManager != null ? telephonyManager.getSimSerialNumber() : "";
	}

	public static final int getSimState(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		int simState = telephonyManager != null ? telephonyManager
				.getSimState() : 0;
		return simState;
	}

	public static final String getSimOperatorIfReady(Context cxt) {
		// The operator code is read only in SIM_STATE_READY; every other state, and a missing
		// manager, gives "".
		if (isSimReady(cxt))
			return getSimOperator(cxt);
		return "";
	}

	public static final String getSubscriberId(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		return telephonyManager != null ? telephonyManager.getSubscriberId() : "";
	}

	/**
	 * 判断SIM卡是否不存在
	 * 
	 * @param cxt
	 * @return 无SIM卡时返回true
	 */
	public static final boolean isSimAbsent(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		// Without a manager this returns false, so a missing service reads as not absent.
		return (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT);
	}

	/**
	 * Public and static: one manager is shared by every caller and can be replaced from outside.
	 */
	public static TelephonyManager telephonyManager;

	public static TelephonyManager getTelephonyManager(Context context){
		// The first non-null service is kept and reused on every later call, whatever context is
		// passed; while it stays null, each call asks the given context again.
		if(telephonyManager==null){
			synchronized (TelephonyUtils.class) {
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			}
		}
		return telephonyManager;
	}

	/**
	 * 判断SIM卡是否准备好
	 * 
	 * @param cxt
	 * @return SIM卡就绪时返回true
	 */
	public static final boolean isSimReady(Context cxt) {
		TelephonyManager telephonyManager = getTelephonyManager(cxt);
		return (telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
	}
}
