/*
 * Shows the book library: a search box, a tab strip, and a pager with one page per channel, backed
 * by ChannelPagerAdapter. updateChannels loads a new channel list into the adapter, moving to the
 * main thread first when needed, and then selects a page. Selecting a page stores that channel's
 * id in ChannelManager and refreshes the search hint. The hint is the first search key if any
 * exist, otherwise the current channel's name, otherwise a default string. Scroll-to-top requests
 * are passed to the adapter's primary fragment.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;

import java.util.ArrayList;

import app.channel2.ChannelManager;
import app.presenter.BookLibraryPresenter;

/**
 * 书城页：顶部搜索条、频道标签条，下面每个频道一页（网页或插件页），页面由 ChannelPagerAdapter 手动驱动。
 */
public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {
    public TextView mSearchView;
    public SlidingCenterTabStrip mTabStrip;
    public InterceptScrollViewPager mViewPager;
    public ChannelPagerAdapter mAdapter;

    public BookLibraryFragment() {
        // The presenter is set in the constructor, so it exists before any lifecycle callback
        // runs.
        setPresenter(new BookLibraryPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_book_library, container, false);
        mSearchView = root.findViewById(R.id.book_library_search);
        mTabStrip = root.findViewById(R.id.book_library_tabs);
        mViewPager = root.findViewById(R.id.book_library_viewpager);
        // The adapter starts with an empty list, and real channels arrive later through
        // updateChannels; its pages come from the cover fragment manager.
        mAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), new ArrayList<Channel>(), null, this);
        mAdapter.setViewPager(mViewPager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ArrayList<Channel> channels = mAdapter.getChannels();
                // The position is checked against the adapter's current list; a null list or an
                // out-of-range index skips saving the id but still refreshes the hint.
                if (channels != null && position >= 0 && position < channels.size()) {
                    // 记住当前频道，下次进入时恢复
                    ChannelManager.getInstance().channelId = channels.get(position).id;
                }
                updateSearchHint();
            }
        });
        mTabStrip.setViewPager(mViewPager);
        // Sets the hint before any channel has loaded; with an empty list, it comes from the
        // search keys or the default string.
        updateSearchHint();
        return root;
    }

    /**
     * @param channels 要显示的频道（“我的频道”）
     * @param index    要选中的频道下标，越界时取最近的一端
     * @param force    为 false 且频道没有变化时只切换选中项
     */
    public void updateChannels(ArrayList<Channel> channels, final int index, final boolean force) {
        // Before onCreateView has run there is no adapter, and the call is dropped rather than
        // queued.
        if (mAdapter == null) {
            return;
        }
        // A call from another thread re-posts itself on the pager's queue with the same arguments,
        // so everything below this point runs on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // 频道请求在网络线程回调: 视图只在主线程改
            final ArrayList<Channel> list = channels;
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    updateChannels(list, index, force);
                }
            });
            return;
        }
        if (channels == null) {
            channels = new ArrayList<>();
        }
        // The lists are compared with List.equals, element by element; when they are equal and
        // force is false, the adapter and tab strip are not notified and only the selection below
        // changes.
        if (force || !channels.equals(mAdapter.getChannels())) {
            mAdapter.setChannels(channels);
            mAdapter.notifyDataSetChanged();
            mTabStrip.notifyDataSetChanged();
        }
        if (!channels.isEmpty()) {
            // Clamps the index to the list; with 5 channels, index 9 becomes 4 and index -2
            // becomes 0.
            int target = Math.max(0, Math.min(index, channels.size() - 1));
            // Passing false jumps to the page without the slide animation.
            mViewPager.setCurrentItem(target, false);
        }
        // Refreshed here as well, because an empty list, or a page that is already current, does
        // not go through onPageSelected.
        updateSearchHint();
    }

    /** 当前频道页回到顶部 */
    public void scrollCurrentToTop() {
        BaseFragment fragment = mAdapter == null ? null : mAdapter.getPrimaryFragment();
        if (fragment != null) {
            fragment.onSmoothScrollToTop();
        }
    }

    /** 搜索框提示: 搜索热词, 没有时随当前频道变化 */
    public void updateSearchHint() {
        if (mSearchView == null) {
            return;
        }
        ArrayList<Channel> channels = mAdapter == null ? null : mAdapter.getChannels();
        // -1 stands for no pager and fails the range check below, which leads to the default hint.
        int current = mViewPager == null ? -1 : mViewPager.getCurrentItem();
        if (APP.mSearchKeys != null && !APP.mSearchKeys.isEmpty()) {
            // 有搜索热词时提示第一个
            mSearchView.setHint(APP.mSearchKeys.get(0));
        } else if (channels != null && current >= 0 && current < channels.size() && channels.get(current).name != null) {
            // The channel name is formatted into the hint template.
            mSearchView.setHint(APP.getResources().getString(R.string.book_library_search_channel_hint, channels.get(current).name));
        } else {
            mSearchView.setHint(R.string.book_library_search_hint);
        }
    }

    /** 频道页当前下移的距离（悬浮窗据此上移） */
    public int getTranslationOffset() {
        // The pager's offset is rounded to whole pixels; the result is 0 before the view exists.
        return mViewPager == null ? 0 : Math.round(mViewPager.getOffset());
    }

    @Override
    public void onSmoothScrollToTop() {
        scrollCurrentToTop();
    }
}
