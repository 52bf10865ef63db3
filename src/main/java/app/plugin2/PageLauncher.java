/*
 * Opens a described page, either an activity or a fragment, from a given activity and plays an
 * entry transition. Callers set type, targetClass, pageName and args, then call start for a plain
 * launch or launchForResult/launchForResultWithAnim for a result; both paths build the page
 * through createIntent or createFragment. A fragment is pushed onto the caller's cover fragment
 * manager when the caller is an ActivityBase currently on screen; otherwise it is hosted by a new
 * ActivityContainer that receives args as extras. Launch paths write flags into args, creating the
 * bundle when absent, so the instance keeps the changed bundle across calls.
 */
package app.plugin2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ActivityContainer;
import com.torbedor.iReader.ui.activity.ActivityNotFullScreen;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.plugin.PluginContext;

public class PageLauncher {

    /**
     * Selects the branch the launch methods take; any other value makes start and
     * launchForResultWithAnim return false, and createIntent and createFragment return null.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_FRAGMENT = 2;

    public int type;

    /**
     * For TYPE_ACTIVITY this is the class named in the intent; for TYPE_FRAGMENT it is
     * instantiated reflectively and cast to BaseFragment, so it needs an accessible no-arg
     * constructor.
     */
    public Class targetClass;
    /**
     * Only compared, ignoring case, against pluginweb_search to decide whether a PluginContext is
     * put into args.
     */
    public String pageName;
    /**
     * Extras for the intent, or arguments for the fragment; every path that starts an activity
     * adds BUNDLE_KEY_SKIP_START_ACTIVITY first.
     */
    public Bundle args;

