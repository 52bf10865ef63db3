/*
 * Maps top-bar clicks onto the main tab fragment. Tab taps select positions 0, 1 or 4, and menu
 * taps open the search plugin, open the online category page in a WebFragment, or send message
 * 5055 to the app. Clicks on any other view id are ignored.
 */
package com.torbedor.iReader.ui.fragment;

import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.TopTabLayout;
import com.torbedor.iReader.plugin.PluginFactory;

public class TopTabListener implements TopTabLayout.TabClickListener {
    public final MainTabFragment fragment;
    public TopTabListener(MainTabFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onTabClick(View view) {
        int id = view.getId();
        if (id == R.id.id_top_tab_bookshelf) {
            fragment.selectTab(0);
        } else if (id == R.id.id_top_tab_booklibrary) {
            fragment.selectTab(1);
        } else if (id == R.id.id_top_tab_mine) {
            fragment.selectTab(4);
        }
    }
    @Override
    public void onMenuClick(View view) {
        int id = view.getId();
        if (id == R.id.id_top_search) {
            PluginFactory.launchSearchPlugin(fragment.getActivity(), 1);
        } else if (id == R.id.id_top_category) {
            fragment.getCoverFragmentManager().startFragment(
                    WebFragment.createWithUrl(URL.URL_ONLINE_CATEGORY));
        } else if (id == R.id.id_top_menu) {
            APP.sendEmptyMessage(5055);
        }
    }
}
