/*
 * Holds a large-image ad view and fills it from an ad entity. createView inflates the layout once
 * and caches its child views along with the look icon's initial drawable. onBindData sets the
 * text, images and look icon, and updateProgress then overwrites the button text from the download
 * state.
 */
package com.draralio.sdk.ylad.adapter.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.download.DownState;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.util.AdUtils;

public class BigImageViewHolder extends BaseViewHolder {
    private TextView tvDesc, tvLook;
    private ImageView imgLook, imgStill, imgAdIcon;
    private Drawable defaultLookIcon;

    public BigImageViewHolder(int style) {
        super(style);
    }


    @Override
    public View createView(Context context, ViewGroup parentView) {
        // The view is inflated with no parent; BaseViewHolder.bindData attaches it.
        View rootView = View.inflate(context, R.layout.holder_big_img_ad, null);
        imgStill = rootView.findViewById(R.id.img_still);
        tvDesc = rootView.findViewById(R.id.tv_ad_desc);
        imgAdIcon=rootView.findViewById(R.id.ad_icon);
        imgLook = rootView.findViewById(R.id.img_look);
        // This drawable is saved so that non-download ads get the layout's own icon back after a
        // download ad has replaced it on this reused view.
        defaultLookIcon = imgLook.getDrawable();
        tvLook = rootView.findViewById(R.id.tv_look);
        return rootView;
    }


    @Override
    public void onBindData(YLAdEntity adEntity) {
        if (adEntity ==null|| adEntity.getMaterials()==null||adEntity.getMaterials().isEmpty())return;

        YLAdEntity.Material material = adEntity.getMaterials().get(0);
        //描述
        tvDesc.setText(AdUtils.getNonNullString(material.getSubTitle()));
        tvLook.setText(AdUtils.getButtonText(adEntity));

        // The still image is loaded as is, without rounded corners.
        ImageLoader.load(imgStill, material.getImgUrl());
        // An empty cp_head leaves imgAdIcon unchanged.
        if(!TextUtils.isEmpty(adEntity.getExtraData().getConf().getCp_head())){
            ImageLoader.loadCpRound(imgAdIcon,adEntity.getExtraData().getConf().getCp_head());
        }
        //判断是否是下载广告
        if (AdUtils.isDownloadAd(adEntity)) {
            imgLook.setImageResource(R.drawable.yl_sdk_icon_ad_down);
        } else {
            imgLook.setImageDrawable(defaultLookIcon);
        }
    }

    @Override
    public void updateProgress(DownState state, int progress) {
        super.updateProgress(state, progress);
        // Downloading with progress 80 shows 已下载 80%, success shows 立即安装, and active shows 立即打开.
        // Other states keep the getButtonText value.
        if (state == DownState.DOWNLOAD_ING) {//下载中
            tvLook.setText("已下载 " + progress + "%");
        } else if (state == DownState.DOWNLOAD_SUCCESS) {
            tvLook.setText("立即安装");
        } else if (state == DownState.ACTIVE) {
            tvLook.setText("立即打开");
        }
    }
}
