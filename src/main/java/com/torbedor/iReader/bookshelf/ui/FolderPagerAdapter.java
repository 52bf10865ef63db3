/*
 * Pager adapter that shows one grid page per folder name. Page views are inflated once per
 * position and cached in folderViews. instantiateItem reuses a cached view, resets it and binds a
 * fresh book adapter built from the folder's data in CloudSyncManager. setFolderNames empties the
 * cache when the names are replaced, and getItemPosition makes the pager rebuild every page on
 * each data change.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.viewpager.widget.PagerAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;

import app.bookshelf.CloudSyncManager;
import app.bookshelf2.BookImageFolderAdapter;

import java.util.ArrayList;

public class FolderPagerAdapter extends PagerAdapter {

    public ArrayList<String> folderNames;
    public Context context;

    /**
     * Keyed by page position, not by folder name, so the cache must be cleared whenever the name
     * list changes, as setFolderNames does.
     */
    public ArrayMap<Integer, ViewGridFolder> folderViews;
    public LayoutInflater inflater;

    public FolderPagerAdapter(Context context, ArrayList<String> folderNames) {

        this.context = context;
        this.folderNames = folderNames;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        folderViews = new ArrayMap<Integer, ViewGridFolder>();
    }

    public void setFolderNames(ArrayList<String> folderNames) {
        // 此方法调用后，记得通知到GridView adpater 更新数据

        this.folderNames = folderNames;
        folderViews.clear();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; its cache entry stays, so the same view is added again when that
        // position is next instantiated.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {

        // A null name list yields zero pages instead of failing.
        return null == folderNames ? 0 : folderNames.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        ViewGridFolder folderView = null;
        if (folderViews.containsKey(position)) {

            folderView = folderViews.get(position);
            folderView.resetState();
        } else {
            // 首次创建并缓存
            folderView = (ViewGridFolder) inflater.inflate(R.layout.grid_view_folder, null);
            
            folderViews.put(position, folderView);
        }

        // The page's id equals its position; for example, the third folder's page gets id 2.
        folderView.setId(position);
        String folderName = folderNames.get(position);
        folderView.setFolderName(folderName);
        // A new book adapter is built on every instantiation, so a reused view always shows the
        // folder's current contents.
        folderView.setAdapter(new BookImageFolderAdapter(APP.getAppContext(),
                CloudSyncManager.getInstance().getFolder(folderName)));
        container.addView(folderView);
        return folderView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // 防止View重用, 每次强制重新渲染

        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }
}
