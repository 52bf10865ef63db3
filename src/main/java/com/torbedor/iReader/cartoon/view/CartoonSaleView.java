/*
 * Builds a vertical purchase panel for a paid chapter out of five stacked, centered text rows, and
 * sends taps on its buy, batch-buy and close rows to one SaleListener. The constructor creates the
 * rows and wires the clicks. bind must then be called to fill the title and price from a
 * BookChargeInfo and to attach the listener; until then, only the close row does anything, by
 * hiding the panel. setPortrait only moves the panel by changing its top padding.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import app.cartoon.BookChargeInfo;

/**
 * 付费章节的购买页：章节名、价格与优惠，"购买"、"批量购买"（IsBatch 为真时）和关闭。
 */
public class CartoonSaleView extends LinearLayout {

    /**
     * Callbacks for the three action rows. onSaleViewDismiss is called after the panel has already
     * hidden itself.
     */
    public interface SaleListener {
        void onSaleViewDismiss();

        void onBatchBuyClick();

        void onBuyClick();
    }

    public TextView titleView;
    public TextView priceView;
    public TextView buyView;
    public TextView batchView;
    public TextView closeView;
    /**
     * Set only through bind. Every click handler checks it for null, so a tap before bind reaches
     * no listener.
     */
    public SaleListener listener;

    public CartoonSaleView(Context context) {
        this(context, null);
    }

    public CartoonSaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.color.cartoon_page_bg);
        // 吃掉点击，免得落到下面的页面上
        setClickable(true);
        // Rows are appended in creation order, so this order is also their order on screen from
        // top to bottom.
        titleView = addText(16);
        priceView = addText(14);
        buyView = addText(16);
        batchView = addText(16);
        closeView = addText(14);
        buyView.setText(R.string.cartoon_sale_buy);
        batchView.setText(R.string.cartoon_sale_batch);
        closeView.setText(R.string.cartoon_sale_close);
        buyView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBuyClick();
                }
            }
        });
        batchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBatchBuyClick();
                }
            }
        });
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel hides itself before notifying, so the listener sees it already gone.
                setVisibility(GONE);
                if (listener != null) {
                    listener.onSaleViewDismiss();
                }
            }
        });
    }

    /**
     * Creates one centered text row in the secondary text color, with 10dp padding on every side,
     * and appends it to this layout; sp is the text size.
     */
    private TextView addText(int sp) {
        TextView tv = new TextView(getContext());
        tv.setTextSize(sp);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        int pad = Util.dipToPixel2(getContext(), 10);
        tv.setPadding(pad, pad, pad, pad);
        addView(tv, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return tv;
    }

    public void bind(BookChargeInfo info, SaleListener listener) {
        this.listener = listener;
        // Falls back to the book name when the chapter name is null or empty.
        titleView.setText(TextUtils.isEmpty(info.chapterName) ? info.bookName : info.chapterName);
        String price = String.format(APP.getString(R.string.cartoon_sale_price), String.valueOf(info.price));
        // A non-empty discount is appended after two spaces, as the formatted price, then "  ",
        // then the discount text.
        priceView.setText(TextUtils.isEmpty(info.discountInfo) ? price : price + "  " + info.discountInfo);
        // GONE removes the batch row from the layout, so the close row moves up into its place.
        batchView.setVisibility(info.isBatch ? VISIBLE : GONE);
    }

    /** 竖屏留出顶部 80dp，横屏居中 */
    public void setPortrait(boolean portrait) {
        setPadding(0, portrait ? Util.dipToPixel2(getContext(), 80) : 0, 0, 0);
    }
}
