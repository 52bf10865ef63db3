/*
 * Shows a provider row with an avatar, name, tagline and follow button. createViewHolder builds
 * the row, setOnClickListener adds a callback and returns the holder for chaining, and bindData
 * fills it. A tap on the follow button is forwarded with the holder's adapter position.
 * updateFollow swaps only the button icon, so callers can show a follow change without rebinding
 * the whole row.
 */
package com.draralio.sdk.ui.cp;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.common.ui.listener.OnTimeClickListener;
import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.uibase.util.ImageLoader;

public class FollowViewHolder extends RecyclerView.ViewHolder {

    private ImageView avatar;
    private TextView nickname;
    private TextView desc;
    private ImageView follow;
    private OnItemViewClickListener clickListener;

    public FollowViewHolder(View itemView) {
        super(itemView);
        avatar = itemView.findViewById(R.id.image_avatar);
        nickname = itemView.findViewById(R.id.tv_nickName);
        desc = itemView.findViewById(R.id.tv_desc);
        follow = itemView.findViewById(R.id.iv_follow);
        // The listener reads clickListener when the tap happens. A callback set after construction
        // still works, and taps before one is set are dropped.
        follow.setOnClickListener(new OnTimeClickListener() {
            @Override
            public void onTimeClick(View v) {
                if (clickListener != null) {
                    // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the holder
                    // is being removed, so callbacks should check for it.
                    clickListener.onClick(v, getAdapterPosition());
                }
            }
        });
    }

    public static FollowViewHolder createViewHolder(ViewGroup parent) {
        // Inflating with a null root means the layout_* attributes on the layout's root view are
        // not applied.
        View view = View.inflate(parent.getContext(), R.layout.yl_follow_viewholder, null);
        return new FollowViewHolder(view);
    }

    public FollowViewHolder setOnClickListener(OnItemViewClickListener click) {
        this.clickListener = click;
        return this;
    }

    public void bindData(Provider provider) {
        ImageLoader.loadCpRound(avatar, provider.getAvatar());
        nickname.setText(provider.getName());
        // A null or empty tagline falls back to fixed placeholder text.
        if (TextUtils.isEmpty(provider.getAword())) {
            desc.setText("这个人很懒，什么都没有留下～");
        } else {
            desc.setText(provider.getAword());
        }
        updateFollow(provider.isFollowd());
    }

    public void updateFollow(boolean isFollow) {
        // A followed provider gets the unfollow icon, any other provider gets the follow icon.
        if (isFollow) {
            follow.setImageResource(R.drawable.yl_icon_unfollow);
        } else {
            follow.setImageResource(R.drawable.yl_icon_follow);
        }
    }

    public interface OnItemViewClickListener {
        void onClick(View view, int position);
    }
}
