/*
 * Fetches a video's comments into a list it owns and shows them in a RecyclerView, with a
 * LoadingView for the empty, failed and loaded states. The Builder sets the collaborators and
 * build() wires the adapter and retry listener, so every setter must run before build. request
 * records the video id and skips the network when the configured comment type is below the
 * show-list level; otherwise it replaces the list on success. The manager also acts as a dialog
 * dismiss listener that requests the same video again.
 */
package com.draralio.sdk.ui.comment;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.ui.recycle.BaseViewHolder;
import com.draralio.sdk.common.ui.recycle.IViewHolderCreator;
import com.draralio.sdk.common.ui.recycle.YLRecycleAdapter;
import com.draralio.sdk.common.util.ToastUtil;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.CommentConfig;
import com.draralio.sdk.uibase.ui.widget.LoadingView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 评论列表: 请求某视频的评论并显示在给定的 RecyclerView 里; 添加评论的弹层关闭后重新拉取
 */
public class CommentManager implements DialogInterface.OnDismissListener {
    private Context mContext;
    private FragmentManager mFragmentManager;
    private RecyclerView mRecycler;
    private LoadingView mLoadingView;
    /**
     * Stays 0 until setCommentType is called.
     */
    private int mCommentType;
    private String mVideoId;
    private final List<Comment> mComments = new ArrayList<>();
    private YLRecycleAdapter<Comment> mAdapter;

    public void setCommentType(int commentType) {
        mCommentType = commentType;
    }

    public void request(String videoId) {
        // Stored before the level check, so a later retry or dismiss still re-runs request for
        // this id even when fetching was skipped.
        mVideoId = videoId;
        // 级别低于"显示评论列表"时不拉取
        if (mCommentType < CommentConfig.CommentType.SHOW_COMMENT_LIST.getValue()) {
            if (mLoadingView != null) mLoadingView.show(LoadingView.Type.EMPTY);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("video_id", videoId);
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.COMMENT_LIST), params, new YLCallBack<CommentList>() {
            @Override
            public void onSuccess(CommentList data) {
                // Clear and addAll keep the same list instance the adapter received in bind, so
                // the adapter never needs a new data list.
                mComments.clear();
                if (data != null && data.data != null) mComments.addAll(data.data);
                if (mAdapter != null) mAdapter.notifyDataSetChange();
                if (mLoadingView != null) {
                    // An empty result shows the empty state; otherwise DISMISS is used to reveal
                    // the list.
                    mLoadingView.show(mComments.isEmpty() ? LoadingView.Type.EMPTY : LoadingView.Type.DISMISS);
                }
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                if (mLoadingView != null) mLoadingView.show(LoadingView.Type.NONET);
                // A toast with the error message is shown on top of the network-error state.
                ToastUtil.show(mContext, msg);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Re-fetches after a dialog closes so that a newly added comment appears. Nothing happens
        // if request was never called.
        if (mVideoId != null) request(mVideoId);
    }

    /**
     * Called only from build, so the recycler and loading view must already be set on the builder,
     * or they are never wired.
     */
    private void bind() {
        mAdapter = new YLRecycleAdapter<Comment>().itemCreator(new IViewHolderCreator<Comment>() {
            @Override
            public BaseViewHolder<Comment> createViewHolder(Context context, ViewGroup parent, int viewType) {
                return new CommentHolder(context, parent);
            }
        });
        mAdapter.setDataList(mComments);
        if (mRecycler != null) mRecycler.setAdapter(mAdapter);
        if (mLoadingView != null) {
            mLoadingView.setOnRetryListener(new LoadingView.OnRetryListener() {
                @Override
                public void onRetry() {
                    if (mVideoId != null) request(mVideoId);
                }
            });
        }
    }

    public static class Builder {
        /**
         * Every setter writes straight into this one manager instance, and build returns that same
         * instance.
         */
        private final CommentManager manager = new CommentManager();

        public Builder setContext(Context context) {
            manager.mContext = context;
            return this;
        }

        public Builder setFragmentManager(FragmentManager fragmentManager) {
            manager.mFragmentManager = fragmentManager;
            return this;
        }

        public Builder setRecycler(RecyclerView recycler) {
            manager.mRecycler = recycler;
            return this;
        }

        public Builder setLoadingView(LoadingView loadingView) {
            manager.mLoadingView = loadingView;
            return this;
        }

        public CommentManager build() {
            manager.bind();
            return manager;
        }
    }

    /** 评论接口的返回 */
    static class CommentList extends BaseEntity {
        List<Comment> data;
    }

    static class Comment {
        String nickname;
        String content;
    }

    static class CommentHolder extends BaseViewHolder<Comment> {
        private TextView mUser, mContent;

        CommentHolder(Context context, ViewGroup parent) {
            super(context, parent, R.layout.yl_item_comment);
        }

        @Override
        protected void initView() {
            mUser = itemView.findViewById(R.id.tv_comment_user);
            mContent = itemView.findViewById(R.id.tv_comment_content);
        }

        @Override
        public void onBindViewHolder(Comment comment, List<Comment> dataList) {
            mUser.setText(comment.nickname);
            mContent.setText(comment.content);
        }
    }
}
