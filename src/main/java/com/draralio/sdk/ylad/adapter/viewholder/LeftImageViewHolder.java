/*
 * Holds a left-image, right-text ad view. createView inflates the layout and sizes the image from
 * the screen width minus the parent's horizontal padding. onBindData fills the title, description
 * and image from the first material. There is no updateProgress override, so download state never
 * changes this view.
 */
package com.draralio.sdk.ylad.adapter.viewholder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.entity.YLAdEntity;
import com.draralio.sdk.ylad.util.AdUtils;

import java.util.List;

public class LeftImageViewHolder extends BaseViewHolder {
    TextView tvTitle, tvDesc;
    ImageView imgStill;

    public LeftImageViewHolder(int style) {
        super(style);
    }

    @Override
    public View createView(Context context, ViewGroup parentView) {
        View rootView = View.inflate(context, R.layout.holder_left_img_right_word, null);
        tvTitle = rootView.findViewById(R.id.tv_ad_title);
        tvDesc = rootView.findViewById(R.id.tv_ad_desc);
        imgStill = rootView.findViewById(R.id.img_still);

        //设置图片ImageView大小
        int paddingLeft =parentView==null? 0 : parentView.getPaddingLeft();
        int paddingRight =parentView==null? 0 : parentView.getPaddingRight();
        int contentWidth= FSScreen.getScreenWidth(rootView.getContext())-paddingLeft-paddingRight;
        // The image takes 35% of the content width at a 16:9 ratio. With FSScreen.getScreenWidth
        // at 1080 and 30 padding per side, the content width of 1020 gives an image 357 wide and
        // 357*9/16 = 200 high after integer truncation. The size is fixed at creation, so later
        // binds into a parent with different padding keep it.
        int imgWidth= (int) (contentWidth*0.35);
        int imgHeight=imgWidth*9/16;
        ViewGroup.LayoutParams layoutParams=imgStill.getLayoutParams();
        layoutParams.width=imgWidth;
        layoutParams.height=imgHeight;
        imgStill.setLayoutParams(layoutParams);

        return rootView;
    }


    @Override
    public void onBindData(YLAdEntity adEntity) {
        List<YLAdEntity.Material> materialList = adEntity.getMaterials();
        if (materialList != null && !materialList.isEmpty()) {
            YLAdEntity.Material material = materialList.get(0);
            //标题
            tvTitle.setText(AdUtils.getNonNullString(material.getTitle()));
            //描述
            tvDesc.setText(AdUtils.getNonNullString(material.getSubTitle()));

            // A null or empty URL shows the placeholder drawable, so a reused view does not keep
            // the previous image.
            if(TextUtils.isEmpty(material.getImgUrl())){
                imgStill.setImageResource(R.drawable.yl_ad_bg_video_place_holder);
            }else {
                // The image is rounded with a radius of dip2px(5).
                ImageLoader.loadRound(imgStill,material.getImgUrl(), FSScreen.dip2px(imgStill.getContext(),5));
            }
        }
    }
}