    /**
     * Returns false only for a null activity or an unknown type, and true as soon as the start or
     * push has been issued.
     */
    public boolean start(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (type == TYPE_ACTIVITY) {
            if (args == null) {
                args = new Bundle();
            }
            // Set before createIntent so the flag is copied into the intent extras.
            args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            Intent intent = createIntent(activity);
            activity.startActivity(intent);
            // 动画效果
            if (targetClass == ClubPlayerActivity.class) {
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, 0);
            } else {
                Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
            }
            return true;
        } else if (type == TYPE_FRAGMENT) {
            // The fragment goes straight onto the cover fragment manager, with request code 0,
            // only when the caller is the activity APP reports as current.
            if (activity instanceof ActivityBase && activity == APP.getCurrActivity()) {
                // ActivityBase 并且 当前显示的是这个 Activity
                ((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(createFragment(), 0);
            } else {
                if (args == null) {
                    args = new Bundle();
                }
                args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
                // Only args are copied into this intent; targetClass is not added here.
                Intent intent = new Intent(activity, ActivityContainer.class);
                intent.putExtras(args);
                activity.startActivity(intent);
                Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
            }
            return true;
        }
        return false;
    }

    /**
     * Takes over a launch of either type only when args holds BUNDLE_KEY_NOT_FULLSCREEN as true,
     * opening ActivityNotFullScreen with args as extras. A requestCode of -1 starts it without a
     * result. Returns false otherwise, so the caller falls through to its normal launch.
     */
    private boolean startNotFullScreen(Activity activity, int requestCode) {
        if (args == null || !args.getBoolean("BUNDLE_KEY_NOT_FULLSCREEN", false)) {
            return false;
        }
        if (activity == null) {
            return false;
        }
        args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
        Intent intent = new Intent(activity, ActivityNotFullScreen.class);
        intent.putExtras(args);
        if (-1 == requestCode) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        Util.overridePendingTransition(activity, R.anim.slide_in_bottom_500, 0);
        return true;
    }


    /**
     * Passes isSwitchToCurrent as true.
     */
    public boolean launchForResult(Activity activity, int requestCode) {
        return launchForResultWithAnim(true, activity, requestCode);
    }

    /**
     * 启动页面
     */
    public boolean launchForResultWithAnim(boolean isSwitchToCurrent, Activity activity, int requestCode) {
        // The non-fullscreen check runs first, so a flagged bundle opens ActivityNotFullScreen
        // even when type is TYPE_FRAGMENT.
        if (activity == null) {
            return false;
        }
        if (startNotFullScreen(activity, requestCode)) {
            return true;
        }
        if (type == TYPE_ACTIVITY) {
            if (args == null) {
                args = new Bundle();
            }
            args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
            Intent intent = createIntent(activity);
            activity.startActivityForResult(intent, requestCode);
            // 动画效果
            if (targetClass == ClubPlayerActivity.class) {
                // Unlike start, this path uses anim_none as the exit animation for
                // ClubPlayerActivity.
                Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.anim_none);
            } else {
                Util.overridePendingTransition(activity, R.anim.push_left_in, 0);
            }
            return true;
        } else if (type == TYPE_FRAGMENT) {
            boolean isNewActivity = false;
            // The newActivity key in args forces a fresh ActivityContainer, even when the caller
            // is the current ActivityBase.
            if (args != null && args.getBoolean("newActivity", false)) {
                isNewActivity = true;
            }
            if (activity instanceof ActivityBase && activity == APP.getCurrActivity() && !isNewActivity) {
                // ActivityBase
                ((ActivityBase) activity).getCoverFragmentManager().startDyncFragmentForResult(isSwitchToCurrent, createFragment(), requestCode);
            } else {
                Intent intent = new Intent(activity, ActivityContainer.class);
                if (args == null) {
                    args = new Bundle();
                }
                args.putBoolean("BUNDLE_KEY_SKIP_START_ACTIVITY", true);
                intent.putExtras(args);
                // isFromLogin is the inverse of newActivity: newActivity true gives false, and a
                // missing key gives true.
                intent.putExtra("isFromLogin", args == null ? true : !args.getBoolean("newActivity"));
                activity.startActivityForResult(intent, requestCode);
                // 动画效果
                int in = args.getInt("inAnim",
                        R.anim.push_left_in);
                // Enter and exit animations come from the inAnim and outAnim keys in args,
                // defaulting to push_left_in and 0.
                int out = args.getInt("outAnim", 0);
                Util.overridePendingTransition(activity,
                        in, out);
            }
            return true;
        }
        return false;
    }

    /**
     * 插件启动Fragment
     */
    public BaseFragment createFragment() {
        // Returns null for non-fragment types. It also returns null after a failed instantiation,
        // once CrashHandler.throwCustomCrash has returned, so callers may receive null.
        if (type != TYPE_FRAGMENT) {
            return null;
        }
        // For the search page a PluginContext is stored under platForm, but only when args already
        // exists; a null args is not created here.
        if ("pluginweb_search".equalsIgnoreCase(pageName)) {
            if (args != null) {
                PluginContext context = new PluginContext("pluginweb_search");
                args.putSerializable("platForm", context);
            }
        }
        try {
            // Any Throwable lands in the catch, including a ClassCastException when targetClass is
            // not a BaseFragment.
            BaseFragment newFragment = (BaseFragment) targetClass.newInstance();
            newFragment.setArguments(args);
            return newFragment;
        } catch (Throwable t) {
            CrashHandler.throwCustomCrash(t);
            return null;
        }
    }

    /**
     * Builds an explicit intent for targetClass, with the same search-page PluginContext injection
     * as createFragment; extras are added only when args is non-null.
     */
    public Intent createIntent(Activity activity) {
        if (type != TYPE_ACTIVITY) {
            return null;
        }
        if ("pluginweb_search".equalsIgnoreCase(pageName)) {
            if (args != null) {
                PluginContext context = new PluginContext("pluginweb_search");
                args.putSerializable("platForm", context);
            }
        }
        Intent intent = new Intent(activity, targetClass);
        if (args != null) {
            intent.putExtras(args);
        }
        return intent;
    }
}
