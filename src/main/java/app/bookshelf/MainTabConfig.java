/*
 * Describes the main screen's bottom tabs and maps between tab types, their positions and the
 * fragments shown for them. buildTabs and buildSimpleTabs each fill their own list but share
 * tabPositions, so positions always reflect whichever builder ran last. buildTabs first runs while
 * the class initializes, to set tabCount. createFragment turns a position back into a fragment by
 * comparing it with getTabPosition for each type. currentTab starts as TAB_NONE and is what
 * isShelfPage, isStorePage and isMinePage read.
 */
package app.bookshelf;

import android.os.Bundle;
import android.text.TextUtils;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.BookBrowserFragment;
import com.torbedor.iReader.ui.fragment.BookLibraryFragment;
import com.torbedor.iReader.ui.fragment.HostMineFragment;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.plugin2.PluginLauncher;

public class MainTabConfig {
    /**
     * Tab types are ids, not positions; neither builder ever adds TAB_MINE, but tabNameToId still
     * returns it.
     */
    public static final int TAB_BOOKSHELF = 0;
    public static final int TAB_BOOKSTORE = 1;
    public static final int TAB_VOICE = 2;
    public static final int TAB_CARTOON = 3;
    public static final int TAB_CATEGORY = 5;
    public static final int TAB_MINE = 4;
    public static final int TAB_DEFAULT = TAB_BOOKSHELF;
    public static final int TAB_NONE = -1;

    /**
     * Both lists are reused and cleared on rebuild, so a list already handed out changes with
     * them.
     */
    public static List<TabItem> simpleTabs;
    public static List<TabItem> tabs;
    public static HashMap<Integer,Integer> tabPositions;
    /**
     * Runs buildTabs during class initialization, after the fields above have their null defaults,
     * and is not updated by later rebuilds; getTabCount reads the live list instead.
     */
    public static  int tabCount = buildTabs().size();
    public static int currentTab =TAB_NONE;

    /**
     * Bookshelf and bookstore always take positions 0 and 1. Voice and cartoon follow when their
     * plugins are enabled, with cartoon at 3 after voice or else at 2.
     */
    public static List<TabItem> buildTabs(){
        if(tabPositions ==null){
            tabPositions = new HashMap<>();
        }else {
            tabPositions.clear();
        }
        if(tabs ==null){
            tabs= new ArrayList<>();
        }
        else {
            tabs.clear();
        }


        TabItem tab1=new TabItem();
        tab1.iconNormal= R.drawable.main_tab_icon_shelf_n_new;
        tab1.iconSelected=R.drawable.main_tab_icon_shelf_p_new;
        tab1.titleRes=R.string.tab_bookshelf;
        tab1.url= URL.URL_ONLINE_HOMEPAGE;
        tab1.tabType=TAB_BOOKSHELF;
        tab1.tag="bookshelf_button";
        tabs.add(tab1);
        tabPositions.put(TAB_BOOKSHELF,0);

        TabItem tab2=new TabItem();
        tab2.iconNormal= R.drawable.main_tab_icon_store_n_new;
        tab2.iconSelected=R.drawable.main_tab_icon_store_p_new;
        tab2.titleRes=R.string.tab_bookstore;
        tab2.url= URL.URL_ONLINE_HOMEPAGE;
        tab2.tabType=TAB_BOOKSTORE;
        tab2.tag="bookstore_button";
        tabs.add(tab2);
        tabPositions.put(TAB_BOOKSTORE,1);

        if (PluginRely.enableVoice()){
            TabItem tab3=new TabItem();
            tab3.iconNormal= R.drawable.main_tab_icon_voice_n_new;
            tab3.iconSelected=R.drawable.main_tab_icon_voice_p_new;
            tab3.titleRes=R.string.tab_listenbook;
            tab3.tabType=TAB_VOICE;
            tab3.tag="listenbook_button";
            tabs.add(tab3);
            tabPositions.put(TAB_VOICE,2);
        }

        if(PluginRely.enableCartoon()){
            TabItem tab4=new TabItem();
            tab4.iconNormal= R.drawable.main_tab_icon_cartoon_n_new;
            tab4.iconSelected=R.drawable.main_tab_icon_cartoon_p_new;
            tab4.titleRes=R.string.tab_cartoon;
            tab4.tabType=TAB_CARTOON;
            tab4.tag="cartoon_button";
            tabs.add(tab4);
            if (PluginRely.enableVoice()){
                tabPositions.put(TAB_CARTOON,3);
            }else{
                tabPositions.put(TAB_CARTOON,2);
            }
        }

        // With neither voice nor cartoon, category always goes to 2; with both, it is left out;
        // with exactly one, it goes to 3 only when enableCategory is true. For example, voice on,
        // cartoon off and category on gives shelf 0, store 1, voice 2, category 3.
        boolean isHasCategory=false;
        int position=0;
        boolean enableCategory=PluginRely.enableCategory();
        if(!PluginRely.enableCartoon() && !PluginRely.enableVoice()){
            isHasCategory=true;
            position=2;
        }else if (PluginRely.enableCartoon() && PluginRely.enableVoice()) {
            // 听书和漫画都开启时不显示分类
            isHasCategory=false;
        }else if ((PluginRely.enableCartoon() || PluginRely.enableVoice()) && enableCategory){
            isHasCategory=true;
            position=3;
        }

        if (isHasCategory){
            TabItem tab5=new TabItem();
            tab5.iconNormal= R.drawable.main_tab_icon_classify_n_new;
            tab5.iconSelected=R.drawable.main_tab_icon_classify_p_new;
            tab5.titleRes=R.string.category;
            tab5.tabType=TAB_CATEGORY;
            tab5.tag="categary_button";
            tabs.add(tab5);
            tabPositions.put(TAB_CATEGORY,position);
        }


        //取消掉我的界面
        PluginRely.enableMine();
        return tabs;
    }


