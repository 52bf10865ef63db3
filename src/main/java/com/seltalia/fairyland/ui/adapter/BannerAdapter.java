/*
 * Binds one banner entry per page to the item_banner layout, filling its pageImage view from the
 * entry's image URL. The Context is kept for the image loader.
 */
package com.seltalia.fairyland.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.seltalia.fairyland.R;
import com.seltalia.fairyland.mvp.model.BannerBean;
import com.seltalia.library.utils.GlideUtils;

public class BannerAdapter extends BannerBaseAdapter<BannerBean.ListBean> {
    private Context mContext;

    public BannerAdapter(Context mContext) {
        super(mContext);
        this.mContext = mContext;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.item_banner;
    }

    @Override
    protected void convert(View view, BannerBean.ListBean item) {
        // An empty or null URL calls setImage with 0 instead of starting a load. Otherwise the URL
        // is loaded into pageImage, with ic_banner_none passed alongside it.
        if (TextUtils.isEmpty(item.getImgUrl())) {
            setImage(R.id.pageImage, 0);
        } else {
            GlideUtils.loadImageViewLoding(mContext, item.getImgUrl(), (ImageView) getView(R.id.pageImage), R.mipmap.ic_banner_none);
        }
    }
}
