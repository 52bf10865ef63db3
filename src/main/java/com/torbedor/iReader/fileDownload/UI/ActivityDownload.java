/*
 * Shows the user's download tasks in an expandable list with two groups, one for tasks still
 * downloading and one for finished tasks, and lets the user pause or resume, install, open, cancel
 * or delete them. DownloadAdapter owns the groups; putDownload first removes an item from
 * whichever group holds it and then files it under the group for its status, so each task shows up
 * once. Row views carry a DownloadViewHolder as their tag, and refreshItems and onItemUpdated use
 * that tag to redraw visible rows in place. Item menus come from ActivityPluginBase, and its
 * delete and cancel hooks are overridden here to update both the download manager and the adapter.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import download.DownloadInfo2;
import app.util2.BitmapUtil;
import app.util2.PackageUtil;

/**
 * 下载管理界面
 */
public class ActivityDownload extends ActivityPluginBase {

    public ExpandableListView expandableListView;
    public DownloadAdapter adapter;

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Files a single item under the downloaded group when its status is 4, otherwise under the
     * downloading group. Only the downloaded branch recomputes group expansion and the empty view,
     * so the caller is left to refresh after the other branch (the click handler calls
     * notifyDataSetChanged itself). A null item is ignored.
     */
    private void updateItem(DownloadInfo2 item) {
        if (item == null) {
            return;
        }
        if (item.downloadInfo.status == 4) {
            adapter.putDownload(DownloadGroup.TYPE_DOWNLOADED, getString(R.string.download_text_downloaded), item);
            refreshEmptyState();
        } else {
            adapter.putDownload(DownloadGroup.TYPE_DOWNLOADING, getString(R.string.download_text_downloading), item);
        }
    }

    private void loadDownloads() {
        // A null result is treated as an empty list. Each entry is then routed by status, with the
        // same rule as updateItem.
        ArrayList<DownloadInfo2> downloaded = FileDownloadManager.getInstance().getFileNoneAutoDownloadPropertys(6);

        int size = downloaded == null ? 0 : downloaded.size();
        for (int i = 0; i < size; i++) {
            DownloadInfo2 item = downloaded.get(i);
            if (item.downloadInfo.status == 4) {
                adapter.putDownload(DownloadGroup.TYPE_DOWNLOADED, getString(R.string.download_text_downloaded), item);
            } else {
                adapter.putDownload(DownloadGroup.TYPE_DOWNLOADING, getString(R.string.download_text_downloading), item);
            }
        }
        // Runs once after the whole batch is filed, not once per item.
        refreshEmptyState();
    }