    /**
     * Builds a fixed three-tab layout of shelf 0, store 1 and category 2 with no plugin checks. It
     * overwrites the positions built by buildTabs, so createFragment then follows this layout.
     */
    public static List<TabItem> buildSimpleTabs(){
        if(tabPositions ==null){
            tabPositions = new HashMap<>();
        }else {
            tabPositions.clear();
        }
        if(simpleTabs ==null){
            simpleTabs= new ArrayList<>();
        }
        else {
            simpleTabs.clear();
        }

        TabItem tab1=new TabItem();
        tab1.iconNormal= R.drawable.main_tab_icon_shelf_n_new;
        tab1.iconSelected=R.drawable.main_tab_icon_shelf_p_new;
        tab1.titleRes=R.string.tab_bookshelf;
        tab1.url= URL.URL_ONLINE_HOMEPAGE;
        tab1.tabType=TAB_BOOKSHELF;
        tab1.tag="bookshelf_button";
        simpleTabs.add(tab1);
        tabPositions.put(TAB_BOOKSHELF,0);

        TabItem tab2=new TabItem();
        tab2.iconNormal= R.drawable.main_tab_icon_store_n_new;
        tab2.iconSelected=R.drawable.main_tab_icon_store_p_new;
        tab2.titleRes=R.string.tab_bookstore;
        tab2.url= URL.URL_ONLINE_HOMEPAGE;
        tab2.tabType=TAB_BOOKSTORE;
        tab2.tag="bookstore_button";
        simpleTabs.add(tab2);
        tabPositions.put(TAB_BOOKSTORE,1);

        boolean isHasCategory=true;
        int position=2;
        if (isHasCategory){
            TabItem tab3=new TabItem();
            tab3.iconNormal= R.drawable.main_tab_icon_classify_n_new;
            tab3.iconSelected=R.drawable.main_tab_icon_classify_p_new;
            tab3.titleRes=R.string.category;
            tab3.tabType=TAB_CATEGORY;
            tab3.tag="categary_button";
            simpleTabs.add(tab3);
            tabPositions.put(TAB_CATEGORY,position);
        }


        //取消掉我的界面
        PluginRely.enableMine();
        return simpleTabs;
    }

    /**
     * Counts the list from buildTabs, not simpleTabs.
     */
    public static int getTabCount(){
        if(tabs ==null){
            return 0;
        }else{
            return tabs.size();
        }
    }

    /**
     * Implements Serializable. The icon and title fields hold Android resource ids, and url is set
     * only for the shelf and store tabs.
     */
    public static class TabItem implements Serializable {
        public int iconNormal;
        public int iconSelected;
        public int titleRes;
        public int tabType;
        public String tag;
        public String url;
    }

    /**
     * Needs both a shelf-related activity or fragment on screen and currentTab at TAB_BOOKSHELF,
     * so a reader fragment under another tab gives false.
     */
    public static boolean isShelfPage() {
        boolean result = false;
        if (APP.getCurrActivity() instanceof ActivityBookShelf ||
                (APP.getCurrFragment() != null &&
                (APP.getCurrFragment() instanceof BookShelfFragment ||
                APP.getCurrFragment() instanceof MainTabFragment ||
                APP.getCurrFragment() instanceof BookBrowserFragment))) {
            if (MainTabConfig.currentTab == MainTabConfig.TAB_BOOKSHELF) { // 如果是书架
                result = true;
            }
        }
        return result;
    }

