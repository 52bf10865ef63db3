/*
 * Shows an ad as a small text strip (icon and first material title) that, after a configured
 * delay, slides away while an image card slides in; the image card's close button slides it back.
 * onRender inflates the layout, picks one of three image-card builders from the bottom style, then
 * either shows the image card at once or schedules textUpToImage on the main dispatcher.
 * textUpToImage and imageDownText run mirrored 500 ms animations over the two containers saved in
 * fields. The pending delayed task is kept in job so a re-render can cancel it before scheduling
 * another.
 */
package com.draralio.sdk.ylad.adapter;

import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draralio.sdk.common.executor.Dispatcher;
import com.draralio.sdk.common.executor.handler.Job;
import com.draralio.sdk.common.executor.handler.YLCoroutineScope;
import com.draralio.sdk.common.util.FSScreen;
import com.draralio.sdk.uibase.util.ImageLoader;
import com.draralio.sdk.ylad.R;
import com.draralio.sdk.ylad.YLInnerAdListener;
import com.draralio.sdk.ylad.entity.YLAdEntity;

/**
 * The containers, state and job are filled by onRender and read later by the animation methods, so
 * onRender must run before either animation does anything.
 */
public class MagicCardAdapter extends RenderAdAdapter {

    /**
     * Text strip with icon and title; it slides out left in textUpToImage and back in
     * imageDownText.
     */
    private ViewGroup textContainer;

    /**
     * Image card chosen by the bottom style; starts GONE and slides in over the text strip.
     */
    private ViewGroup imageContainer;

    /**
     * Set to 1 after the slide-in and to 2 when the image card is shown directly or after the
     * slide-back.
     */
    private int state = 0;

    /**
     * Pending delayed call to textUpToImage; cancelled before rescheduling and cleared once it
     * runs.
     */
    private Job job;

    public MagicCardAdapter(YLInnerAdListener listener) {
        super(listener);
    }

    @Override public void onRender(ViewGroup container, YLAdEntity entity) {
        if (entity == null) return;
        if (entity.getMaterials() == null || entity.getMaterials().isEmpty()) return;
        // Clears any earlier render so findViewById below resolves the freshly inflated views
        // rather than a leftover copy.
        container.removeAllViewsInLayout();


        View.inflate(container.getContext(), R.layout.yl_ad_goods, container);
        textContainer = container.findViewById(R.id.ad_text_container);
        // An empty default keeps the equals calls below from seeing null and sends a missing style
        // to the default card.
        String adStyle = "";
        if (entity.getAdBottom()!=null && entity.getAdBottom().getStyle()!=null){
            adStyle = entity.getAdBottom().getStyle();
        }

        // For example, "13" goes to initAdWindow12, which then hides the price row because only
        // "12" shows it.
        if (adStyle.equals("11")){
            imageContainer = initAdWindow11(container,entity);
        }else if (adStyle.equals("12") || adStyle.equals("13")){
           imageContainer = initAdWindow12(container,entity);
        }else {
            imageContainer = initAdWindow(container,entity);
        }
        // Initial state: text strip shown, image card hidden until the delay ends.
        textContainer.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.GONE);
        TextView littleContent = container.findViewById(R.id.little_text_ad);
        littleContent.setText(entity.getMaterials().get(0).getTitle());