    /**
     * Expands each group that has children and switches between the list and the "no tasks" view.
     * An absent group gives index -1, and getChildrenCount catches the resulting
     * IndexOutOfBoundsException and returns 0. So expandGroup is only reached with the index of a
     * group that exists.
     */
    private void refreshEmptyState() {
        int downloadedGroupIndex = adapter.findGroupIndex(DownloadGroup.TYPE_DOWNLOADED);
        int downloadingGroupIndex = adapter.findGroupIndex(DownloadGroup.TYPE_DOWNLOADING);
        int downloadedCount = adapter.getChildrenCount(downloadedGroupIndex);
        int downloadingCount = adapter.getChildrenCount(downloadingGroupIndex);
        if (downloadingCount != 0) {
            if (downloadedCount != 0) {
                expandableListView.expandGroup(downloadingGroupIndex);
                expandableListView.expandGroup(downloadedGroupIndex);
            } else {
                expandableListView.expandGroup(downloadingGroupIndex);
            }
        } else {
            if (downloadedCount != 0) {
                expandableListView.expandGroup(downloadedGroupIndex);
            }
        }
        // notifyDataSetChanged runs only when the list stays visible. When both counts are 0, the
        // list is hidden instead.
        if (downloadedCount == 0 && downloadingCount == 0) {
            View view = findViewById(R.id.download_task_is_none);
            view.setVisibility(View.VISIBLE);
            expandableListView.setVisibility(View.GONE);
        } else {
            View view = findViewById(R.id.download_task_is_none);
            view.setVisibility(View.GONE);
            expandableListView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already run setupView with its own layout. Replacing the content
        // view here is why initListView runs again, so the title bar and list references are
        // rebound to views in this layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plugin_list_apk_download_manager);

        initListView();
        //我的下载
        expandableListView = findViewById(R.id.apkList);
        // The adapter has to exist before loadDownloads, because every putDownload goes through
        // it.
        adapter = new DownloadAdapter();
        expandableListView.setAdapter(adapter);

        TitleBar bar = findViewById(R.id.public_title);
        bar.setTitle(getString(R.string.market_manage));
        loadDownloads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the status of rows already on screen, picking up progress made while the
        // activity was paused.
        refreshItems();
    }

    /**
     * One section of the list. type orders the sections: TYPE_DOWNLOADING (1) sorts before
     * TYPE_DOWNLOADED (2).
     */
    public class DownloadGroup {
        public static final int TYPE_DOWNLOADING = 1;
        public static final int TYPE_DOWNLOADED = 2;

        public ArrayList<DownloadInfo2> items;
        public String title;
        public int type;

        public DownloadGroup(String title, int type) {
            this.type = type;
            this.title = title;
            items = new ArrayList<DownloadInfo2>();
        }

        /**
         * Appends the item, then re-sorts the whole list by sortOrder, highest first. The
         * comparator returns 1 when lhs is smaller. For example, sortOrders 3, 7, 5 end up as 7,
         * 5, 3.
         */
        private void insertSorted(DownloadInfo2 item) {
            items.add(item);
            if (items == null || items.size() <= 1) {
                return;
            }
            Collections.sort(items, new Comparator<DownloadInfo2>() {
                @Override
                public int compare(DownloadInfo2 lhs, DownloadInfo2 rhs) {
                    return lhs.sortOrder < rhs.sortOrder ? 1 : (lhs.sortOrder == rhs.sortOrder ? 0 : -1);
                }
            });
        }

        /**
         * Items are matched by downloadInfo.filePathName, not by reference, so a fresh
         * DownloadInfo2 for the same file still finds its row. Only the first match is removed. It
         * returns false when no match exists.
         */
        private boolean removeItem(DownloadInfo2 item) {
            int index = -1;

            for (int i = 0, size = items.size(); i < size; i++) {
                DownloadInfo2 p = items.get(i);
                if (p.downloadInfo.filePathName.equals(item.downloadInfo.filePathName)) {
                    index = i;
                    break;
                }
            }
            if (index != -1) {
                DownloadInfo2 removed = items.remove(index);
                return removed != null;
            }
            return false;
        }
    }

    public class DownloadAdapter extends BaseExpandableListAdapter {
        /**
         * Kept sorted by type through addGroup. Groups are created on demand by putDownload, so
         * the list holds zero, one or two groups.
         */
        public ArrayList<DownloadGroup> groups = null;

        public DownloadAdapter() {
            groups = new ArrayList<DownloadGroup>();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            ArrayList<DownloadInfo2> downloadInfos = null;
            try {
                downloadInfos = groups.get(groupPosition).items;
                return downloadInfos != null ? downloadInfos.get(childPosition) : null;
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The id is just the position, which matches hasStableIds returning false.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Recycled row views keep their holder in the tag. findViews still runs on every bind,
            // so listeners and status labels are reattached each time.
            DownloadViewHolder holder = null;

            if (convertView == null) {
                convertView = View.inflate(getApplicationContext(), R.layout.download_list_status_item_layout, null);
                holder = new DownloadViewHolder();
            } else {
                holder = (DownloadViewHolder) convertView.getTag();
            }
            convertView.setTag(holder);
            holder.findViews(convertView);

            // The holder is only rebound when the child exists. A stale position leaves the row
            // showing its previous content.
            Object child = getChild(groupPosition, childPosition);
            if (child != null) {
                holder.bindItem((DownloadInfo2) child);
            }
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            try {
                ArrayList<DownloadInfo2> downloadInfos = groups.get(groupPosition).items;
                return downloadInfos != null ? downloadInfos.size() : 0;
            } catch (IndexOutOfBoundsException e) {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groupPosition >= getGroupCount() ? null : groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Group header views get no tag. refreshItems and onItemUpdated use this to tell
                // headers apart from download rows.
                convertView = View.inflate(getApplicationContext(), R.layout.plugin_download_apk_list_group, null);
            }
            TextView textView = convertView.findViewById(R.id.apk_download_tv);
            DownloadGroup group = (DownloadGroup) getGroup(groupPosition);
            if (group != null) {
                textView.setText(group.title);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        /**
         * Returns the position of the first group with this type, or -1 when none exists.
         */
        private int findGroupIndex(int type) {
            int groupCount = getGroupCount();
            for (int i = 0; i < groupCount; i++) {
                DownloadGroup group = groups.get(i);
                if (type == group.type) {
                    return i;
                }
            }
            return -1;
        }

        private void addGroup(DownloadGroup group) {
            // Re-sorting after each add keeps positions ordered by type whatever order the groups
            // were created in.
            groups.add(group);
            Collections.sort(groups, new Comparator<DownloadGroup>() {
                @Override
                public int compare(DownloadGroup lhs, DownloadGroup rhs) {
                    return lhs.type > rhs.type ? 1 : (lhs.type == rhs.type ? 0 : -1);
                }
            });
        }

        /**
         * Removes the item from the first group that holds it. It then collects the indexes of
         * groups left without children and passes each one to removeGroup, which ignores any index
         * at or past the current group count.
         */
        private void removeFromGroups(DownloadInfo2 item) {
            int groupCount = getGroupCount();

            for (int groupItemIndex = 0; groupItemIndex < groupCount; groupItemIndex++) {
                DownloadGroup group = (DownloadGroup) getGroup(groupItemIndex);
                if (group.removeItem(item)) {
                    break;
                }
            }
            ArrayList<Integer> removedGroups = new ArrayList<Integer>();
            for (int jt = 0; jt < groupCount; jt++) {
                int childrenCount = getChildrenCount(jt);

                if (childrenCount == 0) {
                    removedGroups.add(jt);
                }
            }

            for (int removedItem : removedGroups) {
                removeGroup(removedItem);
            }
        }

        /**
         * Removing the item first keeps a task from showing in both groups when its status
         * changes. If no group of this type exists, one is created with groupTitle; groupTitle is
         * unused when the group already exists.
         */
        private void putDownload(int type, String groupTitle, DownloadInfo2 item) {
            removeFromGroups(item);

            int groupCount = getGroupCount();
            int groupItemIndex = -1;
            for (int i = 0; i < groupCount; i++) {
                DownloadGroup group = (DownloadGroup) getGroup(i);
                if (type == group.type) {
                    groupItemIndex = i;
                    break;
                }
            }

            DownloadGroup destGroup = null;
            if (groupItemIndex == -1) {
                destGroup = new DownloadGroup(groupTitle, type);
                addGroup(destGroup);
            } else {
                destGroup = (DownloadGroup) getGroup(groupItemIndex);
            }

            destGroup.insertSorted(item);
        }

        /**
         * An index at or past the current count is silently ignored.
         */
        private void removeGroup(int groupItemIndex) {
            int groupCount = getGroupCount();
            if (groupItemIndex >= groupCount) {
                return;
            }
            groups.remove(groupItemIndex);
        }
    }

    /**
     * Holds one row's views and the DownloadInfo2 bound to it. The two listeners read the item
     * field when they fire, so they always act on the row's current binding.
     */
    public class DownloadViewHolder {
        public DownloadInfo2 item;

        public ImageView icon;
        public TextView nameView;
        public UIDownloadStatuTextView statusView;
        public TextView sizeView;

        public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // Logs the long press, then defers to showItemMenu, which picks a cancel menu or a
                // file menu from the item's status. Returning true consumes the long press.
                ArrayMap<String, String> map_arg = new ArrayMap<>();
                map_arg.put("app_name", item.name);
                map_arg.put("pos", "下载管理/游戏中心");
                BEvent.event("press_app", map_arg);

                showItemMenu(item);
                return true;
            }
        };

        public View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Any status other than 4 toggles pause or resume through changeStatus. The event
                // id is chosen from the status before the toggle: suspend_down_app when it is 1,
                // otherwise continue_down_app.
                if (item.downloadInfo.status != 4) {
                    String exposureBID = "continue_down_app";
                    if (item.downloadInfo.status == 1) {
                        exposureBID = "suspend_down_app";
                    }

                    // 点击正在下载或暂停的任务时，切换暂停/继续
                    FileDownloadManager.getInstance().changeStatus(item.downloadInfo.filePathName);
                    ArrayMap<String, String> map_arg = new ArrayMap<>();
                    map_arg.put("app_name", item.name);
                    map_arg.put("pos", "下载管理/游戏中心");

                    BEvent.event(exposureBID, map_arg);

                } else { // 1.打开 2.安装 3.重置状态重新下载
                    Context ctx = getApplicationContext();
                    // Finished items with no extras have no package name or version to check, so
                    // the tap does nothing.
                    if (item.extras == null) {
                        return;
                    }
                    String pkgName = item.extras.getPackageName();
                    // The branches are tried in order. The app is opened when a package with the
                    // item's name and version code is installed; otherwise the archive is
                    // installed when it is readable; otherwise the download is reset and started
                    // again.
                    if (PackageUtil.hasPackageVersion(ctx, pkgName, item.extras.getVersionCode())) {

                        ArrayMap<String, String> map_arg = new ArrayMap<>();
                        map_arg.put("app_name", item.name);
                        map_arg.put("pos", "下载管理/游戏中心");
                        BEvent.event("open_app", map_arg);

                        PackageUtil.launchPackage(ctx, pkgName);
                    } else if (PackageUtil.isArchiveReadable(getApplicationContext(), item.downloadInfo.filePathName)) {

                        ArrayMap<String, String> map_arg = new ArrayMap<>();
                        map_arg.put("app_name", item.name);
                        map_arg.put("pos", "下载管理/游戏中心");
                        BEvent.event("install_app", map_arg);

                        PackageUtil.installApk(getApplicationContext(), item.downloadInfo.filePathName);
                    } else {
                        // 安装包不可用，重置下载
                        item.downloadInfo.reset();
                        // After the reset, updateItem files the item under the group matching its
                        // current status. notifyDataSetChanged is called because updateItem only
                        // refreshes for the downloaded branch.
                        FileDownloadManager.getInstance().start(item.downloadInfo.filePathName);
                        updateItem(item);
                        adapter.notifyDataSetChanged();
                        APP.showToast(R.string.market_install_file_error);
                    }
                }
            }
        };

        /**
         * Called on every bind, so the default icon is put back before bindItem starts an
         * asynchronous icon load. This keeps a recycled row from briefly showing the previous
         * item's icon.
         */
        private void findViews(View convertView) {

            this.icon = convertView.findViewById(R.id.download_item_Icon);
            this.nameView = convertView.findViewById(R.id.download_item_Name);
            this.statusView = convertView.findViewById(R.id.tv_download_item_Status);
            this.sizeView = convertView.findViewById(R.id.download_item_Size);

            this.icon.setBackgroundResource(R.drawable.download_defult_icon);
            this.icon.setImageResource(R.drawable.download_defult_icon);

            // The status view and the whole row share the same click listener, so tapping either
            // one runs the same action.
            this.statusView.setOnClickListener(clickListener);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);

            // 下载完成时显示"安装"
            statusView.setStatusLabel(4, ActivityDownload.this.getString(R.string.market_install));
            // 已安装时显示"打开"
            statusView.setStatusLabel(6, ActivityDownload.this.getString(R.string.market_open));

            // Sets the text shown for status code 10000.
            statusView.setStatusLabel(10000, ActivityDownload.this.getString(R.string.plugin_down));
        }