    /**
     * isStorePage and isMinePage read only currentTab, with no screen check.
     */
    public static boolean isStorePage() {
        boolean result = false;
        if (MainTabConfig.currentTab == MainTabConfig.TAB_BOOKSTORE) { // 如果是书店
            result = true;
        }
        return result;
    }

    public static boolean isMinePage() {
        boolean result = false;
        if (MainTabConfig.currentTab == MainTabConfig.TAB_MINE) { // 如果是我的
            result = true;
        }
        return result;
    }

    /**
     * Types missing from tabPositions read as position 0, so the bookshelf check must come first
     * to claim that position. Channel tabs try a plugin fragment for their URL and fall back to a
     * WebFragment with the same bundle. A position matching no branch returns HostMineFragment
     * directly. Every other fragment may be swapped for a plugin fragment found through the
     * redirect URL for its class name, keeping its arguments.
     */
    public static BaseFragment createFragment(int tabPosition) {

        BaseFragment fragment = null;
        if (tabPosition == getTabPosition(MainTabConfig.TAB_BOOKSHELF)) {
            fragment = new BookShelfFragment();
        } else if (tabPosition == getTabPosition(MainTabConfig.TAB_BOOKSTORE)) {
            fragment = new BookLibraryFragment();
        } else if (tabPosition == getTabPosition(MainTabConfig.TAB_VOICE)) {

            String voiceUrl = URL.URL_CHANNEL_LISTEN_BOOK + "&style=1";
            String channelName = APP.getResources().getString(R.string.tab_listenbook);
            Bundle bundle = createChannelBundle(voiceUrl, channelName);

            fragment = PluginLauncher.createFragment(voiceUrl, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }

        } else if (tabPosition == getTabPosition(MainTabConfig.TAB_CARTOON)) {

            String cartoonUrl = URL.URL_CHANNEL_CARTOON + "&style=1&isNative=true";
            String channelName = APP.getResources().getString(R.string.tab_cartoon);
            Bundle bundle = createChannelBundle(cartoonUrl, channelName);

            fragment = PluginLauncher.createFragment(cartoonUrl, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else if (tabPosition == getTabPosition(MainTabConfig.TAB_CATEGORY)) {
            String categoryUrl = URL.URL_ONLINE_CATEGORY + "&style=1";
            String channelName = APP.getResources().getString(R.string.category);
            Bundle bundle = createChannelBundle(categoryUrl, channelName);

            fragment = PluginLauncher.createFragment(categoryUrl, bundle);
            if (fragment == null) {
                fragment = WebFragment.newInstance(bundle);
            }
        } else {
            return new HostMineFragment();
        }

        String className = fragment.getClass().getName();
        BaseFragment fragmentNew = PluginLauncher.createFragment(PluginLauncher.getRedirectUrl(className), fragment.getArguments());
        if (fragmentNew != null) {
            return fragmentNew;
        }
        return fragment;
    }

    /**
     * Absent types fall back to 0, the same value as the bookshelf position.
     */
    public static int getTabPosition(int tabType){
        if (tabPositions.containsKey(tabType)){
            return tabPositions.get(tabType);
        }else{
            return 0;
        }
    }

    /**
     * Every channel tab gets the same display flags. The URL passes through URL.appendURLParam
     * first and then gets &pca=channel-visit at its end.
     */
    public static Bundle createChannelBundle(String url,String channelName) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isShowTitle", true);
        bundle.putBoolean("isShow", true);
        bundle.putBoolean("isShowTitlebar", true);
        bundle.putBoolean("isShowBackground", true);
        bundle.putBoolean("isHomePage", true);
        bundle.putString("channelName", channelName);
        bundle.putBoolean("loadDataOnVisible", true);
        bundle.putString("url", URL.appendURLParam(url) + "&pca=channel-visit");
        return bundle;
    }

    /**
     * Null, empty and unknown names all map to TAB_BOOKSHELF. The result is a type id, which
     * getTabPosition turns into a position.
     */
    public static int tabNameToId(String name) {
        if (TextUtils.isEmpty(name)) {
            return MainTabConfig.TAB_BOOKSHELF;
        }
        switch (name) {
            case "bookshelf":
                return MainTabConfig.TAB_BOOKSHELF;
            case "bookstore":
                return MainTabConfig.TAB_BOOKSTORE;
            case "voice":
                return MainTabConfig.TAB_VOICE;
            case "cartoon":
                return MainTabConfig.TAB_CARTOON;
            case "mine":
                return MainTabConfig.TAB_MINE;
            default:
                return MainTabConfig.TAB_BOOKSHELF;
        }
    }
}
