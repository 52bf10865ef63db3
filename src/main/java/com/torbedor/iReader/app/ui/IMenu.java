/*
 * Static helpers for menus. It caches the status bar and navigation bar heights, and it builds the
 * item lists for the shelf sort menu, the comic reading menu, the reading page's "more" menu and
 * list-setting pickers. Each builder returns a new list whose items carry the ids declared here,
 * which the menu handlers switch on. getDetaStatusBar reads the window flags of APP's current
 * activity, measures the status bar height on first need and caches it in MENU_HEAD_HEI.
 */
package com.torbedor.iReader.app.ui;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;

import java.util.ArrayList;

/**
 * 菜单相关：状态栏/底部导航栏高度，以及各处菜单的菜单项
 */
public class IMenu {
    /** 状态栏高度，0 表示还没量过 */
    public static int MENU_HEAD_HEI = 0;
    /** 底部导航栏高度 */
    public static int MENU_FOOT_HEI = 0;

    // 书架排序菜单项编号：按书架 onSortMenuSelected 的分支，4 为按时间（排序方式 3）
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_FOLDER = 2;
    public static final int SORT_BY_TIME = 4;

    // 漫画阅读菜单
    public static final int CARTOON_MENU_CATALOG = 1;
    public static final int CARTOON_MENU_MORE = 4;
    public static final int CARTOON_MENU_NIGHT = 14;
    public static final int CARTOON_MENU_DANMU = 15;

    /**
     * 屏幕坐标换算成内容坐标时要减去的高度：内容画在状态栏下面（全屏、沉浸式）时为 0，否则为状态栏高度
     */
    public static int getDetaStatusBar() {
        // With no current activity or no window, there is no offset to subtract, so 0 is returned.
        Activity activity = APP.getCurrActivity();
        if (activity == null || activity.getWindow() == null) {
            return 0;
        }
        int flags = activity.getWindow().getAttributes().flags;
        int uiFlags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Any one of these flags means content is drawn under the status bar, so no height has to
        // be subtracted.
        if ((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                || (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0
                || (uiFlags & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0) {
            return 0;
        }
        if (MENU_HEAD_HEI == 0) {
            // Measured once and cached; later calls return the stored height without measuring
            // again.
            MENU_HEAD_HEI = Util.getStatusBarHeight();
        }
        return MENU_HEAD_HEI;
    }

    /**
     * 书架排序菜单，顺序为 时间、名称、文件夹（排序弹窗按下标取）
     */
    public static ArrayList<MenuItem> initBookShelSortfMenu() {
        ArrayList<MenuItem> items = new ArrayList<>(3);
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_time), 0, SORT_BY_TIME));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_name), 0, SORT_BY_NAME));
        items.add(new MenuItem(APP.getString(R.string.bookshelf_sort_by_folder), 0, SORT_BY_FOLDER));
        return items;
    }

    /**
     * 漫画阅读页底部菜单：目录、夜间、弹幕、更多（夜间项的文字和图标由菜单窗口按当前模式改写）
     */
    public static ArrayList<MenuItem> initCartoonReadMenu() {
        ArrayList<MenuItem> items = new ArrayList<>(4);
        items.add(new MenuItem(APP.getString(R.string.zy_menu_catalog), R.drawable.zy_menu_catalog_icon, CARTOON_MENU_CATALOG));
        items.add(new MenuItem(APP.getString(R.string.menu_setting_read_mode_night), R.drawable.menu_night_icon, CARTOON_MENU_NIGHT));
        items.add(new MenuItem(APP.getString(R.string.zy_menu_danmu), R.drawable.zy_menu_danmu_icon, CARTOON_MENU_DANMU));
        items.add(new MenuItem(APP.getString(R.string.zy_menu_more), R.drawable.zy_menu_more_icon, CARTOON_MENU_MORE));
        return items;
    }
    // 阅读页"更多"菜单的菜单项编号(ReadMoreMenu 按编号转给阅读页)
    public static final int READ_MORE_SHARE = 19;
    public static final int READ_MORE_CATALOG = 20;
    public static final int READ_MORE_ADD_MARK = 21;
    public static final int READ_MORE_NOTES = 24;
    public static final int READ_MORE_REWARD = 25;
    public static final int READ_MORE_REMARK = 26;
    public static final int READ_MORE_CROP = 27;
    public static final int READ_MORE_DELETE_MARK = 28;
    public static final int READ_MORE_REFLOW = 30;
    public static final int READ_MORE_CIRCLE = 32;

    /**
     * 阅读页"更多"菜单：pdf 有裁边，content/note 有目录/笔记，remark 有书评，online(书城的书)有分享、打赏，
     * hasMark 时为删除书签否则添加书签，reflow 有重排；circleCount &lt; 0(书圈关闭)时不出书圈
     */
    public static ArrayList<MenuItem> initReadMoreMenu(boolean pdf, boolean content, boolean note, boolean remark,
                                                       boolean online, boolean hasMark, boolean reflow, int circleCount) {
        ArrayList<MenuItem> items = new ArrayList<>();
        // The bookmark item is always present, as either delete or add. For example, pdf and
        // online true with everything else false and circleCount -1 gives add mark, crop, share
        // and reward.
        if (content) items.add(new MenuItem(APP.getString(R.string.zy_menu_catalog), 0, READ_MORE_CATALOG));
        if (hasMark) {
            items.add(new MenuItem(APP.getString(R.string.read_more_delete_mark), 0, READ_MORE_DELETE_MARK));
        } else {
            items.add(new MenuItem(APP.getString(R.string.read_more_add_mark), 0, READ_MORE_ADD_MARK));
        }
        if (note) items.add(new MenuItem(APP.getString(R.string.read_more_notes), 0, READ_MORE_NOTES));
        if (remark) items.add(new MenuItem(APP.getString(R.string.read_more_remark), 0, READ_MORE_REMARK));
        if (pdf) items.add(new MenuItem(APP.getString(R.string.read_more_crop), 0, READ_MORE_CROP));
        if (reflow) items.add(new MenuItem(APP.getString(R.string.read_more_reflow), 0, READ_MORE_REFLOW));
        if (online) {
            items.add(new MenuItem(APP.getString(R.string.read_more_share), 0, READ_MORE_SHARE));
            items.add(new MenuItem(APP.getString(R.string.read_more_reward), 0, READ_MORE_REWARD));
            // The circle item sits inside the online branch, so a book that is not online never
            // gets it, whatever the count.
            if (circleCount >= 0) items.add(new MenuItem(APP.getString(R.string.read_more_circle), 0, READ_MORE_CIRCLE));
        }
        return items;
    }

    /**
     * 列表设置项的选择菜单：每个 entry 一项，值为对应的 entryValue；当前值那一项用选中色标出
     */
    public static ArrayList<Aliquot> initAliquot(CharSequence[] entries, CharSequence[] values, String current) {
        ArrayList<Aliquot> items = new ArrayList<>();
        // Using the shorter length drops unmatched extras instead of indexing past an array; a
        // null array throws when its length is read.
        int count = Math.min(entries.length, values.length);
        for (int i = 0; i < count; i++) {
            String value = String.valueOf(values[i]);
            Aliquot item = new Aliquot(String.valueOf(entries[i]), value);
            // A null current marks nothing; if several values are equal to current, each of them
            // is marked.
            if (value.equals(current)) {
                item.mTextColor = APP.getResources().getColor(R.color.setting_menu_item_selected);
            }
            items.add(item);
        }
        return items;
    }
}
