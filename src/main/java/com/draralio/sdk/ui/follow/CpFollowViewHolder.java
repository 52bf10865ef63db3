/*
 * Shows one publisher (a Provider) per row in a RecyclerView list and opens CpDetailActivity for
 * it when tapped. onCreateViewHolder inflates the row and attaches one click listener.
 * onBindViewHolder fills in the name and round avatar and stores the Provider on the row view
 * under R.id.yl_cp, which is the listener's only link to the current item.
 */
package com.draralio.sdk.ui.follow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.draralio.sdk.data.entity.Provider;
import com.draralio.sdk.ui.R;
import com.draralio.sdk.ui.configs.FeedConfig;
import com.draralio.sdk.ui.cp.CpDetailActivity;
import com.draralio.sdk.uibase.ui.adapter.viewholder.ItemViewHolder;
import com.draralio.sdk.uibase.util.ImageLoader;

/**
 * Description: 头部发布者列表
 */

public class CpFollowViewHolder extends ItemViewHolder<Provider, CpFollowViewHolder.InnerViewHolder> {

    @Override
    public InnerViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent, int viewType) {
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView, while
        // parent still supplies the layout params.
        View view = inflater.inflate(R.layout.yl_follow_head_holder, parent, false);
        final InnerViewHolder holder = new InnerViewHolder(view);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The provider is read at click time rather than captured, so a recycled row opens
                // whichever Provider was bound last; before any bind the tag is null and the click
                // is ignored.
                Provider provider = (Provider) holder.itemView.getTag(R.id.yl_cp);
                if (provider==null)
                    return;
                // The third argument is the type's remainder mod 2, e.g. type 3 passes 1 and type
                // 2 passes 0.
                CpDetailActivity.start(v.getContext(),provider, provider.getType() % 2);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(InnerViewHolder holder, int position, Provider item) {
        holder.nickname.setText(item.getName());
        ImageLoader.loadCpRound(holder.avatar, item.getAvatar());
        holder.itemView.setTag(R.id.yl_cp, item);
        // The color resource is fetched from FeedConfig on every bind, so a changed configuration
        // reaches rows as they are rebound.
        holder.nickname.setTextColor(ContextCompat.getColor(holder.nickname.getContext(), FeedConfig.getInstance().getTextAuthorColor()));
    }

    public class InnerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private TextView nickname;

        public InnerViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.image_avatar);
            nickname = itemView.findViewById(R.id.nick_name);
        }
    }
}
