/*
 * Dialog that collects comment text and sends it with the video id from its arguments and the
 * current user hash. A response that is absent or reports ok counts as success: it posts
 * AddCommentEvent on the event bus and dismisses the dialog. A not-ok response is routed to the
 * error path, which only shows a toast and keeps the dialog open. An optional dismiss listener is
 * forwarded every dismissal, so a comment list can refresh after the dialog closes.
 */
package com.draralio.sdk.ui.comment.add;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.draralio.sdk.common.event.YLEventEngine;
import com.draralio.sdk.common.net.BaseEntity;
import com.draralio.sdk.common.net.YLCommonRequest;
import com.draralio.sdk.common.util.ToastUtil;
import com.draralio.sdk.data.net.Path;
import com.draralio.sdk.data.net.Urls;
import com.draralio.sdk.data.net.YLCallBack;
import com.draralio.sdk.data.user.YLUser;
import com.draralio.sdk.ui.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 写评论的弹层: 发送成功后广播 AddCommentEvent 并关闭
 */
public class AddCommentFragment extends DialogFragment {
    private DialogInterface.OnDismissListener mDismissListener;
    private String mVideoId;

    public static AddCommentFragment newInstance(String videoId) {
        AddCommentFragment fragment = new AddCommentFragment();
        Bundle bundle = new Bundle();
        bundle.putString("video_id", videoId);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments leave the id null, and the send still goes ahead with it.
        mVideoId = getArguments() == null ? null : getArguments().getString("video_id");
        View root = inflater.inflate(R.layout.yl_fragment_add_comment, container, false);
        final EditText input = root.findViewById(R.id.et_comment);
        root.findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed so that input made only of whitespace counts as empty and is rejected.
                send(input.getText().toString().trim());
            }
        });
        return root;
    }

    private void send(String content) {
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(getContext(), R.string.yl_comment_empty);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("video_id", mVideoId);
        params.put("content", content);
        params.put("user_hash", YLUser.getInstance().getUserHash());
        YLCommonRequest.request.requestGet(Urls.getCommonUrl(Path.COMMENT_ADD), params, new YLCallBack<BaseEntity>() {
            @Override
            public void onSuccess(BaseEntity data) {
                // A null body counts as success. A body whose isOk is false goes to onError with
                // HTTP 200 and its own code and message, so both kinds of failure show the same
                // toast.
                if (data != null && !data.isOk()) {
                    onError(200, String.valueOf(data.getCode()), data.getMsg());
                    return;
                }
                YLEventEngine.getDefault().post(new AddCommentEvent(mVideoId));
                // dismissAllowingStateLoss does not throw when the response arrives after the host
                // has saved its state.
                dismissAllowingStateLoss();
            }

            @Override
            public void onError(int httpCode, String ylCode, String msg) {
                ToastUtil.show(getContext(), msg);
            }
        });
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super for every dismissal, whether the send succeeded, failed or never
        // happened.
        if (mDismissListener != null) mDismissListener.onDismiss(dialog);
    }
}
