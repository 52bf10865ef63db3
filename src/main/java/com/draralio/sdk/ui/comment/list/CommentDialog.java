/*
 * Shows the comments for one video in a dialog pinned to the bottom of the screen, with a close
 * button and, for some comment types, an entry for adding a comment. The video id, comment type
 * and origin come in through the arguments bundle and are read in onCreate. Views are looked up in
 * onViewCreated, and then onActivityCreated hands them to a CommentManager that requests and shows
 * the list. On dismissal, an optional external listener is told first, then the comment callback
 * matching the origin.
 */
package com.draralio.sdk.ui.comment.list;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.common.util.ToastUtil;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.comment.CommentManager;
import com.draralio.sdk.ui.comment.add.AddCommentFragment;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.configs.LittleVideoConfig;
import com.draralio.sdk.uibase.ui.widget.LoadingView;

public class CommentDialog extends DialogFragment {

    private Context mContext;
    private View rootView;//缓存起来的View
    private View mClose, mInputCommentLayout;//关闭、添加评论布局
    private String mVideoId;
    private RecyclerView mRecyclerView;
    private LoadingView mLoadingView;
    private CommentManager mCommentManager;
    private DialogInterface.OnDismissListener onDismissListener;
    /**
     * 0 routes the hide callback to FeedConfig and 10 to LittleVideoConfig; any other value only
     * notifies the listener passed to setOnDissmissListener.
     */
    private int from = 0;//是从哪里进去的，默认是列表
    /**
     * Values above 1 show the add-comment entry; the value is also passed to CommentManager.
     */
    private int commentType = 2;//评论类型 控制点赞等权限

    /**
     * Values are stored in the arguments bundle rather than fields, so onCreate can read them
     * again if the fragment is recreated.
     */
    public static CommentDialog newInstance(String video_id, int commentType, int from) {
        CommentDialog commentDetailFragment = new CommentDialog();

        Bundle bundle = new Bundle();
        bundle.putString("video_id", video_id);
        bundle.putInt("comment_type", commentType);
        bundle.putInt("from", from);

        commentDetailFragment.setArguments(bundle);
        return commentDetailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the field defaults stay: list origin and type 2.
        if (getArguments() != null) {
            mVideoId = getArguments().getString("video_id");
            from = getArguments().getInt("from");
            commentType = getArguments().getInt("comment_type");
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the size comes from the window attributes set in
        // onCreateDialog, not from layout params.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.yl_fragment_comment, null);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        initView(view);
        initListeners();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //底部弹出，填充屏幕宽度的Dialog
        Dialog dialog = new Dialog(mContext, R.style.BottomSheet);
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        // A fixed 464dp height; at a density of 3 this is 1392 px.
        lp.height = FSScreen.dip2px(getContext(), 464);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        int screenWidth = FSScreen.getScreenWidth(getContext());
        int screenHeight = FSScreen.getScreenHeight(getContext());
        // Taking the shorter side keeps the portrait width in landscape: on a 2340x1080 screen the
        // sheet is 1080 px wide, not 2340.
        lp.width = Math.min(screenWidth, screenHeight);
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);//点击空白区域，dialog消失
        return dialog;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    private void initView(View rootView) {
        mLoadingView = rootView.findViewById(R.id.loading_view);
        mClose = rootView.findViewById(R.id.ic_close_comment);
        mInputCommentLayout = rootView.findViewById(R.id.layout_add_comment); //添加评论
        // With the default type 2 the entry is visible; types 0 or 1 hide it.
        if (this.commentType > 1) {
            mInputCommentLayout.setVisibility(View.VISIBLE);
        } else {
            mInputCommentLayout.setVisibility(View.GONE);
        }

        mRecyclerView = rootView.findViewById(R.id.rv_video);
        mRecyclerView.setNestedScrollingEnabled(false);  //禁止RecyclerView的嵌套滚动
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

    }

    private void initListeners() {
        mInputCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked before validity, so a logged-out user gets the login prompt,
                // not the phone prompt.
                if (!YLUser.getInstance().isLogin()) {
                    ToastUtil.show(mContext, R.string.yl_like_comment_must_login);
                    return;
                }
                if (!YLUser.getInstance().isValid()) {
                    ToastUtil.show(mContext, R.string.yl_like_comment_phone);
                    return;
                }

                AddCommentFragment add = AddCommentFragment.newInstance(mVideoId);
                // mCommentManager is built in onActivityCreated, which runs before the user can
                // tap, so it is set here.
                add.setOnDismissListener(mCommentManager);//添加评论弹层关闭时通知评论管理
                add.show(getFragmentManager(), AddCommentFragment.class.getSimpleName());
            }
        });
        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCommentManager = new CommentManager.Builder()
                .setContext(mContext)
                .setFragmentManager(getFragmentManager())
                .setRecycler(mRecyclerView)
                .setLoadingView(mLoadingView).build();
        mCommentManager.setCommentType(commentType);
        mCommentManager.request(mVideoId);
        mLoadingView.show(LoadingView.Type.LOADING);
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // The external listener runs first, then the callback chosen by the origin value.
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
        if (from == 0) {///来自列表
            if (FeedConfig.getInstance().getCommentCallback() != null) {
                FeedConfig.getInstance().getCommentCallback().onCommentHide(mVideoId);
            }
        } else if (from == 10) { //来自小视频
            if (LittleVideoConfig.getInstance().getCommentCallback() != null) {
                LittleVideoConfig.getInstance().getCommentCallback().onCommentHide(mVideoId);
            }
        }
    }

    /**
     * Only stores the listener; onDismiss calls it each time the dialog closes.
     */
    public void setOnDissmissListener(DialogInterface.OnDismissListener dissmissListener) {
        this.onDismissListener = dissmissListener;
    }

}
