/*
 * Draws a pause-screen ad: a new RelativeLayout holding the first material's image at full width
 * and 16:9 height, with a 20 dp close icon at the top right. The layout is appended to the
 * container without removing what is already there. Clicking close reports the inherited entity's
 * alli to the listener, with a flag that is true when viewThird is missing or GONE, and then
 * destroys the engine. When the material has no image URL only the close icon is shown.
 */
package com.draralio.sdk.ylad.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draralio.sdk.common.util.FSLogcat;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

public class PausePlayerAdapter extends RenderAdAdapter {


    public PausePlayerAdapter(YLInnerAdListener listener) {
        super(listener);
    }

    @Override public void onRender(ViewGroup container, YLAdEntity entity) {
        if (container == null) return;
        final RelativeLayout rootView = new RelativeLayout(container.getContext());
        // entity is dereferenced without a null check, so callers must pass a non-null entity.
        if (entity.getMaterials() != null && !entity.getMaterials().isEmpty()) {
            renderDirectUI(rootView, entity);
        }
        if (viewThird != null) {
            viewThird.setBackgroundColor(Color.WHITE);
        }
        container.addView(rootView);
        // The close icon is added after the image so it is drawn on top of it.
        addCloseUI(rootView);
    }

    private void addCloseUI(RelativeLayout rootView) {
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(FSScreen.dip2px(rootView.getContext(), 20), FSScreen.dip2px(rootView.getContext(), 20));

        ImageView pauseClose = new ImageView(rootView.getContext());
        pauseClose.setImageResource(R.drawable.icon_ad_close);
        vlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootView.addView(pauseClose,vlp);

        pauseClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                if (listener != null)
                    listener.onClose(entity.getAlli(), viewThird == null || viewThird.getVisibility() == View.GONE, entity);
                if (engine != null)
                    engine.onDestroy();
            }
        });
    }

    private void renderDirectUI(ViewGroup rootView, YLAdEntity entity) {
        final YLAdEntity.Material material = entity.getMaterials().get(0);
        // Without an image URL it logs and adds nothing, leaving only the close icon.
        if (TextUtils.isEmpty(material.getImgUrl())) {
            FSLogcat.e("YL_AD_ADAPTER", "没有广告素材，渲染失败 has no image");
            return;
        }
        // Height is screen width times 9/16 using integer division; a 1080 px width gives 607.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FSScreen.getScreenWidth(rootView.getContext()) * 9 / 16);
        ImageView adImg = new ImageView(rootView.getContext());
        rootView.addView(adImg, imageParams);
        ImageLoader.load(adImg, material.getImgUrl());

    }



}
