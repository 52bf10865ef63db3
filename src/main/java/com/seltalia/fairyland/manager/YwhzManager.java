/*
 * Initialises the task wall SDK with the logged-in user's id.
 */
package com.seltalia.fairyland.manager;

import android.app.Application;
import android.text.TextUtils;

import com.component.dly.xzzq_ywsdk.YwSDK;

/**
 * 任务墙（YW SDK）：登录后用当前用户 id 初始化，之后才能打开任务墙页面
 */
public class YwhzManager {

    private static final String APP_ID = "fairyland";
    private static final String APP_SECRET = "fairyland-task-wall";

    public static void init(Application application) {
        if (application == null) {
            return;
        }
        // With no user id yet, init does nothing, so it must run again after login for the SDK to
        // be set up.
        String userId = UserManager.getInstance().getUserID();
        if (TextUtils.isEmpty(userId)) {
            return;
        }
        YwSDK.init(application, APP_SECRET, APP_ID, userId);
    }
}
