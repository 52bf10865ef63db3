/*
 * Splits a download list into ViewPager pages of selectable items. Page 0 carries the whole list,
 * and each later page carries a slice of up to PAGE_SIZE items; both are passed to a
 * SelectionItemFragment as serialized arguments. setData must run before the pager asks for
 * counts, titles or pages, because items and pageCount are only set there. Page creation and
 * caching come from FragmentPagerAdapter, whose stored fragments refreshPage uses to reach a live
 * page.
 */
package com.torbedor.iReader.batch.adapter;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.SelectionItemFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import client.FragmentClient;

public class SelectionPagerAdapter<T extends DownloadData> extends FragmentPagerAdapter {
    public List<T> items;
    public static final int PAGE_SIZE = 30;
    public int pageCount;
    public int mode;

    public SelectionPagerAdapter(int mode) {
        this.mode = mode;
    }

    /**
     * Page p holds indices from (p-1)*30 up to but not including min(p*30, size), so with 65 items
     * page 3 holds 60 to 64. Page 0 passes items itself, so the list must be an ArrayList.
     */
    private Bundle createPageArguments(int position) {
        int pageIndex = position;
        Bundle args = new Bundle();
        args.putInt("index", position);
        ArrayList<T> pageItems;
        if (pageIndex == 0) {
            pageItems = (ArrayList<T>) items;
        } else {
            pageItems = new ArrayList<>();
            int end = Math.min(pageIndex * SelectionPagerAdapter.PAGE_SIZE, items.size());
            for (int j = (pageIndex - 1) * SelectionPagerAdapter.PAGE_SIZE; j < end; j++) {
                pageItems.add(items.get(j));
            }
        }
        args.putSerializable("chapterList", pageItems);
        return args;
    }

    public void setData(List<T> itemList) {
        items = itemList;
        int total = items != null ? items.size() : 0;
        if (total > PAGE_SIZE) {
            // Counts one page for the whole list plus the full and partial slices: 65 items give 2
            // + 1 + 1 = 4 pages, and 60 give 3. With 30 or fewer items only page 0 exists.
            pageCount = total / PAGE_SIZE + 1 + (total % PAGE_SIZE != 0 ? 1 : 0);
        } else {
            pageCount = 1;
        }
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public BaseFragment getItem( int position) {
        SelectionItemFragment selectionItemFragment = new SelectionItemFragment();
        selectionItemFragment.setArguments(createPageArguments(position));
        return selectionItemFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position == 0) {
            return APP.getString(R.string.selections_all);
        } else {
            // Titles are 1-based and inclusive: with 65 items page 2 is 31-60 and page 3 is 61-65.
            // A slice of one item shows a single number.
            int index = (position - 1) * SelectionPagerAdapter.PAGE_SIZE + 1;
            int end = Math.min(items == null ? 0 : items.size(), index + SelectionPagerAdapter.PAGE_SIZE - 1);
            if (index != end) {
                return index + "-" + end;
            }
            return String.valueOf(index);
        }

    }

    /**
     * 刷新指定下标的列表内容
     */
    public void refreshPage(int position) {
        if (mFragmentClient.get(position) == null || mFragmentClient.get(position).getFragment() == null
                || mFragmentClient.get(position).getFragment().getView() == null) {
            return;
        }
        View view = mFragmentClient.get(position).getFragment().getView();
        // Only a page whose root view is a ListView is refreshed, and its adapter must be a
        // BaseAdapter.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            BaseAdapter adapter = (BaseAdapter) list.getAdapter();
            adapter.notifyDataSetChanged();
        }
    }
}
