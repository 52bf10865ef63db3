/*
 * Shows a loading screen while a plugin is fetched and installed, then opens the page the plugin
 * provides. onActivityCreated registers a receiver for plugin download, install and info
 * broadcasts, reads the url, plugin id and version from the arguments, and requests the plugin.
 * onResume requests it again. The receiver ignores other plugins' broadcasts and handles the rest
 * on the view's handler: a download updates the progress text, an install opens the target at most
 * once, and a failure goes to handleAction, which opens the url instead or shows an error.
 */
package app.presenter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.plugin2.PageLauncher;
import app.plugin2.PluginLauncher;
import app.plugin2.PluginUpdater;
import app.util2.StringUtil;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.ui.activity.LoadPluginActivity;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class LoadPluginPresenter extends FragmentPresenter<LoadPluginFragment> {
    /**
     * Argument keys. PLUGIN_ID_KEY is also read from broadcast extras, and ACTION_SUCCESS_KEY only
     * from broadcasts.
     */
    public static final String URL_KEY = "url";
    public static final String PLUGIN_ID_KEY = "pluginId";
    public static final String PLUGIN_VERSION_KEY = "pluginVersion";
    public static final String ACTION_SUCCESS_KEY = "actionSuccess";

    public String url;
    public String pluginId;
    public double pluginVersion;
    /**
     * Set after the first type 1 or type 2 launch so that later install broadcasts open nothing
     * more.
     */
    public boolean launched;

    public LoadPluginPresenter(LoadPluginFragment fragment) {
        super(fragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The receiver is registered before the plugin-id check, so it stays registered even when
        // the screen closes right away, until onDestroy removes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_plugin_download");
        filter.addAction("action_plugin_install");
        filter.addAction("action_plugin_info");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);

        if (mView.getArguments() != null) {
            url = mView.getArguments().getString(URL_KEY);
            pluginId = mView.getArguments().getString(PLUGIN_ID_KEY);
            pluginVersion = mView.getArguments().getDouble(PLUGIN_VERSION_KEY);
        }

        // Without a plugin id the screen closes itself: it finishes the whole LoadPluginActivity
        // when hosted there, and otherwise removes this fragment through the cover fragment
        // manager.
        if (StringUtil.isEmpty(pluginId)) {
            if (mView.getActivity() instanceof LoadPluginActivity) {
                mView.getActivity().finish();
            } else {
                if (mView.getCoverFragmentManager() != null) {
                    mView.getCoverFragmentManager().finishFragment(mView);
                }
            }
            return;
        }

        // "isload" defaults to true. When it is false the first request is skipped here, though
        // onResume still requests the plugin.
        if (mView.getArguments().getBoolean("isload", true)) {
            PluginUpdater.getInstance().requestPlugin(pluginId, pluginVersion, false);
        }
        // The progress text shows the plugin's base version number as a string.
        mView.setProgressText(String.valueOf(PluginUpdater.getInstance().getBaseVersion(pluginId)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        PluginUpdater.getInstance().requestPlugin(pluginId, pluginVersion, false);
    }

    public ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Broadcasts without extras are dropped. The plugin id is matched case-insensitively.
            if (intent.getExtras() == null)
                return;

            if (!intent.getExtras().getString(PLUGIN_ID_KEY).equalsIgnoreCase(pluginId)) {
                return;
            }

            // Posted to the handler, and mView is checked again there because the view may be
            // detached by the time the task runs.
            mView.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (mView == null) {
                        return;
                    }
                    // A missing success extra counts as success, so only an explicit false goes to
                    // handleAction.
                    if (!intent.getBooleanExtra(ACTION_SUCCESS_KEY, true)) {
                        handleAction(intent);
                        return;
                    }
                    if ("action_plugin_download".equalsIgnoreCase(intent.getAction())) {
                        mView.setProgressText(String.valueOf(PluginUpdater.getInstance().getBaseVersion(pluginId)));
                    } else if ("action_plugin_install".equalsIgnoreCase(intent.getAction())) {
                        if (!launched) {
                            PageLauncher launcher = PluginLauncher.createLauncher(url, mView.getArguments());
                            if (launcher != null && mView != null) {
                                // Type 1 starts an activity with no transition animation and
                                // closes this loading screen 400 ms later. The target-class check
                                // keeps it from launching another LoadPluginActivity.
                                if (1 == launcher.type && launcher.targetClass != LoadPluginActivity.class) {
                                    mView.startActivity(launcher.createIntent(mView.getActivity()));
                                    mView.getActivity().overridePendingTransition(0, 0);

                                    mView.getHandler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (mView != null) {
                                                if (mView.getActivity() instanceof LoadPluginActivity) {
                                                    mView.getActivity().finish();
                                                } else {
                                                    mView.finishWithoutAnimation();
                                                }
                                            }
                                        }
                                    }, 400);
                                    launched = true;
                                } else if (2 == launcher.type && launcher.targetClass != LoadPluginFragment.class) {
                                    BaseFragment fragment = launcher.createFragment();
                                    if (fragment != null) {
                                        fragment.setRequestCode(mView.getRequestCode());
                                        mView.getCoverFragmentManager().replaceFragment(mView, fragment);
                                    } else {
                                        PluginUpdater.getInstance().markInstallFailed(pluginId);
                                    }
                                    launched = true;
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Re-requests the plugin for info or download actions; any other action is ignored.
     */
    public void onAction(String action) {
        if ("action_plugin_info".equalsIgnoreCase(action) || "action_plugin_download".equalsIgnoreCase(action)) {
            PluginUpdater.getInstance().requestPlugin(pluginId, pluginVersion, false);
        }
    }

    /**
     * The fallback applies only to an info failure flagged noPlugin or to an install failure, and
     * it needs a non-empty url. In LoadPluginActivity it opens ActivityOnline with the url. Under
     * a cover fragment manager it opens a WebFragment. Every other path ends in showError with the
     * action.
     */
    private void handleAction(Intent intent) {
        String action = intent.getAction();
        if (("action_plugin_info".equalsIgnoreCase(action) && intent.getBooleanExtra("noPlugin", false))
                || "action_plugin_install".equalsIgnoreCase(action)) {
            if (!StringUtil.isEmpty(url)) {
                if (mView.getActivity() instanceof LoadPluginActivity) {
                    Intent onlineIntent = new Intent(mView.getActivity(), ActivityOnline.class);
                    onlineIntent.putExtra("url", url);
                    mView.startActivity(onlineIntent);
                    com.torbedor.iReader.tools.Util.overridePendingTransition(mView.getActivity(), 0, 0);
                    mView.getActivity().finish();
                    return;
                } else if (mView.getCoverFragmentManager() != null) {
                    // Lower-cases the url first, so this prefix check also accepts https urls and
                    // mixed-case schemes.
                    if (url.toLowerCase().startsWith("http")) {
                        mView.getCoverFragmentManager().replaceFragment(mView,
                                WebFragment.newInstance(mView.getArguments()));
                        return;
                    }
                }
            }
        }
        mView.showError(action);

    }
}
