/*
 * Holds a bottom-image ad view and fills it from an ad entity. createView caches the views once.
 * onBindData fills them from the first material and the entity's conf, and updateProgress changes
 * the button text as a download advances.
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

import java.util.List;

public class BottomImageViewHolder extends BaseViewHolder {
    TextView tvTitle, tvDesc, tvLook;
    ImageView imgLook, imgStill, imgAdIcon;

    public BottomImageViewHolder(int style) {
        super(style);
    }


    @Override
    public View createView(Context context, ViewGroup parentView) {
        View rootView = View.inflate(context, R.layout.holder_bottom_img_ad,null);
        tvTitle = rootView.findViewById(R.id.tv_ad_title);
        tvDesc = rootView.findViewById(R.id.tv_ad_desc);
        tvLook = rootView.findViewById(R.id.tv_look);
        imgStill = rootView.findViewById(R.id.img_still);
        // In this layout the look icon's id is image_look, not img_look as in the other holders.
        imgLook = rootView.findViewById(R.id.image_look);
        imgAdIcon=rootView.findViewById(R.id.ad_icon);
        return rootView;
    }


    @Override
    public void onBindData(YLAdEntity adEntity) {
        // When there is no material nothing is changed, so the views keep the previous bind's
        // content.
        List<YLAdEntity.Material> materialList = adEntity.getMaterials();
        if (materialList != null && !materialList.isEmpty()) {
            YLAdEntity.Material material = materialList.get(0);

            //标题
            tvTitle.setText(AdUtils.getNonNullString(material.getTitle()));

            //描述
            tvDesc.setText(AdUtils.getNonNullString(material.getSubTitle()));
            // This text is set first. bindData then calls updateProgress, which replaces it while
            // a download is running, finished or active.
            tvLook.setText(AdUtils.getButtonText(adEntity));

            ImageLoader.load(imgStill, material.getImgUrl());

            //判断是否是下载广告
            if (AdUtils.isDownloadAd(adEntity)) {
                // Download ads get the download icon; other ads get an empty icon.
                imgLook.setImageResource(R.drawable.yl_sdk_icon_ad_down);
            } else {
                imgLook.setImageDrawable(null);
            }

            // An empty cp_head leaves imgAdIcon unchanged.
            if(!TextUtils.isEmpty(adEntity.getExtraData().getConf().getCp_head())){
                ImageLoader.loadCpRound(imgAdIcon,adEntity.getExtraData().getConf().getCp_head());
            }
        }
    }

    @Override
    public void updateProgress(DownState state, int progress) {
        super.updateProgress(state, progress);
        if (state == DownState.DOWNLOAD_ING) {//下载中
            // For example, progress 30 while downloading shows 已下载 30%. States other than these
            // three keep the getButtonText value.
            tvLook.setText("已下载 " + progress + "%");
        } else if (state == DownState.DOWNLOAD_SUCCESS) {
            tvLook.setText("立即安装");
        } else if (state == DownState.ACTIVE) {
            tvLook.setText("立即打开");
        }
    }
}
