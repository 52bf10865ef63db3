/*
 * Supplies rows from a list of BannerBean.ListBean entries, each row showing an icon, a title and
 * the frame around the icon. getView reuses recycled rows through a ViewHolder kept in the view's
 * tag, then binds the entry at that position. The Context serves inflation and image loading, and
 * the Activity is passed only to the button ad call.
 */
package com.seltalia.fairyland.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltalia.fairyland.R;
import com.seltalia.fairyland.manager.BxmManager;
import com.seltalia.fairyland.mvp.model.BannerBean;
import com.seltalia.library.utils.GlideUtils;

import java.util.List;

public class GvMyAdapter extends BaseAdapter {
    private List<BannerBean.ListBean> orders;//数据源
    private Context context;
    private Activity activity;
    public GvMyAdapter(Context context, Activity activity, List<BannerBean.ListBean> orders) {
        this.orders = orders;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no row is ever requested from it.
        return orders == null ? 0 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated and its three views looked up once. A recycled row gets them back
        // from its tag, which avoids calling findViewById on every bind.
        ViewHolder viewHolder = null;
        if (convertView == null) {
            //上下文、布局、填充哪里
            convertView = LayoutInflater.from(context).inflate(R.layout.item_list_my, null);
            //创建viewHolder
            viewHolder = new ViewHolder();
            viewHolder.fl_my_icon = convertView.findViewById(R.id.fl_my_icon);
            viewHolder.ic_my_icon = convertView.findViewById(R.id.ic_my_icon);
            viewHolder.tv_my_title = convertView.findViewById(R.id.tv_my_title);
            convertView.setTag(viewHolder);
        } else {
            //把之前的viewHoler拿回来，不用重新 new了
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BannerBean.ListBean data = orders.get(position);

        if (data != null) {
            GlideUtils.loadImageViewGifUrl(context, viewHolder.ic_my_icon, data.getImgUrl());
            viewHolder.tv_my_title.setText(data.getTitle());
            // Only a toUrl exactly equal to bianxianmao hands the frame and the Activity to the ad
            // manager. TextUtils.equals treats a null toUrl as unequal rather than throwing.
            if (TextUtils.equals(data.getToUrl(), "bianxianmao")){
                BxmManager.INSTANCE.loadButtonAd(activity, viewHolder.fl_my_icon);
            } else {
                // Walking from the last index down keeps the lower indices valid while views are
                // removed. Every child but ic_my_icon is dropped, so a recycled row keeps nothing
                // that was added to the frame for an earlier item.
                for (int i = viewHolder.fl_my_icon.getChildCount() - 1; i >= 0; i--) {
                    View child = viewHolder.fl_my_icon.getChildAt(i);
                    if (child != viewHolder.ic_my_icon) {
                        viewHolder.fl_my_icon.removeView(child);
                    }
                }
            }
        }

        return convertView;
    }

    class ViewHolder {
        public FrameLayout fl_my_icon;
        public ImageView ic_my_icon;
        public TextView tv_my_title;
    }
}
