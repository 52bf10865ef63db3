/*
 * Opens the cloud shelf page through PluginLauncher, with the pager position in its arguments, or
 * opens the cloud notebook web page through WebNavigator. Every public page entry here passes
 * PAGE_BOOKS, so they all land on the same first page.
 */
package app.navigation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;

import app.plugin2.PluginLauncher;
import web.WebNavigator;

/**
 * 云书架入口：打开“我的书籍”页面的某一页，或云端笔记
 */
public class CloudHelper {

    public static final String CLOUD_PAGE = "page://main/CloudFragment";
    /** 云书架第一页：全部书籍（含未在书架上的，可加入书架） */
    public static final int PAGE_BOOKS = 0;

    public static void show(Context context) {
        // A context that is not an Activity does nothing, because openPage needs an Activity to
        // launch from.
        if (context instanceof Activity) {
            openPage((Activity) context, PAGE_BOOKS);
        }
    }

    public static void openCloudShelf(Activity activity) {
        openPage(activity, PAGE_BOOKS);
    }

    public static void openCloudNote(Activity activity) {
        WebNavigator.open(activity, URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK));
    }

    /** 书架“添加”：到云书架挑选书籍加入书架 */
    public static void openImportBooks(Activity activity) {
        openPage(activity, PAGE_BOOKS);
    }

    /** 书籍在云端与书架之间转移，同在云书架页面完成 */
    public static void openTransfer(Activity activity) {
        openPage(activity, PAGE_BOOKS);
    }

    /** 由云书架发起的登录成功后：关闭登录页，回到云书架 */
    public static void onLoginFromCloud(Activity loginActivity) {
        // The cloud page is launched before the login activity finishes, so the launch still has a
        // live activity to start from.
        openPage(loginActivity, PAGE_BOOKS);
        loginActivity.finish();
    }

    private static void openPage(Activity activity, int position) {
        if (activity == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putInt(CloudFragment.VIEWPAGER_POSITION_TAG, position);
        PluginLauncher.launch(activity, CLOUD_PAGE, args);
    }
}
