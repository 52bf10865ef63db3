/*
 * Loads the ad configuration, then the channel list, and shows one tab per channel above a
 * container holding the selected channel's feed fragment. The loading view covers the loading,
 * empty and network-failure states, and retry restarts the whole sequence. Feed fragments are
 * created on first selection, cached by channel id, and hidden rather than removed when another
 * tab is picked. The host's onHiddenChanged and setUserVisibleHint are combined and passed to the
 * selected feed as its user-visible hint.
 */
package com.draralio.sdk.ui.category;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.data.entity.Channel;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.feed.YLFeedFragment;
import com.draralio.sdk.ui.search.YlSearchActivity;
import com.draralio.sdk.uibase.ui.widget.LoadingView;
import com.draralio.sdk.ylad.service.AdConfigService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 视频频道页(宿主嵌入的入口): 拉频道列表, 顶部一排频道标签, 选中的频道显示它的信息流。
 */
public class ChannelFragment extends Fragment {
    private final List<Channel> mChannels = new ArrayList<>();
    /**
     * Keyed by channel id, not index, so after a reload any channel id still present reuses its
     * existing feed.
     */
    private final Map<String, YLFeedFragment> mFeeds = new HashMap<>();
    private LinearLayout mTabs;
    private LoadingView mLoadingView;
    /**
     * Index into mChannels; -1 means no channel is selected yet.
     */
    private int mSelected = -1;
    /** 宿主告知的隐藏状态(宿主会直接调用 onHiddenChanged) */
    private boolean mHidden;

    /** 频道接口的返回 */
    static class ChannelList extends BaseEntity {
        List<Channel> data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.yl_fragment_channel, container, false);
        mTabs = root.findViewById(R.id.ll_channel_tabs);
        mLoadingView = root.findViewById(R.id.loading_view);
        mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
            @Override
            public void onRetry() {
                loadChannels();
            }
        });
        root.findViewById(R.id.iv_channel_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YlSearchActivity.start(v.getContext());
            }
        });
        // Runs on every view creation, so a recreated view loads the channels again.
        loadChannels();
        return root;
    }

    private void loadChannels() {
        mLoadingView.show(LoadingView.Type.LOADING);
        // 广告位设置先拉好: 信息流建贴片广告引擎时按它判断
        AdConfigService.service.load(new Runnable() {
            @Override
            public void run() {
                requestChannels();
            }
        });
    }

    private void requestChannels() {
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.CHANNEL_LIST), null, new YLCallBack<ChannelList>() {
            @Override
            public void onSuccess(ChannelList data) {
                // The response can arrive after the fragment is detached; requireContext would
                // then throw, so the result is dropped.
                if (!isAdded()) return;
                mChannels.clear();
                if (data != null && data.data != null) mChannels.addAll(data.data);
                if (mChannels.isEmpty()) {
                    mLoadingView.show(LoadingView.Type.EMPTY);
                    return;
                }
                mLoadingView.dismiss();
                buildTabs();
                // Reset so that select(0) is not skipped by its same-index guard when channel 0
                // was already selected before a reload.
                mSelected = -1;
                select(0);
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                if (isAdded()) mLoadingView.show(LoadingView.Type.NONET);
            }
        });
    }

    private void buildTabs() {
        mTabs.removeAllViews();
        int padding = FSScreen.dip2px(requireContext(), 12);
        for (int i = 0; i < mChannels.size(); i++) {
            // Tabs are added in list order, so child i of mTabs is channel i; select relies on
            // this to set the bold state.
            final int index = i;
            TextView tab = new TextView(requireContext());
            tab.setText(mChannels.get(i).getName());
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, 0, padding, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                }
            });
            mTabs.addView(tab, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 显示第 index 个频道的信息流, 其余频道的信息流隐藏(保留状态)
     */
    private void select(int index) {
        // Ignores re-selection and out-of-range indices, for example index 3 when there are 3
        // channels.
        if (index == mSelected || index < 0 || index >= mChannels.size()) return;
        for (int i = 0; i < mTabs.getChildCount(); i++) {
            TextView tab = (TextView) mTabs.getChildAt(i);
            // The cast holds because buildTabs adds only TextViews.
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Hides every cached feed, including the target. The target is then shown or added in the
        // same transaction, so it ends visible.
        for (YLFeedFragment f : mFeeds.values()) ft.hide(f);
        Channel channel = mChannels.get(index);
        YLFeedFragment feed = mFeeds.get(channel.getId());
        if (feed == null) {
            feed = YLFeedFragment.newInstance(channel);
            mFeeds.put(channel.getId(), feed);
            // A new fragment added to the container is visible by default, so no show call is
            // needed.
            ft.add(R.id.channel_feed_container, feed);
        } else {
            ft.show(feed);
        }
        ft.commitAllowingStateLoss();
        mSelected = index;
    }

    /**
     * 宿主隐藏/显示本页时, 当前频道的信息流随之暂停/继续播放
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stored because dispatchVisible combines it with the user-visible hint, and both entry
        // points need the other's latest value.
        mHidden = hidden;
        dispatchVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        dispatchVisible();
    }

    private void dispatchVisible() {
        // No-op before channels load or when the list is empty.
        if (mSelected < 0 || mSelected >= mChannels.size()) return;
        YLFeedFragment feed = mFeeds.get(mChannels.get(mSelected).getId());
        // The feed counts as visible only if this page's hint is true and the host has not hidden
        // it. Hint true with hidden true gives false.
        if (feed != null) feed.setUserVisibleHint(getUserVisibleHint() && !mHidden);
    }
}
