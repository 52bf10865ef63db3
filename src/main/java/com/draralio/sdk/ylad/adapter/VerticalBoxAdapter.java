/*
 * Renders a box ad into a caller-supplied container from the first material of a YLAdEntity.
 * onRender clears the container and uses the inherited style value to pick one of three builders.
 * Each builder inflates a layout straight into the container and fills it by id. The image style
 * adds a close control that empties the container. The bottom text style also re-anchors the
 * container's parent to the bottom of its RelativeLayout.
 */
package com.draralio.sdk.ylad.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * 盒子广告适配器
 */
public class VerticalBoxAdapter extends RenderAdAdapter {
    /**
     * These codes are matched against the inherited style in onRender; any other value leaves the
     * cleared container empty.
     */
    static final int STYLE_IMG = 8;//图片样式
    static final int STYLE_TEXT = 9;//文字样式
    static final int STYLE_TEXT_BOTTOM = 10;//文字样式，位置底部

    public VerticalBoxAdapter(YLInnerAdListener adListener) {
        super(adListener);
    }

    @Override
    public void onRender(ViewGroup rootView, YLAdEntity adEntity) {
        if (rootView == null || adEntity == null || adEntity.getMaterials() == null || adEntity.getMaterials().isEmpty()) {
            return;
        }
        // The old render is cleared first because each builder inflates into rootView. Leftover
        // children would stay on screen, and findViewById could return their views instead of the
        // new ones.
        rootView.removeAllViewsInLayout();
        // Only the first material is shown; the guard above ensures there is one.
        YLAdEntity.Material material = adEntity.getMaterials().get(0);

        if (STYLE_IMG == style) {
            createAdStyleImage(rootView, material);
        } else if (STYLE_TEXT == style) {
            createAdStyleText(rootView, material);
        } else if (STYLE_TEXT_BOTTOM == style) {
            createAdStyleTextBottom(rootView, material);
        }
    }

    /**
     * 图片+文本样式的广告
     */
    private void createAdStyleImage(ViewGroup rootView, YLAdEntity.Material material) {
        View.inflate(rootView.getContext(), R.layout.yl_layout_ad_image, rootView);
        ImageView adImage = rootView.findViewById(R.id.ad_image);
        TextView adDesc = rootView.findViewById(R.id.text_image_ad_des);
        TextView adTitle = rootView.findViewById(R.id.text_image_ad_title);
        ImageView cancel = rootView.findViewById(R.id.image_cancel);

        // The image's left corners are rounded with a radius of FSScreen.dip2px(context, 5).
        ImageLoader.loadRoundLeft(adImage, material.getImgUrl(), FSScreen.dip2px(adImage.getContext(), 5));
        // The material title goes into the desc view, and the subtitle followed by two spaces and
        // the 广告 label goes into the title view.
        adDesc.setText(material.getTitle());
        adTitle.setText(material.getSubTitle() + "  广告");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing empties the whole container, and it stays empty until onRender runs
                // again.
                rootView.removeAllViews();
            }
        });
    }

    /**
     * text样式的广告
     */
    private void createAdStyleText(ViewGroup rootView, YLAdEntity.Material material) {
        View.inflate(rootView.getContext(), R.layout.yl_vertical_box_style_text, rootView);
        TextView title = rootView.findViewById(R.id.little_text_ad);
        title.setText(material.getTitle());
    }

    /**
     * 底部文字样式广告
     */
    private void createAdStyleTextBottom(ViewGroup rootView, YLAdEntity.Material material) {
        View.inflate(rootView.getContext(), R.layout.yl_vertical_box_style_text, rootView);
        TextView title = rootView.findViewById(R.id.little_text_ad);
        title.setText(material.getTitle());
        // The parent's params are replaced only when they are RelativeLayout params, meaning the
        // parent sits in a RelativeLayout. The new params are full width, wrap height and aligned
        // to the bottom, which drops the parent's earlier margins and rules.
        ViewParent viewGroup = rootView.getParent();
        if (viewGroup instanceof ViewGroup) {
            if (((ViewGroup) viewGroup).getLayoutParams() instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                ((ViewGroup) viewGroup).setLayoutParams(layoutParams);
            }
        }
    }
}
