/*
 * Static pass-throughs from plugin code to the account, activity, task, preference and
 * avatar-frame singletons, plus key names for signed requests and responses. buildSignMap is the
 * only method with logic of its own; the rest each forward a single call.
 */
package com.torbedor.iReader.plugin;

import app.mine.MineActivityHelper;

import android.os.Bundle;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.tools.Util;

import java.util.Map;

import app.uploadicon.AvatarFrameInfo;
import app.uploadicon.AvatarFrameManager;

public class MineRely {

	/**
	 * Adds user name, session id and a millisecond timestamp, then signs the string that
	 * Util.getSortedParamStr builds from the whole map and stores the result under sign. Entries
	 * the caller put in earlier are signed too, and sign has to be added last because it is
	 * computed over everything else.
	 */
	public static void buildSignMap(Map map) {
		map.put(RequestJson.USER_NAME, Account.getInstance().getUserName());
		map.put(RequestJson.USER_SSID, Account.getInstance().getSessionId());
		map.put(RequestJson.TIMESTAMP + "", System.currentTimeMillis() + "");
		String unSign = Util.getSortedParamStr(map);
		map.put(RequestJson.SIGN, Account.getInstance().sign(unSign));
	}

	public static void updateAccountExtInfo(String ext) {
		Account.getInstance().updateExtInfo(ext);
	}

	public static String getUserAvatar() {
		return Account.getInstance().getUserAvatar();
	}

	public static void clearMineActNew() {
		MineActivityHelper.clearAndNotify();
	}

	public static Bundle getMineActivityData() {
		return MineActivityHelper.getActivityInfo();
	}

	public static String getConversionUrl(String para) {
		return URL.toConversion(URL.appendURLParamNoSign(para));
	}

	public static void uploadTasks() {
		TaskMgr.getInstance().uploadTasks();
	}

	public static void setRedPointLastUpdateTime(String result) {
		// Stores the given string under the me_red_point preference key.
		SPHelper.getInstance().setString("me_red_point", result);
	}

	public static void setAvatarRequestListener(IRequestListener listener) {
		AvatarFrameManager.getInstance().setRequestListener(listener);
	}

	public static void addGlobalAccountChangeCallback(IAccountChangeCallback callback) {
		Account.getInstance().addAccountChangeCallback(callback);
	}

	public static void removeGlobalAccountChangeCallback(IAccountChangeCallback callback) {
		Account.getInstance().removeAccountChangeCallback(callback);
	}
	public static void logout(){
		Account.getInstance().logout();
	}
	public static String getAvatarFrameUrl() {
		// Returns null when there is no frame info or it is not available.
		AvatarFrameInfo frameInfo = AvatarFrameManager.getInstance().getFrameInfo();
		if (frameInfo != null && frameInfo.isAvailable()) {
			return frameInfo.avatarIcon;
		}
		return null;
	}

	public class RequestJson {
		public static final String USER_NAME = "user_name";
		public static final String USER_SSID = "session_id";
		public static final String TIMESTAMP = "timestamp";
		public static final String SIGN = "sign";
	}

	public class ResponseJson {
		public static final String CODE = "code";
		public static final String MSG = "msg";
		public static final String BODY = "body";
		public static final String AVATAR = "avatar";
		public static final String NICK = "nick";
		public static final String SEX = "SEX";
		public static final String PHONE = "phone";
	}

	public interface IRequestListener {
		void onLoadComplete();
	}
}
