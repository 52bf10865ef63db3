/*
 * Shows one image ad in a container and positions the container from the entity's cool settings.
 * onRender reuses or creates an ImageView and loads the first material's image. It then builds
 * RelativeLayout params from the cool size and offsets and assigns them to the container.
 */
package com.draralio.sdk.ylad.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

//酷炫广告
public class VerticalCoolAdAdapter extends  RenderAdAdapter{
    public VerticalCoolAdAdapter(YLInnerAdListener adListener) {
        super(adListener);
    }

    //酷炫广告渲染
    @Override
    public void onRender(ViewGroup rootView, YLAdEntity adEntity) {
        if (rootView==null)return;
        ImageView imageView;
        // An ImageView at index 0 is reused and any other children are kept. Otherwise the
        // container is cleared so the new view is its only child.
        if (rootView.getChildCount() > 0 && rootView.getChildAt(0) instanceof ImageView) {
            imageView = (ImageView) rootView.getChildAt(0);
        } else {
            imageView = new ImageView(rootView.getContext());
            rootView.removeAllViewsInLayout();
            rootView.addView(imageView);
        }
        if (adEntity.getMaterials() != null && !adEntity.getMaterials().isEmpty()) {
            String yl_sdk_ad_cool_icon_url = adEntity.getMaterials().get(0).getImgUrl();
            ImageLoader.load(imageView,yl_sdk_ad_cool_icon_url);
        }


        //此处针对不同酷炫广告位置自动调整
        if(adEntity.getMaterials()!=null&&!adEntity.getMaterials().isEmpty()) {
            // width is read from the inherited entity field, height from the rendered adEntity
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(FSScreen.dip2px(imageView.getContext(),entity.getExtraData().getCool().w), FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().h));
            // Margins stay 0 unless p is 1, 2 or 3. For any other p no rule is added, so the
            // container sits at the parent's top-left with no offset.
            int leftMargin=0,rightMargin=0,topMargin=0,bottomMargin=0;
            //add rule is x,y margin
            if(adEntity.getExtraData().getCool().p==1){
                leftMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().x);
                topMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().y);
            }else if(adEntity.getExtraData().getCool().p==2){
                // p=2 anchors to the right: with x=10 and y=20, the right margin is dip2px(10) and
                // the top margin is dip2px(20).
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rightMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().x);
                topMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().y);
            }else if(adEntity.getExtraData().getCool().p==3){
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                leftMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().x);
                bottomMargin=FSScreen.dip2px(imageView.getContext(),adEntity.getExtraData().getCool().y);
            }

            lp.setMargins(leftMargin,topMargin,rightMargin,bottomMargin);
            // The rules and margins take effect only when the container's parent is a
            // RelativeLayout.
            rootView.setLayoutParams(lp);
        }
    }
}
