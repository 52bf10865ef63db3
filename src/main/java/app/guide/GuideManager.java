/*
 * Decides whether a guide, identified by a string key, should be shown. It combines a per-key
 * boolean in SPHelperTemp with a JSON guide file that records whether the user is new and the app
 * version at that time. saveNewUserGuide and saveOldUserGuide write that file, and shouldShowGuide
 * and isNewUserRecorded read it. hasShownGuide instead compares the stored app version, restoring
 * it from a backup file when the preference is empty.
 */
package app.guide;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

import app.core.BackupFiles;
import app.util2.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GuideManager {

	public static boolean isGuideShown(String key) {
		// Uses code 1003, so the answer only depends on whether the key's flag is already set:
		// true when it is not.
		return shouldShowGuide(key, guideCode1003);
	}

	public static void saveOldUserGuide(String oldVersion) {
		// An empty oldVersion falls back to the current APP_UPDATE_VERSION.
		String version = TextUtils.isEmpty(oldVersion) ? Device.APP_UPDATE_VERSION : oldVersion;

		JSONObject obj;
		try {
			obj = new JSONObject();
			// The flag is stored as the string "false", matching the string comparison the readers
			// use.
			obj.put(newUserKey, "false");
			obj.put(guideAppVersionKey, version);
			FILE.writeFile(obj.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
	}

	/**
	 * 记录新用户
	 */
	public static void saveNewUserGuide() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put(newUserKey, "true");
			obj.put(guideAppVersionKey, Device.APP_UPDATE_VERSION);
			FILE.writeFile(obj.toString().getBytes("UTF-8"), PATH.getGuideFilePath());
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
	}

	/**
	 * JSON field names in the guide file; the readers treat only the exact string "true" as a new
	 * user.
	 */
	public static final String newUserKey = "newUser";
	public static final String guideCompleteKey = "guideComplete";
	public static final String guideAppVersionKey = "guideAppVersion";
	/**
	 * 字典，高亮引导标志位
	 */
	public static final String guideDictKey = "guideDict";
	public static final String guideHighlightKey = "guideHighlight";

	@Deprecated public static final String guideImmersiveKey = "guideImmersive";

	//阅读器下菜单引导
	public static final String guideReadBottomMenuKey="guideReadBottomMenu";
	/**
	 * 书单详情
	 */
	public static final String booklist_detailKey = "booklist_detail";
	public static final String booklist_selfKey = "booklist_self";
	public static final String booklist_self2Key = "booklist_self2";
	/**
	 * 阅读界面小红点key
	 */
	public final static String READ_MORE_REDPOINTKEY = "read_more_redpoint";
	/**
	 * 阅读界面更多
	 */
	public final static String READ_MORE_KEY = "read_more";
	//画片阅读界面更多
	public final static String READ_MORE_CARTOON_KEY = "read_more_cartoon";
	@Deprecated public final static String guideIdeaVisibleKey = "guide_idea_visible";
	@Deprecated public final static String guideIdeaMenuKey = "guide_idea_menu";
	@Deprecated public final static String guideIdeaMenuTopKey = "guide_idea_menu_top";
	@Deprecated public final static String guideIdeaMenuBottomKey = "guide_idea_menu_bottom";
	@Deprecated public final static String guideIdeaWindowKey = "guide_idea_window";
	public final static String guideIdeaCommunicationKey = "guide_idea_circel_communication";
	//赠书引导
	public static final String guideSendGiftKey="guide_send_gift";
	//画片版赠书引导
	public static final String guideSendGiftCartoonKey="guide_send_gift_cartoon";
	//Epub字体引导位
	public static final String guideEpubFontKey="guide_epub_font";
	//阅读时长按屏幕隐藏弹幕引导
	public static final String guideLongPressHideDanmuKey = "guide_long_press_hide_danmu";
	//发现发生变化，小红点
	public static final String guideDiscoverChangedKey = "guide_discover_changed";

	public static final String guideNew1Key = "guideNew1";
	public static final String guideNew2Key = "guideNew2";
	public final static String guideNew12Key = "guideNew12";
	public static final String guideNew13Key = "guideNew13";
	public static final String guideNew14Key = "guideNew14";
	public static final String privateNoeKey = "privateNoe";
	@Deprecated public static final String guideNew4Key = "guideNew4";
	@Deprecated public static final String guideNew5Key = "guideNew5";
	public static final String guideNew6Key = "guideNew6";
	@Deprecated public static final String guide9Key = "guide9";
	@Deprecated public static final String guide10Key = "guide10";
	@Deprecated public static final String guide11Key = "guide11";

	public static final String guideNew8Key = "guideNew8";

	public static final String enterCategoryGuideKey = "guide_enter_category";

	//书架搜索引导提示
	public static final String bookShelfSearchKey = "book_shelf_search";

	public static final String onlineDiscoverKey = "online_discover";

	public static final String onlineGestureBackKey = "online_gesture_back";

	public static final String onlineHomeKey = "online_home";

	@Deprecated public static final int guideOld17Code = 17;
	@Deprecated public static final String guideOld17Key = "guideOld17";

	public static final int guideOld18Code = 18;
	public static final String guideOld18Key = "guideOld18";

	public static final int guideOld19Code = 19;
	public static final String guideOld19Key = "guideOld19";

	public static final int guideOld20Code = 20;
	public static final String guideOld20Key = "guideOld20";

	public static final int guideOld21Code = 21;
	public static final String guideOld21Key = "guideOld21";

	public static final int guideOld22Code = 22;
	public static final String guideOld22Key = "guideOld22";

	public static final int guideCode101 = 101;

	/**
	 * 仅出现在新用户的引导
	 */
	public static final int guideCode1001 = 1001;

	/**
	 * 仅出现在老用户的引导
	 */
	public static final int guideCode1002 = 1002;

	/**
	 * 只判断至今是否引导过
	 */
	public static final int guideCode1003 = 1003;


	public static final String guideHeadRecommendKey = "guideHeadRecommend";

	/**
	 * 合并声音频道--已废弃
	 */
	@Deprecated public static final String guideMergeVoiceChannelKey = "guide_merge_voice_channel";
	public static final String guideFreeChannelKey = "guide_free_channel";
	public static final String guideFreeModeKey = "guide_free_mode";

	// 是否由后台修改过
	public static final String guideFreeModeChangeByServerKey = "guide_free_mode_change_by_server";
	public static final String guideMergeVoiceChannelPointKey = "guide_merge_voice_channel_point";

	/**
	 * Built once at class load from the current version and package name, so each version gets a
	 * different key.
	 */
	public final static String guideStepKey = "guideStep" + Device.APP_UPDATE_VERSION + APP.getPackageName();


	/**
	 * Returns false whenever the key's flag is already set. Code 1003 then shows the guide
	 * unconditionally. Codes 1001 and 1002 show it only to new or old users, and any mismatch sets
	 * the flag so later calls return false at once. Returning true never sets the flag.
	 */
	public static boolean shouldShowGuide(String key, int guideCode) {
		boolean negetive = SPHelperTemp.getInstance().getBoolean(key, false);
		if (negetive) {
			return false;
		}

		if(guideCode == guideCode1003) {
			return true;
		}

		//newUser
		boolean newUser = false;
		try {
			File file = new File(PATH.getGuideFilePath());
			if (file.exists()) {
				String strJson = FILE.read(PATH.getGuideFilePath());
				// An existing but empty file returns false without setting the flag.
				if(TextUtils.isEmpty(strJson)) {
					return false;
				}
				JSONObject jsonObject = new JSONObject(strJson.toString());
				// A missing file or unparsable JSON leaves newUser false, so the user is treated
				// as old.
				newUser = "true".equals(jsonObject.optString(newUserKey, "false"));
			}
		} catch (Exception e) {
			LOG.E("log", e.getMessage());
		}
		if(guideCode == guideCode1001 && newUser) {
			return true;
		} else if(guideCode == guideCode1002 && !newUser) {
			return true;
		} else {
			// For example, code 1001 for an old user, or an unknown code, reaches this branch and
			// sets the key's flag permanently.
			SPHelperTemp.getInstance().setBoolean(key, true);
			return false;
		}
	}


	/**
	 * 记录为新用户且记录的版本是当前版本
	 */
	public static boolean isNewUserRecorded() {
		// A missing or empty file means no new user is recorded.
		String strJson = FILE.read(PATH.getGuideFilePath());
		if(TextUtils.isEmpty(strJson)) {
			return false;
		}

		boolean isNewUser = false;
		boolean currentIsUpdateInstall = false;
		try {
			JSONObject jsonObject = new JSONObject(strJson.toString());
			String NEW_USER = jsonObject.optString(newUserKey, "false");
			// A missing version field defaults to the current version, so it counts as a match.
			String oldVersion = jsonObject.optString(guideAppVersionKey, Device.APP_UPDATE_VERSION);
			isNewUser = "true".equals(NEW_USER);
			currentIsUpdateInstall = Device.APP_UPDATE_VERSION.equals(oldVersion);
		} catch (JSONException e) {
			LOG.E("log", e.getMessage());
		}
		return isNewUser && currentIsUpdateInstall;
	}

	public static boolean hasShownGuide() {
		String currentVersion = Device.APP_UPDATE_VERSION;
		// The last version comes from the "iReader_version" preference; when that is empty and
		// backup file 2 exists, the backup is read and copied into the preference.
		String lastVersion = SPHelper.getInstance().getString("iReader_version", "");
		if(StringUtil.isEmpty(lastVersion) && BackupFiles.fileExists(2)){
			lastVersion = BackupFiles.readFile(2);
			if(!StringUtil.isEmpty(lastVersion)){
				SPHelper.getInstance().setString("iReader_version", lastVersion);
			}
		}
		LOG.time("ActivityBookshelf hasShowGuid");
		// True when no version was read or the stored version equals the current one.
		return lastVersion == null || lastVersion.equals(currentVersion);
	}
}
