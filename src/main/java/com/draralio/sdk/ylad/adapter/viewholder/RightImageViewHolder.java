/*
 * Binds the first material of an ad into a row with title and description text on the left and a
 * still image on the right. createView sizes the image once from the screen width, and onBindData
 * fills the text and loads the image, using a placeholder when the URL is empty.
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

public class RightImageViewHolder extends BaseViewHolder{


    TextView tvTitle;
    TextView tvDesc;
    ImageView imgStill;

    public RightImageViewHolder(int adStyle) {
        super(adStyle);
    }

    @Override
    public View createView(Context context, ViewGroup parent) {
        View convertView = View.inflate(context, R.layout.holder_right_img_left_word,null);

        tvTitle = convertView.findViewById(R.id.tv_ad_title);
        tvDesc = convertView.findViewById(R.id.tv_ad_desc);
        imgStill = convertView.findViewById(R.id.img_still);
        //设置图片的宽高, 宽为可用宽度的0.35, 宽高比16:9
        int paddingLeft = parent == null ? 0 : parent.getPaddingLeft();
        int paddingRight = parent == null ? 0 : parent.getPaddingRight();
        int width = FSScreen.getScreenWidth(convertView.getContext()) - paddingLeft - paddingRight;
        int imgViewWidth = (int) (width * 0.35);
        int imgViewHeight = imgViewWidth * 9/16 ;
        ViewGroup.LayoutParams params = imgStill.getLayoutParams();
        params.width = imgViewWidth;
        params.height = imgViewHeight;
        imgStill.setLayoutParams(params);


        return convertView;
    }

    @Override
    public void onBindData(YLAdEntity entity) {
        // An empty or null material list leaves the previous binding's text and image in place.
        List<YLAdEntity.Material> list = entity.getMaterials();
        if (list == null || list.isEmpty()) return;
        YLAdEntity.Material data = list.get(0);
        tvTitle.setText(AdUtils.getNonNullString(data.getTitle()));
        tvDesc.setText(AdUtils.getNonNullString(data.getSubTitle()));
        String img = data.getImgUrl();
        if (TextUtils.isEmpty(img)){
            imgStill.setImageResource(R.drawable.yl_ad_bg_video_place_holder);
        }else {
            // Corners are rounded at 5 dp, converted to pixels for the image view's display.
            ImageLoader.loadRound(imgStill, img, FSScreen.dip2px(imgStill.getContext(), 5));
        }
    }
}