        ImageView adIcon = container.findViewById(R.id.ad_text_icon);
        // Requires extra data with a conf object; an empty thumbnail falls back to the bundled ad
        // icon.
        if (TextUtils.isEmpty(entity.getExtraData().getConf().getThumbnail())) {
            adIcon.setImageResource(R.drawable.yl_ic_ad_icon);
        } else {
            ImageLoader.load(adIcon, entity.getExtraData().getConf().getThumbnail());
        }
        // goods_duration is in seconds; for example 3 becomes a 3000 ms delay below.
        int delay = entity.getExtraData().getConf().getGoods_duration();
        // A zero delay or bottom style "8" skips the slide and shows the image card directly.
        if (delay == 0 || (entity.getAdBottom()!=null && ("8".equals(entity.getAdBottom().getStyle()))) ){
            // Cancels a slide-in left from an earlier render so it cannot animate over the card
            // shown here.
            if (job!=null){job.cancel();job=null;}
            state = 2;
            textContainer.setVisibility(View.INVISIBLE);
            textContainer.setTranslationX(0);
            imageContainer.setVisibility(View.VISIBLE);
            textContainer.setTranslationX(0);
        }else {
            // Only one slide-in may be pending; the old one is cancelled before the new job
            // replaces it.
            if (job!=null)job.cancel();
            job =YLCoroutineScope.instance.executeDelay(Dispatcher.MAIN, new Runnable() {
                @Override public void run() {
                    textUpToImage();
                }
            },delay*1000);
        }

    }
    /**
     * Moves the text strip from 0 to -distance while the image card moves from -distance to 0 over
     * 500 ms. With a 200 px text strip, distance is 230: halfway both sit at -115, and at the end
     * the text is at -230 and the image at 0.
     */
    void textUpToImage() {
        if (imageContainer == null || textContainer == null) return;
        textContainer.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
        // Reads the inherited entity field, not the onRender parameter, so nothing animates when
        // that field has no materials.
        if (entity != null && entity.getMaterials() != null && !entity.getMaterials().isEmpty()) {
            imageContainer.setVisibility(View.VISIBLE);
            final int distance = textContainer.getWidth() + 30;
            ValueAnimator va = ValueAnimator.ofFloat(0, distance);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float floatValue = (float) animation.getAnimatedValue();
                    textContainer.setTranslationX(-floatValue);
                    imageContainer.setTranslationX(-distance + floatValue);
                }
            });
            state = 1;
            va.setDuration(500);
            va.start();
        }
        // Clearing the job lets onRender know no slide-in is pending.
        if (job != null) {
            job.cancel();
            job = null;
        }
    }

    /**
     * Default image card style.
     */
    private ViewGroup initAdWindow(View container,final YLAdEntity entity) {
        // Fills the card from the first material: image with 5 dp rounded corners, subtitle as the
        // title and title as the description.
        ViewGroup imageCard = container.findViewById(R.id.ad_image_container);
        ImageView imageLittle = imageCard.findViewById(R.id.ad_image);
        ImageLoader.loadRound(imageLittle, entity.getMaterials().get(0).getImgUrl(), FSScreen.dip2px(imageLittle.getContext(), 5));
        TextView imageTitle = imageCard.findViewById(R.id.text_image_ad_title);
        imageTitle.setText(entity.getMaterials().get(0).getSubTitle());
        ImageView imageCancel = imageCard.findViewById(R.id.image_cancel);
        // Closing slides the card back to the text strip and then reports close code 202 with true
        // to the listener.
        imageCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imageDownText();
                if (listener != null)
                    listener.onClose(202, true, entity);
            }
        });
        TextView imageContent = imageCard.findViewById(R.id.text_image_ad_des);
        imageContent.setText(entity.getMaterials().get(0).getTitle());
        return imageCard;
    }
    /**
     * Same binding as the default card on the style-11 views, plus an optional button animation
     * from conf.
     */
    private ViewGroup initAdWindow11(View container,final YLAdEntity entity) {
        ViewGroup imageCard = container.findViewById(R.id.ad_image_container11);
        ImageView imageLittle = imageCard.findViewById(R.id.ad_image11);
        ImageLoader.loadRound(imageLittle, entity.getMaterials().get(0).getImgUrl(), FSScreen.dip2px(imageLittle.getContext(), 5));
        TextView imageTitle = imageCard.findViewById(R.id.text_image_ad_title11);
        imageTitle.setText(entity.getMaterials().get(0).getSubTitle());
        ImageView imageCancel = imageCard.findViewById(R.id.image_cancel11);
        imageCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imageDownText();
                if (listener != null)
                    listener.onClose(202, true, entity);
            }
        });
        TextView imageContent = imageCard.findViewById(R.id.text_image_ad_des11);
        imageContent.setText(entity.getMaterials().get(0).getTitle());

        ImageView imageGif = imageCard.findViewById(R.id.ad_good_gif);
        // With an empty gif URL the image view keeps whatever the layout gives it.
        if (!TextUtils.isEmpty(entity.getExtraData().getConf().getGoods_btn_gif())) {
            ImageLoader.load(imageGif, entity.getExtraData().getConf().getGoods_btn_gif());
        }
        return imageCard;
    }
    /**
     * Shared by styles "12" and "13"; only "12" swaps the description for the price and sales row.
     */
    private ViewGroup initAdWindow12(View container,final YLAdEntity entity) {
        ViewGroup imageCard = container.findViewById(R.id.ad_image_container12);
        ImageView imageLittle = imageCard.findViewById(R.id.ad_image12);
        ImageLoader.loadRound(imageLittle, entity.getMaterials().get(0).getImgUrl(), FSScreen.dip2px(imageLittle.getContext(), 5));
        TextView imageTitle = imageCard.findViewById(R.id.text_image_ad_title12);
        imageTitle.setText(entity.getMaterials().get(0).getSubTitle());
        ImageView imageCancel = imageCard.findViewById(R.id.image_cancel12);
        imageCancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                imageDownText();
                if (listener != null)
                    listener.onClose(202, true, entity);
            }
        });
        TextView imageContent = imageCard.findViewById(R.id.text_image_ad_des12);
        imageContent.setText(entity.getMaterials().get(0).getTitle());

        ViewGroup group = imageCard.findViewById(R.id.ad_style_price);
        if (entity.getAdBottom()!=null && "12".equals(entity.getAdBottom().getStyle())){
            imageContent.setVisibility(View.GONE);
            group.setVisibility(View.VISIBLE);
            TextView price = imageCard.findViewById(R.id.ad_good_price);
            // Empty price or sales values leave the layout's own text in place.
            if (!TextUtils.isEmpty(entity.getExtraData().getConf().getGoods_price())){
                price.setText(entity.getExtraData().getConf().getGoods_price());
            }
            TextView num = imageCard.findViewById(R.id.ad_good_num);
            if (!TextUtils.isEmpty(entity.getExtraData().getConf().getGoods_sales())){
                num.setText(entity.getExtraData().getConf().getGoods_sales());
            }
        }else {
            imageContent.setVisibility(View.VISIBLE);
            group.setVisibility(View.GONE);
        }
        TextView button = imageCard.findViewById(R.id.ad_good_go_look);
        // Button text is set from conf unconditionally, even when empty.
        button.setText(entity.getExtraData().getConf().getButton_text());
        return imageCard;
    }

    /**
     * Mirror of textUpToImage: the image card goes from 0 to -distance and the text strip from
     * -distance back to 0. Distance is measured from the text strip width again, so it matches the
     * slide-in only if that width has not changed.
     */
    void imageDownText() {
        if (imageContainer == null || textContainer == null) return;
        textContainer.setVisibility(View.VISIBLE);
        imageContainer.setVisibility(View.VISIBLE);
        // Both containers are made visible even when the entity check below stops the animation.
        if (entity == null) return;
        if (entity.getMaterials() == null || entity.getMaterials().isEmpty()) return;
        imageContainer.setVisibility(View.VISIBLE);
        final int distance = textContainer.getWidth() + 30;
        ValueAnimator va = ValueAnimator.ofFloat(0, distance);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                float floatValue = (float) animation.getAnimatedValue();
                imageContainer.setTranslationX(-floatValue);
                textContainer.setTranslationX(-distance + floatValue);
            }
        });
        state = 2;
        va.setDuration(500);
        va.start();
    }

}
