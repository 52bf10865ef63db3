/*
 * Static helpers for the login and settings pages. The privacy entry flag is read from SPHelper
 * with true as its default. Login page stats are sent through LoginStats as click events, with the
 * login page type and name, an empty page key and no block or position fields.
 */
package helper;

import com.torbedor.iReader.DB.SPHelper;

import eventcache.LoginStats;

/**
 * 登录页与设置页共用的小工具：登录页各操作的打点，以及隐私政策/用户协议入口的开关。
 * 开关存在 SP 的 "privacy_entry_enabled"，默认开启；关闭时设置页不显示这两行，登录页隐藏底部协议区。
 * 登录方式 loginMode：0 验证码登录，1 密码登录。
 */
public class LoginHelper {
    public static final String KEY_PRIVACY_ENTRY = "privacy_entry_enabled";
    private static final String PAGE_TYPE = "login";
    private static final String PAGE_NAME = "登录页";

    public static boolean isPrivacyEntryEnabled() {
        return SPHelper.getInstance().getBoolean(KEY_PRIVACY_ENTRY, true);
    }

    public static boolean shouldHideBottom() {
        return !isPrivacyEntryEnabled();
    }

    /**
     * page 1 为设置密码页，2 为登录页
     */
    public static void onPageShown(int page) {
        // Goes through LoginStats.onEvent, so the page show is reported as a click with type
        // "page_show" and the page number as its name.
        LoginStats.onEvent(PAGE_TYPE, PAGE_NAME, "", "page_show", String.valueOf(page), null, null, null);
    }

    public static void onLoginModeChanged(int loginMode) {
        click("switch_mode", modeName(loginMode));
    }

    public static void onUserAgreementClick(int loginMode) {
        click("agreement", modeName(loginMode));
    }

    public static void onPrivacyPolicyClick(int loginMode) {
        click("privacy", modeName(loginMode));
    }

    public static void onForgetPassword() {
        click("forget_password", "忘记密码");
    }

    /**
     * type "1" 为账号密码登录提交
     */
    public static void onLoginSubmit(String type) {
        click("submit", type);
    }

    private static String modeName(int loginMode) {
        // Only 1 maps to "password"; any other mode, including unknown ones, reports "pcode".
        return loginMode == 1 ? "password" : "pcode";
    }

    private static void click(String resType, String resName) {
        LoginStats.clickEvent(PAGE_TYPE, PAGE_NAME, "", resType, resName, null, null, null);
    }
}
