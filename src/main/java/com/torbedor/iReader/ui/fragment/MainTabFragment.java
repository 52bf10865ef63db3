/*
 * Runs the main tab screen. It keeps one TabHolder per tab position in `tabs` and builds each
 * tab's fragment on first selection, attaching it by reflection and calling its lifecycle methods
 * directly instead of using a fragment transaction. Selection goes selectTab → switchTab →
 * saveCurrentState and createTabFragment, and the static MainTabConfig.currentTab records the
 * visible position (-1 for none). Lifecycle, back, menu, result and multi-window callbacks go to
 * the current tab or to every created tab. The first tab comes from the launch intent, the saved
 * state and the StateRecover page state, and a free-mode observer rebuilds the tab bar when the
 * mode opens or closes.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.FragmentHostCallback;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.bookshelf.MainTabConfig;
import app.bookshelf.SchemeRouter;
import app.bookshelf.sign.BookshelfSignManager;
import app.bookshelf2.DialogHelper;
import app.channel2.ChannelManager;
import app.core.StateRecover;
import app.freemode.FreeModeApi;
import app.freemode.FreeModeInfo;
import app.freemode.FreeModeListener;
import app.plugin2.PluginLauncher;
import app.presenter.MainTabPresenter;
import app.util2.StringUtil;
import bookshelf.BookshelfTab;
import wrapper.ViewGroupWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

public class MainTabFragment extends BaseFragment<MainTabPresenter> {
    public static final String KEY_TAB_FOCUS = "tabFocus";
    public static final String PREF_MAIN_TAB = "SP_MAIN_TAB";
    /**
     * Sized from MainTabConfig.tabCount. A slot stays null until its tab is first shown, and the
     * rebuild methods replace the whole array.
     */
    public TabHolder[] tabs = new TabHolder[MainTabConfig.tabCount];
    public NightAnimateMainTabFrameLayout tabContainer;
    /**
     * Set by resolveInitialTab. After that, a rebuild reselects tab 1 itself instead of waiting
     * for onCreateView.
     */
    public boolean positionInitialized = false;

    public MainTabFragment() {
        setPresenter(new MainTabPresenter(this));
    }

    /**
     * Destroys the existing tab fragments, clears the container and builds the full tab list
     * again. currentTab is reset to -1 so the following selectTab is not skipped as "already
     * current" and saveCurrentState has nothing to save.
     */
    public void rebuildTabs() {
        MainTabConfig.tabCount = MainTabConfig.buildTabs().size();
        releaseTabs();
        tabs = new TabHolder[MainTabConfig.tabCount];
        tabContainer.removeAllViews();
        tabContainer.resetTabs();
        List<MainTabConfig.TabItem> list = MainTabConfig.buildTabs();
        int length = list.size();
        MainTabConfig.currentTab = -1;
        for (int i = 0; i < length; i++) {
            MainTabConfig.TabItem item = list.get(i);
            BookshelfTab tab = new BookshelfTab(getActivity(), item.tabType);
            tab.setLongAnim(FreeControl.getInstance().isCurrentFreeMode());
            tab.setIcons(item.iconNormal, item.iconSelected);
            tab.setText(getResources().getString(item.titleRes));
            Util.setContentDesc(tab, item.tag);
            tab.setTag(i);
            tab.setOnClickListener(tabClickListener);
            tabContainer.addTabView(tab);
            setTabSelected(i, false);
        }
        // State 6 is the same state reportTabClick records for the store tab, so the recorded page
        // matches the tab selected here.
        if (positionInitialized) {
            selectTab(1);
            StateRecover.setState(6);
        }
    }
    @Override
    public Handler getHandler() {
        // Messages posted through this handler reach the visible tab's fragment, which
        // handleMessage relies on to pass messages on.
        TabHolder cur = getCurrentTab();
        if (cur != null) {
            return cur.fragment.getHandler();
        } else {
            return super.getHandler();
        }
    }
    /**
     * Same steps as rebuildTabs but with the reduced list from buildSimpleTabs; the free-mode
     * observer calls it when the mode closes.
     */
    public void rebuildTabsLite() {
        MainTabConfig.tabCount = MainTabConfig.buildSimpleTabs().size();
        releaseTabs();
        tabs = new TabHolder[MainTabConfig.tabCount];
        tabContainer.removeAllViews();
        tabContainer.resetTabs();
        List<MainTabConfig.TabItem> list = MainTabConfig.buildSimpleTabs();
        int length = list.size();
        MainTabConfig.currentTab = -1;
        for (int i = 0; i < length; i++) {
            MainTabConfig.TabItem item = list.get(i);
            BookshelfTab tab = new BookshelfTab(getActivity(), item.tabType);
            tab.setLongAnim(FreeControl.getInstance().isCurrentFreeMode());
            tab.setIcons(item.iconNormal, item.iconSelected);
            tab.setText(getResources().getString(item.titleRes));
            Util.setContentDesc(tab, item.tag);
            tab.setTag(i);
            tab.setOnClickListener(tabClickListener);
            tabContainer.addTabView(tab);
            setTabSelected(i, false);
        }
        if (positionInitialized) {
            selectTab(1);
            StateRecover.setState(6);
        }
    }
    @Override
    public boolean handleMessage(Message msg) {
        // ret is true when the message is handled here; super only sees messages left unhandled.
        boolean ret = true;
        switch (msg.what) {
            case 1028756:
                selectTab(msg.arg1);
                break;
            // Tab 1 is selected first so that getHandler() then resolves to tab 1's fragment
            // handler, and the message is sent on to it with the same what and arg1.
            case 91004332:
                selectTab(1);
                Message message = getHandler().obtainMessage();
                message.what = 91004332;
                message.arg1 = msg.arg1;
                getHandler().sendMessage(message);
                break;
            case 910041:
                // arg2 must be a tab index from 1 to tabCount-1. With tabCount 5, arg2 3 selects
                // tab 3, while arg2 0 or 5 selects tab 1 and passes the message to it.
                if (msg.arg2 > 0 && msg.arg2 < MainTabConfig.tabCount) {
                    selectTab(msg.arg2);
                } else {
                    selectTab(1);
                    Message fallbackMessage = getHandler().obtainMessage();
                    fallbackMessage.what = 910041;
                    fallbackMessage.arg1 = msg.arg1;
                    getHandler().sendMessage(fallbackMessage);
                }
                break;
            case 910031:
                checkCommunityTip();
                // Left unhandled so super also receives this message.
                ret = false;
                break;
            default:
                ret = false;
                break;
        }
        return ret || super.handleMessage(msg);
    }
    @Override
    public boolean hasWebView() {
        // Only tab 1 is reported as holding a web view.
        return MainTabConfig.currentTab == 1;
    }
    public void refreshBookLibrary() {
        // Posted, so it runs later on the current tab's handler; slot 1 may still be empty or hold
        // another fragment type, hence the checks.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (getTabs(MainTabFragment.this)[1] != null
                        && getTabs(MainTabFragment.this)[1].fragment != null) {
                    if (getTabs(MainTabFragment.this)[1].fragment instanceof BookLibraryFragment) {
                        ((BookLibraryFragment) getTabs(MainTabFragment.this)[1].fragment)
                                .updateSearchHint();
                    }
                }
            }
        });
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every created tab receives the result, not only the visible one.
        for (int i = 0; i < tabs.length; ++i) {
        	if (tabs[i] != null && tabs[i].fragment != null) {
                tabs[i].fragment.onActivityResult(requestCode, resultCode, data);
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public boolean onBackPress() {
        // The current tab gets the first chance; this fragment's own back handling runs only if
        // the tab does not consume the press.
        TabHolder cur = getCurrentTab();
        if (cur != null && cur.fragment != null) {
            if (cur.fragment.onBackPress()) return true;
        }
        return super.onBackPress();
    }
    @Override
    public boolean canRecyle() {
        return false;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedStance) {
        LOG.time("MainTabFragment onCreateView");
        // The container must exist before selectTab, because createTabFragment inflates into it
        // and switchTab adds tab views to it.
        tabContainer = new NightAnimateMainTabFrameLayout(getContext());
        initFreeMode();
        int realPosition = resolveInitialTab(savedStance);
        LOG.time("MainTabFragment setPosition start");
        selectTab(realPosition);
        initViews();
        return tabContainer;
    }
    /**
     * Returns 0 when the launch intent has a data URI that is empty or uses a supported scheme.
     * Otherwise it starts from the saved focus or the splash flag, replaces that with the tab
     * mapped from the StateRecover state when possible, converts it to a position, and may
     * override it once a day with the store channel.
     */
    private int resolveInitialTab(Bundle savedStance) {
        if (getActivity() != null && getActivity().getIntent() != null) {
            Uri uri = getActivity().getIntent().getData();
            if (uri != null) {
                if (StringUtil.isEmpty(uri.toString())) return 0;
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(scheme) && SchemeRouter.isSchemeSupported(scheme)) {
                    return 0;
                }
            }
        }
        int position;
        if (savedStance == null) {
            // On a fresh start currentTab is reset so the first switchTab is not skipped.
            MainTabConfig.currentTab = -1;
            boolean fromSplash = SPHelper.getInstance().getBoolean("enterBookStore", false);
            position = fromSplash ? 1 : 0;
        } else {
            position = savedStance.getInt(KEY_TAB_FOCUS, -1);
        }
        // Restore the tab from the last recorded page state, except on the first launch
        int tab = 0;
        // The restore runs only when Device.getNetType() is not -1 and this is not the first
        // launch; otherwise firstLaunch is cleared and tab stays 0.
        if (Device.getNetType() != -1 && firstLaunch == false) {
            int savedState = StateRecover.getState();
            switch (savedState) {
                case 1:
                    // Tab 1 is used only when the shelf holds exactly one book; otherwise tab
                    // stays 0.
                    int bookCount = DBAdapter.getInstance().queryALLBook().size();
                    if (bookCount == 1) {
                        tab = 1;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 7:
                    // In free mode state 7 maps to 5, state 5 to 4, and states 3 and 4 to 1.
                    // Otherwise state 3 maps to 2, state 4 to 3, and states 5 and 7 to 4.
                    if (FreeControl.getInstance().isCurrentFreeMode()) {
                        if (savedState == 7) {
                            tab = 5;
                        } else if (savedState == 5) {
                            tab = 4;
                        } else {
                            tab = 1;
                        }
                    } else {
                        if (savedState == 3) {
                            tab = 2;
                        } else if (savedState == 4) {
                            tab = 3;
                        } else {
                            tab = 4;
                        }
                    }
                    long lastTime = SPHelperTemp.getInstance().getLong("sp_home_key", 0L);
                    // APP_LAUNCH_INTERVAL is stored in hours and converted to milliseconds, so the
                    // default 1 gives 3,600,000 ms.
                    int launchInterval = SPHelperTemp.getInstance().getInt("APP_LAUNCH_INTERVAL", 1) * 60 * 60 * 1000;
                    if (tab == MainTabConfig.getTabPosition(4)) {
                        // The tab falls back to 1 when the interval is 0, or when sp_home_key
                        // holds a time and at least the interval has passed since it. With an
                        // interval of 2, a time from 3 hours ago gives 10,800,000 ms ≥ 7,200,000
                        // ms, so tab 1 is used.
                        if (launchInterval == 0 || lastTime != 0 && System.currentTimeMillis() - lastTime >= launchInterval) {
                            tab = 1;
                        }
                    }
                    // Cleared so the stored time is checked only once.
                    SPHelperTemp.getInstance().setLong("sp_home_key", 0L);
                    break;
                case 6:
                    tab = 1;
                    break;
                default:
                    tab = position;
                    break;
            }
        } else {
            firstLaunch = false;
        }
        position = MainTabConfig.getTabPosition(tab);
        int day = SPHelper.getInstance().getInt("key_to_store_day_of_month", -1);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Runs at most once per day of the month, so a matching day number in a later month is
        // also skipped. When it runs, the store channel index replaces the position and the day is
        // recorded.
        if (Account.getInstance().needEnterStore() && day != today && Device.getNetType() != -1) {
            position = ChannelManager.getInstance().restoreChannelIndex();
            SPHelper.getInstance().setInt("key_to_store_day_of_month", today);
            StateRecover.setState(6);
        }
        LOG.W("initPosition", "position = " + position);
        // Lets later rebuilds reselect tab 1 on their own.
        positionInitialized = true;
        return position;
    }
    private void afterTabSwitch() {
    }
    private void releaseTabs() {
        // Only the current tab can still be running, because saveCurrentState paused and stopped
        // the others when they were left; every created tab is then destroyed.
        TabHolder cur = getCurrentTab();
        if (cur != null && cur.fragment != null && isShowing()) {
            cur.fragment.onPause();
            cur.fragment.onStop();
        }
        for (int i = 0; i < tabs.length; ++i) {
            if (tabs[i] != null && tabs[i].fragment != null) {
                tabs[i].fragment.onDestroy();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistered so later free-mode changes no longer rebuild tabs on this destroyed
        // fragment.
        FreeControl.getInstance().removeObserver(freeModeObserver);
        for (int i = 0; i < tabs.length; ++i) {
            if (tabs[i] != null && tabs[i].fragment != null) {
                tabs[i].fragment.onDestroy();
            }
        }
    }
    @Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
    	if (getCurrentTab() != null && getCurrentTab().fragment != null) {
			// The method is looked up on BaseFragment and invoked on the current tab's fragment;
			// an access or invocation failure is only logged, and super still runs.
			final Method onFragmentResult = Util.getMethod(
					BaseFragment.class, "onFragmentResult", new Class[] {
									int.class, int.class, Intent.class });

			try {
				onFragmentResult.invoke(getCurrentTab().fragment, requestCode,
						resultCode, data);
			} catch (IllegalAccessException e) {
				LOG.E("log", e.getMessage());
			} catch (InvocationTargetException e) {
				LOG.E("log", e.getMessage());
			}
    	}
		super.onFragmentResult(requestCode, resultCode, data);
	}
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Passed to every created tab, then to super.
        for (int i = 0; i < tabs.length; ++i) {
        	if (tabs[i] != null && tabs[i].fragment != null) {
                tabs[i].fragment.onMultiWindowModeChanged(isInMultiWindowMode);
        	}
        }
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }
    @Override
    public boolean onMenuOpened() {
        TabHolder cur = getCurrentTab();
        if (cur != null && cur.fragment != null) {
            // Unlike onBackPress, the tab's answer is returned as it is and super is skipped
            // whenever a current tab exists.
            return cur.fragment.onMenuOpened();
        }
        return super.onMenuOpened();
    }
    @Override
    public void onPause() {
        super.onPause();
        // The resumed flag keeps the current tab from being paused twice.
        if (resumed) {
            TabHolder cur = getCurrentTab();
            if (cur != null && cur.fragment != null) {
                cur.fragment.onPause();
            }
        }
        resumed = false;
        if (isBadgeShowing()) {
            hideBadge();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // The recommendation dialog check runs before the current tab resumes, and the tab resumes
        // only if it is not already resumed.
        showRecomDialog();
        if (!resumed) {
            TabHolder cur = getCurrentTab();
            if (cur != null && cur.fragment != null) {
                cur.fragment.onResume();
            }
        }
        resumed = true;
        if (!MainTabConfig.isMinePage()) {
            checkCommunityTip();
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The focus is saved under KEY_TAB_FOCUS, and each tab's non-empty bundle under its index
        // as a string ("0", "1", ...). These bundles are the ones captured by saveCurrentState
        // when each tab was last left.
        outState.putInt(KEY_TAB_FOCUS, MainTabConfig.currentTab);
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] != null && tabs[i].savedState != null) {
                if (!tabs[i].savedState.isEmpty()) {
                    outState.putBundle(String.valueOf(i), tabs[i].savedState);
                }
            }
        }
    }
    @Override
    public boolean enableGesture() {
        return false;
    }
    @Override
    public void onStart() {
        super.onStart();
        TabHolder cur = getCurrentTab();
        if (cur != null && cur.fragment != null) {
            cur.fragment.onStart();
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        TabHolder cur = getCurrentTab();
        if (cur != null && cur.fragment != null) {
            cur.fragment.onStop();
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
    @Override
    public void replaceFragment(BaseFragment oldFragment, BaseFragment newFragment) {
        if (getCurrentTab() != null && getCurrentTab().fragment == oldFragment) {
            getCurrentTab().fragment = newFragment;
        } else {
            for (int i = 0; i < tabs.length; i++) {
                if (tabs[i] != null && tabs[i].fragment == oldFragment) {
                    tabs[i] = null;
                }
            }
            return;
        }
        newFragment.setCoverFragmentManager(getCoverFragmentManager());
        Util.setField(newFragment, "mParentFragment", this);
        FragmentHostCallback host = new FragmentHostCallback(getActivity(), new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        };
        Util.setField(newFragment, "mHost", host);
        Util.setField(newFragment, "mActivity", getActivity());
        newFragment.onAttach(getActivity());
        Util.setField(newFragment.getChildFragmentManager(), "mHost", host);
        newFragment.onCreate(null);
        View view = newFragment.onCreateView(getActivity().getLayoutInflater(), tabContainer, null);
        // A view that onCreateView left without a parent is wrapped; a view already attached to
        // the container is only made visible below.
        if (view.getParent() == null) {
            view = ViewGroupWrapper.wrap(view);
        }
        Util.setField(newFragment, "mView", view);
        newFragment.onViewCreated(view, null);
        newFragment.onActivityCreated(null);
        newFragment.setParentCallbak(this);
        if (view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getLayoutParams() == null) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lp);
            }
            tabContainer.removeView(oldFragment.getView());
            // Added at child index 0, so it is drawn before, and below, the container's other
            // children.
            tabContainer.addView(view, 0);
        }
    }
    /**
     * The position is checked against the positions of logical tabs 0 to 5 in order. The first
     * match records the StateRecover state that resolveInitialTab maps back (1, 6, 3, 4, 5, 7) and
     * the tab title used in the click event.
     */
    private void reportTabClick(int postiton) {
        int resName = 0;
        if (postiton == MainTabConfig.getTabPosition(0)) {
            StateRecover.setState(1);
            BEvent.event("cl_read");
            resName = R.string.tab_bookshelf;
        } else if (postiton == MainTabConfig.getTabPosition(1)) {
            StateRecover.setState(6);
            BEvent.event("cl_selection");
            resName = R.string.tab_bookstore;
        } else if (postiton == MainTabConfig.getTabPosition(2)) {
            StateRecover.setState(3);
            resName = R.string.tab_listenbook;
        } else if (postiton == MainTabConfig.getTabPosition(3)) {
            StateRecover.setState(4);
            resName = R.string.tab_cartoon;
        } else if (postiton == MainTabConfig.getTabPosition(4)) {
            StateRecover.setState(5);
            resName = R.string.tab_me;
            ArrayMap<String, String> ext = new ArrayMap<String, String>();
            ext.put("page_type", "mine");
            ext.put("page_name", "\u6211\u7684\u9996\u9875");
            ext.put("cli_res_type", "show");
            BEvent.showEvent(ext, true, null);
        } else if (postiton == MainTabConfig.getTabPosition(5)) {
            StateRecover.setState(7);
            resName = R.string.category;
        }
        ArrayMap<String, String> map = new ArrayMap<String, String>();
        map.put("page_type", "tab_bar");
        map.put("cli_res_type", "fn_tab");
        map.put("cli_res_id", String.valueOf(postiton));
        map.put("cli_res_name", getResources().getString(resName));
        map.put("act_type", "switch");
        BEvent.clickEvent(map, true, null);
    }
    public void selectTab(int index) {
        // Switches the tab here, then mirrors the index to ActivityBookShelf when it is the host.
        switchTab(index, null, null);
        if (getActivity() instanceof ActivityBookShelf) {
            ((ActivityBookShelf) getActivity()).selectTab(index);
        } else if (APP.getBaseFragment() instanceof NovelFragment) {
        }
    }
    /**
     * Holds a tab's fragment and the Bundle from its last saveCurrentState.
     */
    public static class TabHolder {
        public BaseFragment fragment;
        public Bundle savedState;
    }
    /**
     * Returns the existing fragment when the slot is filled. Otherwise it creates one from
     * MainTabConfig and calls onCreate, onCreateView, onViewCreated and onActivityCreated with
     * savedInstanceState. onStart and onResume are left to switchTab.
     */
    private BaseFragment createTabFragment(int index, Bundle savedInstanceState) {
        if (index != -1 && tabs[index] != null) {
            return tabs[index].fragment;
        }
        TabHolder holder = new TabHolder();
        BaseFragment fragment = MainTabConfig.createFragment(index);
        fragment.setCoverFragmentManager(getCoverFragmentManager());
        // Attach the tab fragment to this fragment's host by reflection instead of a fragment transaction
        Util.setField(fragment, "mParentFragment", this);
        // The same host object is set on both the fragment and its child fragment manager; its
        // onGetHost returns null.
        FragmentHostCallback host = new FragmentHostCallback(getActivity(), new Handler(), 0) {
            @Override
            public Object onGetHost() {
                return null;
            }
        };
        Util.setField(fragment, "mHost", host);
        Util.setField(fragment, "mActivity", getActivity());
        Util.setField(fragment.getChildFragmentManager(), "mHost", host);
        fragment.onCreate(savedInstanceState);
        LOG.time("Maintab onCreateView");
        View view = fragment.onCreateView(getActivity().getLayoutInflater(), tabContainer, savedInstanceState);
        // Same wrapping as in replaceFragment, so the stored mView is the view switchTab later
        // adds.
        if (view.getParent() == null) {
            view = ViewGroupWrapper.wrap(view);
        }
        Util.setField(fragment, "mView", view);
        fragment.onViewCreated(view, savedInstanceState);
        fragment.onActivityCreated(savedInstanceState);
        fragment.setParentCallbak(this);
        holder.fragment = fragment;
        tabs[index] = holder;
        return fragment;
    }
    /**
     * Does nothing if the tab is already current. The old tab is paused and hidden before the new
     * one is built, so only one tab runs at a time. Arguments are set after creation, so a
     * fragment's first onCreate does not see them.
     */
    public void switchTab(int tab, Bundle savedInstanceState, Bundle bundle) {
        if (tab == MainTabConfig.currentTab) {
            return;
        }
        saveCurrentState();
        BaseFragment fragment = createTabFragment(tab, savedInstanceState);
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        View view = fragment.getView();
        if (view.getParent() != null) {
            view.setVisibility(View.VISIBLE);
        } else {
            if (view.getLayoutParams() == null) {
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                view.setLayoutParams(lp);
            }
            tabContainer.addView(view, 0);
        }
        LOG.time("Maintab addView");
        // The old tab must be deselected before currentTab is overwritten; setTabSelected ignores
        // -1.
        setTabSelected(MainTabConfig.currentTab, false);
        setTabSelected(tab, true);
        MainTabConfig.currentTab = tab;
        // The position is also written to SPHelperTemp under PREF_MAIN_TAB.
        SPHelperTemp.getInstance().setInt(PREF_MAIN_TAB, tab);
        if (tab == 1) {
            mPresenter.loadSearchKeys();
        }
        LOG.time("fragment.onStart");
        fragment.onStart();
        LOG.time("fragment.onStart2");
        fragment.onResume();
        LOG.time("fragment.onResume");
        afterTabSwitch();
    }
    /**
     * Returns null for -1 or for an index outside the current tabs array.
     */
    private TabHolder getCurrentTab() {
        if (MainTabConfig.currentTab >= 0 && MainTabConfig.currentTab < tabs.length) {
            return tabs[MainTabConfig.currentTab];
        }
        return null;
    }
    private void saveCurrentState() {
        if (MainTabConfig.currentTab == -1)
            return;
        TabHolder holder = tabs[MainTabConfig.currentTab];
        if (holder == null)
            return;
        BaseFragment currentFragment = holder.fragment;
        // The tab is paused and stopped only while this fragment is showing.
        if (isShowing()) {
            currentFragment.onPause();
            currentFragment.onStop();
        }
        Bundle savedState = holder.savedState;
        // The holder's bundle is reused and cleared, so the bundle only keeps the state of the
        // last switch away.
        if (savedState == null) {
            savedState = new Bundle();
        } else {
            savedState.clear();
        }
        currentFragment.onSaveInstanceState(savedState);
        holder.savedState = savedState;
        if (currentFragment.getView() != null) {
            // The view is hidden, not removed, so a later switch back only makes it visible again.
            currentFragment.getView().setVisibility(View.GONE);
        }
    }
    /**
     * Opening the mode builds the full tabs and may show the recommendation dialog; closing it
     * builds the reduced tabs.
     */
    public FreeModeListener freeModeObserver = new FreeModeListener() {
        @Override
        public void onOpen() {
            rebuildTabs();
            triggerRecomDialog(MainTabFragment.this);
        }
        @Override
        public void onClose() {
            rebuildTabsLite();
        }
    };
    public static void triggerRecomDialog(MainTabFragment f) {
        f.showRecomDialog();
    }
    public static View.OnClickListener getFreeButtonListener(MainTabFragment f) {
        return f.freeButtonClickListener;
    }
    public static MainTabFragment.TabHolder[] getTabs(MainTabFragment f) {
        return f.tabs;
    }
    public View.OnClickListener tabClickListener = new TabClickListener();
    private void initViews() {
    }
    public boolean firstLaunch = true;
    public View.OnClickListener freeButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Free mode is requested with value 1. The success result is posted to the handler,
            // and status 1 starts the switch animation and changes the mode 5000 ms later on the
            // application handler; any other result shows an error toast.
            if (R.id.one_bt_open == v.getId()) {
                FreeControl.getInstance().requestSetFree(1, new FreeModeApi.FreeFetchCallback() {
                    @Override
                    public void onSuccess(final FreeModeInfo result) {
                        getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (result != null && result.getStatus() == 1) {
                                    SwitchFreeModeAnimFragment.launch();
                                    IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            FreeControl.getInstance().changeMode(result);
                                        }
                                    }, 5000L);
                                } else {
                                    PluginRely.showToast("发生错误，请重试！");
                                }
                            }
                        });
                    }
                    @Override
                    public void onFail(String msg) {
                        // A failure shows a toast only when it carries a non-empty message.
                        if (!StringUtil.isEmpty(msg))
                            PluginRely.showToast(msg);
                    }
                });
            } else if (R.id.for_detail == v.getId()) {
                // Opens the free-mode detail URL, with parameters appended, only when free data is
                // available.
                FreeModeInfo info = FreeControl.getInstance().getFreeData();
                if (info != null) {
                    PluginLauncher.launch(getActivity(), URL.appendURLParam(info.getMoreUrl()), null);
                }
            }
        }
    };
    private void showRecomDialog() {
        // The show time is saved before the background image loads. The dialog opens with the
        // downloaded image, with no image if loading fails, or with the bundled background when no
        // URL is set.
        if (FreeControl.getInstance().canShowRecomDialog()) {
            FreeControl.getInstance().saveRecomDialogShowTime();
            if (!StringUtil.isEmpty(FreeControl.getInstance().getPopBackgroundUrl())) {
                ZyImageLoader.getInstance().get(FreeControl.getInstance().getPopBackgroundUrl(),
                        new ZyImageLoaderListener() {
                            @Override
                            public void onError(Exception e, String imageUri, Drawable errorDrawable) {
                                DialogHelper.showFreeRecommendDialog(getActivity(), null, freeButtonClickListener);
                            }
                            @Override
                            public void onResponse(Bitmap bitmap, String imageUri, boolean isImmediate) {
                                DialogHelper.showFreeRecommendDialog(getActivity(), bitmap, freeButtonClickListener);
                            }
                        }, 0, 0, null);
            } else {
                DialogHelper.showFreeRecommendDialog(getActivity(),
                        VolleyLoader.getInstance().get(getActivity(), R.drawable.free_recomend_bg),
                        freeButtonClickListener);
            }
        }
    }
    /**
     * True while the current tab has been resumed through this fragment, so onPause and onResume
     * do not forward twice.
     */
    public boolean resumed;
    public LinearLayout badgeView;
    /**
     * Set when a tip check passes its gates while the fragment is not visible; setFragmentVisible
     * runs the check again.
     */
    public boolean communityTipPending;
    public boolean fragmentVisible;
    /**
     * Continues only when the config enables the tip and this fragment is the top fragment of the
     * cover manager; it then only updates the pending flag.
     */
    private void checkCommunityTip() {
        if (!ConfigMgr.getInstance().getGeneralConfig().mEnableCommunityTip) return;
        if (getCoverFragmentManager() == null) {
            return;
        }
        if (getCoverFragmentManager().getTopFragment() != this) {
            return;
        }
        communityTipPending = !fragmentVisible;
    }
    public boolean freeModeChanged;
    public boolean tabsRefreshed;
    private void updateBadge(int n, View anchor) {
        // Requires a non-null badgeView whose second child is the count TextView; otherwise
        // nothing changes.
        if (badgeView.getChildCount() > 1 && badgeView.getChildAt(1) instanceof TextView) {
            TextView textView = (TextView) badgeView.getChildAt(1);
            String text;
            // Counts above 99 show as "99+".
            if (n > 99) {
                text = "99+";
            } else {
                text = String.valueOf(n);
            }
            int width = badgeWidth(n);
            if (badgeView.getLayoutParams() != null) {
                badgeView.getLayoutParams().width = width;
            }
            // Centres the badge over the anchor. With an anchor 200 px wide and a badge 162 px
            // wide, the offset is 19, so x is anchor x + 19.
            int offset = (anchor.getMeasuredWidth() - width) / 2;
            badgeView.setX(anchor.getX() + offset);
            // The text is set only when it changes.
            if (textView.getText() != null && !text.equals(textView.getText().toString())) {
                textView.setText(text);
            }
        }
    }
    private int badgeWidth(int n) {
        int width;
        // Below 10 the badge is 54 dp wide (negative counts included), 10 to 99 gives 64 dp, and
        // 100 or more gives 72 dp.
        if (n < 10) {
            width = Util.dipToPixel2(54);
        } else {
            if (n >= 10 && n < 100) {
                width = Util.dipToPixel2(64);
            } else {
                width = Util.dipToPixel2(72);
            }
        }
        return width;
    }
    private void hideBadge() {
        if (badgeView != null) {
            Util.dismissPopupView();
            badgeView.setVisibility(View.GONE);
        }
    }
    private BookshelfTab getMeTabView() {
        // Returns null unless the container holds exactly tabCount tab views; otherwise returns
        // the view at position 4.
        if (tabContainer.getTabCount() != MainTabConfig.tabCount) return null;
        return (BookshelfTab) tabContainer.getTabView(4);
    }
    /**
     * True only when badgeView is a direct child of the root view and is visible.
     */
    private boolean isBadgeShowing() {
        if (badgeView == null) return false;
        // Stays -1 when there is no view or root, which counts as not showing.
        int index = -1;
        if (getView() != null && getView().getRootView() != null) {
            ViewGroup rootView = (ViewGroup) getView().getRootView();
            index = rootView.indexOfChild(badgeView);
        }
        if (index > -1 && badgeView.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }
    private void initFreeMode() {
        // The observer is registered before the mode is read, and the global mode is saved as the
        // current mode. initMode gets 1 in free mode and 2 in every other case.
        FreeControl.getInstance().addObserver(freeModeObserver);
        int globalMode = FreeControl.getInstance().getMode();
        FreeControl.getInstance().saveCurrentMode(globalMode);
        boolean globalFree = FreeControl.getInstance().isCurrentFreeMode();
        boolean globalFreeAble = FreeControl.getInstance().isCurrentFreeAbleMode();
        if (globalFree) {
            FreeControl.getInstance().initMode(1);
        } else if (globalFreeAble) {
            FreeControl.getInstance().initMode(2);
        } else {
            FreeControl.getInstance().initMode(2);
        }
    }
    /**
     * Builds the full tab bar into the given layout with the same steps as rebuildTabs, without
     * clearing the layout first.
     */
    private void addTabs(NightAnimateMainTabFrameLayout tabView) {
        List<MainTabConfig.TabItem> list = MainTabConfig.buildTabs();
        int length = list.size();
        for (int i = 0; i < length; i++) {
            MainTabConfig.TabItem item = list.get(i);
            BookshelfTab tab = new BookshelfTab(getActivity(), item.tabType);
            tab.setLongAnim(FreeControl.getInstance().isCurrentFreeMode());
            tab.setIcons(item.iconNormal, item.iconSelected);
            tab.setText(getResources().getString(item.titleRes));
            Util.setContentDesc(tab, item.tag);
            tab.setTag(i);
            tab.setOnClickListener(tabClickListener);
            tabView.addTabView(tab);
            setTabSelected(i, false);
        }
    }
    private void setTabSelected(int tab, boolean selected) {
        // Negative indexes and missing tab views are ignored.
        if (tab < 0)
            return;
        BookshelfTab tabTemp = (BookshelfTab) tabContainer.getTabView(tab);
        if (tabTemp != null) {
            tabTemp.setSelected(selected);
        }
    }
    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Clicks within 100 ms of the previous one are dropped.
            if (Util.inQuickClick(100L))
                return;
            // The tag holds the tab position set when the tab view was built.
            int currentTab = (Integer) view.getTag();
            if (currentTab != MainTabConfig.currentTab) {
                selectTab(currentTab);
                selectTabAndReport(MainTabFragment.this, currentTab);
                // Leaving the shelf advances the sign show count, and tapping the shelf requests a
                // sign-in when the read time has expired.
                if (currentTab != 0) {
                    BookshelfSignManager.getInstance().advanceShowNumber();
                }
                if (currentTab == 0 && BookshelfSignManager.getInstance().isReadTimeExpired()) {
                        BookshelfSignManager.getInstance().requestSign();
                }
            } else {
                // Tapping the current tab again sends this message code to the current tab's
                // handler.
                getHandler().sendEmptyMessage(910030);
            }
        }
    }
    public static void selectTabAndReport(MainTabFragment f, int postiton) {
        f.reportTabClick(postiton);
    }
    public void setFragmentVisible(boolean visible) {
        this.fragmentVisible = visible;
        // A check left pending while hidden runs again when the fragment becomes visible.
        if (visible && communityTipPending) {
            checkCommunityTip();
        }
    }
}
