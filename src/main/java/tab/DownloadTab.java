/*
 * Builds the views of one download-manager page in code and hands them out through getters. The
 * class only creates and holds the views; the caller decides where each one is attached. The list
 * container stacks the manage bar over a RecyclerView that takes the rest of the height. The
 * loading spinner and empty view start hidden, while the delete bar is left visible and pinned to
 * the bottom.
 */
package tab;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.adapter.DownloadedAdapter;
import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;

/**
 * 下载管理里的一页：顶部操作栏 + 列表、加载中、底部删除栏和空页面，由 DownloadPagerAdapter 叠放在一个 FrameLayout 里。
 */
public class DownloadTab {
    private final String mTitle;
    private final LinearLayout mListView;
    private final ManageView mManageView;
    private final RecyclerView mRecyclerView;
    private final ProgressBar mLoadingView;
    private final DeleteView mDeleteView;
    private final EmptyView mEmptyView;

    public DownloadTab(Context context, String title, RecyclerView.Adapter adapter) {
        mTitle = title;
        // Both heights are read from dimension resources as pixel sizes; deleteHeight also pads
        // the bottom of the list.
        int manageHeight = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        int deleteHeight = context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height);

        mListView = new LinearLayout(context);
        mListView.setOrientation(LinearLayout.VERTICAL);
        mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The manage bar is told whether this page shows downloaded items, judged by the adapter's
        // type.
        mManageView = new ManageView(context, adapter instanceof DownloadedAdapter);
        mListView.addView(mManageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, manageHeight));
        mRecyclerView = new RecyclerView(context);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(adapter);
        // Bottom padding equal to the delete bar's height, with clipToPadding off, lets rows
        // scroll under the bar while the last row can still scroll clear of it.
        mRecyclerView.setPadding(0, 0, 0, deleteHeight);
        mRecyclerView.setClipToPadding(false);
        // Height 0 with weight 1 makes the list fill whatever space the manage bar leaves.
        mListView.addView(mRecyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        mLoadingView = new ProgressBar(context);
        mLoadingView.setVisibility(View.GONE);
        mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        mDeleteView = new DeleteView(context);
        mDeleteView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, deleteHeight, Gravity.BOTTOM));

        mEmptyView = new EmptyView(context);
        mEmptyView.setVisibility(View.GONE);
        mEmptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public String getTitle() {
        return mTitle;
    }

    /** 操作栏与列表所在的容器 */
    public View getListView() {
        return mListView;
    }

    public ManageView getManageView() {
        return mManageView;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public View getLoadingView() {
        return mLoadingView;
    }

    /**
     * Returns the same view as getDeleteView, typed as a plain View.
     */
    public View getBottomView() {
        return mDeleteView;
    }

    public DeleteView getDeleteView() {
        return mDeleteView;
    }

    public EmptyView getEmptyView() {
        return mEmptyView;
    }
}