        /**
         * Stores the item first, so the listeners and the icon callback see the new binding even
         * when the item is null.
         */
        private void bindItem(final DownloadInfo2 item) {
            this.item = item;

            if (item == null) {
                return;
            }

            sizeView.setVisibility(View.VISIBLE);
            String iconPath = item.getIconName();
            String fileSize = item.sizeText;
            String iconFullPath = FileDownloadConfig.getDownloadFullIconPath(iconPath);
            nameView.setText(this.item.name);

            sizeView.setText(fileSize);

            // The icon is requested by URL with a local cache path as the key. The result arrives
            // later through the listener, and load errors are ignored.
            VolleyLoader.getInstance().get(item.iconUrl, iconFullPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }

                @Override
                public void onResponse(ImageContainer response, boolean immediate) {
                    // The path is recomputed from the holder's current item, not from the captured
                    // one. If the row has since been rebound to another download, the cache key no
                    // longer matches and the bitmap is dropped. This stops a late response from
                    // painting the wrong icon.
                    String iconFullPath = FileDownloadConfig.getDownloadFullIconPath(DownloadViewHolder.this.item.getIconName());
                    if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                        return;
                    }
                    if (!response.mCacheKey.equals(iconFullPath)) {
                        return;
                    }
                    DownloadViewHolder.this.icon.setImageBitmap(response.mBitmap);
                    DownloadViewHolder.this.icon.postInvalidate();
                }
            });
            double per = app.download.DownloadInfo2.calcPercent(item.downloadInfo.fileSize, item.downloadInfo.currentSize);
            int status = item.downloadInfo.status;
            // A finished download whose package is already installed at the same version code is
            // shown with status 6, so the label reads "open" instead of "install". The stored
            // status is not changed.
            if (status == 4 && item.extras != null) {
                // 根据包名和版本号确定是否已安装，已安装则为"打开"
                String packageName = item.extras.getPackageName();
                if (PackageUtil.hasPackageVersion(getApplicationContext(), packageName, item.extras.getVersionCode())) {
                    status = 6;
                }
            }
            statusView.setStatusProgress(status, per, false);
        }

        /**
         * 刷新状态显示
         */
        private void updateStatusView() {
            // Uses the stored status directly, without the installed-package check that bindItem
            // applies.
            double per = app.download.DownloadInfo2.calcPercent(item.downloadInfo.fileSize, item.downloadInfo.currentSize);
            statusView.setStatusProgress(item.downloadInfo.status, per, false);
            // When a task has just finished, updateItem moves it into the downloaded group.
            if (item.downloadInfo.status == 4) {
                updateItem(item);
            }
        }

    }

    @Override
    public void finish() {
        Intent i = new Intent();
        super.finish();
    }

    /**
     * 刷新列表显示
     */
    public void refreshItems() {
        // Only the rows currently attached to the list are visited, so off-screen items are
        // redrawn when they are next bound. Views without a tag, which are the group headers, are
        // skipped.
        int childCount = expandableListView.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View v = expandableListView.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                DownloadViewHolder viewHolder = (DownloadViewHolder) tag;
                viewHolder.updateStatusView();
            }
        }
    }

    @Override
    public void onItemUpdated(DownloadInfo2 item) {
        // Looks for the visible row bound to the same file path as the updated item and redraws
        // only that row. It stops at the first match. Nothing happens when the item is null or not
        // on screen.
        int childCount = expandableListView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = expandableListView.getChildAt(i);
            Object tag = v.getTag();
            if (tag != null) {
                DownloadViewHolder viewHolder = (DownloadViewHolder) tag;
                if (item == null) {
                    continue;
                }
                DownloadInfo2 downloadItem = viewHolder.item;
                if (item.downloadInfo.filePathName.equals(downloadItem.downloadInfo.filePathName)) {
                    viewHolder.updateStatusView();
                    break;
                }
            }
        }
    }

    @Override
    public void onDeleteFile(DownloadInfo2 item) {
        if (item == null) {
            return;
        }
        // Only items with fileType 6 are handled. The task is cancelled before its file is
        // deleted, and the row is removed before the empty state is recomputed.
        if (item.fileType == 6) {
            FileDownloadManager.getInstance().cancel(item.getFilePathName(), true);
            FILE.delete(item.getFilePathName());
            adapter.removeFromGroups(item);
            refreshEmptyState();

            ArrayMap<String, String> map_arg = new ArrayMap<>();
            map_arg.put("app_name", item.name);
            map_arg.put("pos", "下载管理/游戏中心");
            BEvent.event("delete_file", map_arg);
        }
    }

    @Override
    public void onCancelDownload(DownloadInfo2 item) {
        if (item == null) {
            return;
        }
        int status = item.downloadInfo.status;
        // 取消正在下载状态
        if (status == 0 || status == 1 || status == 2 || status == 3) {
            FileDownloadManager.getInstance().cancel(item.getFilePathName(), true);
            adapter.removeFromGroups(item);

            ArrayMap<String, String> map_arg = new ArrayMap<>();
            map_arg.put("app_name", item.name);
            map_arg.put("pos", "下载管理/游戏中心");
            BEvent.event("cancel_down", map_arg);
            refreshEmptyState();
        }
    }
}
