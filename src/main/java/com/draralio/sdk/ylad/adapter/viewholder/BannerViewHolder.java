/*
 * Holds a banner ad view and fills it from an ad entity. createView inflates the layout once and
 * caches its child views, which onBindData and updateProgress then write to.
 * BaseViewHolder.bindData calls onBindData before updateProgress, so the download-state text
 * overrides the button text set during binding.
 */
package com.draralio.sdk.ylad.adapter.viewholder;

import android.content.Context;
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

public class BannerViewHolder extends BaseViewHolder {
    private TextView tvDesc, tvLook;
    private ImageView imgLook, imgStill, imgAdIcon;

    public BannerViewHolder(int style) {
        super(style);
    }


    @Override
    public View createView(Context context, ViewGroup parentView) {
        // The layout is inflated without a parent, so its root layout params are dropped, and
        // bindData attaches the view later.
        View rootView = View.inflate(context, R.layout.holder_banner_ad,null);
        tvDesc = rootView.findViewById(R.id.tv_ad_desc);
        tvLook = rootView.findViewById(R.id.tv_look);
        imgStill = rootView.findViewById(R.id.img_still);
        imgAdIcon=rootView.findViewById(R.id.ad_icon);
        imgLook = rootView.findViewById(R.id.img_look);
        return rootView;
    }

    @Override
    public void onBindData(YLAdEntity adEntity) {
        if (adEntity ==null|| adEntity.getMaterials()==null||adEntity.getMaterials().isEmpty())return;

        YLAdEntity.Material material = adEntity.getMaterials().get(0);
        //描述
        tvDesc.setText(AdUtils.getNonNullString(material.getSubTitle()));
        tvLook.setText(AdUtils.getButtonText(adEntity));
        // The radius 20 is passed as is, with no dip2px conversion.
        ImageLoader.loadRound(imgStill, material.getImgUrl(),20);
        // When cp_head is empty, imgAdIcon keeps whatever it showed before.
        if(!TextUtils.isEmpty(adEntity.getExtraData().getConf().getCp_head())){
            ImageLoader.loadCpRound(imgAdIcon,adEntity.getExtraData().getConf().getCp_head());
        }
        //判断是否是下载广告
        if (AdUtils.isDownloadAd(adEntity)) {
            imgLook.setImageResource(R.drawable.yl_sdk_icon_ad_down);
        } else {
            // Non-download ads get an empty look icon.
            imgLook.setImageDrawable(null);
        }
    }


    @Override
    public void updateProgress(DownState state, int progress) {
        super.updateProgress(state, progress);
        // Only these three states replace the button text. For example, progress 45 while
        // downloading gives 已下载 45%, and any other state keeps the text from getButtonText.
        if (state == DownState.DOWNLOAD_ING) {//下载中
            tvLook.setText("已下载 " + progress + "%");
        } else if (state == DownState.DOWNLOAD_SUCCESS) {
            tvLook.setText("立即安装");
        } else if (state == DownState.ACTIVE) {
            tvLook.setText("立即打开");
        }
    }
}
