/*
 * Builds one download list row entirely in code. A horizontal content row holds the cover, a
 * weighted text column (title, name, and a status line with icon, status text and count) and a
 * more icon. A check box and a bottom divider are then added to the outer FrameLayout on top of
 * that row. Sizes are read into static finals when the class is first used, and every child is a
 * public field, so holders can fill and toggle each view directly.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;

/**
 * 下载项布局
 */
public class DownloadItemLayout extends FrameLayout {
    /**
     * These static finals are resolved through PluginRely once, when the class initialises, and
     * shared by every row instead of being recomputed per instance.
     */
    public static final int COVER_WIDTH    = PluginRely.getDimen(R.dimen.menu_setting_item_width_80); // 80dp
    public static final int CHECKBOX_WIDTH = PluginRely.getDimen(R.dimen.dp_35);                      // 35dp
    public static final int MORE_WIDTH     = PluginRely.getDimen(R.dimen.dp_30);                      // 30dp
    public static final int PADDING_HORIZONTAL = PluginRely.getDimen(R.dimen.dp_20);        // 20dp

    public static final int PADDING_VERTICAL   = PluginRely.getDimen(R.dimen.dp_16);          // 16dp

    public static final int COVER_RIGHT_MARGIN = PluginRely.getDimen(R.dimen.dp_12);     // 12dp
    public static final int STATUS_ICON_SIZE   = PluginRely.getDimen(R.dimen.dp_11);           // 11dp
    public static final int SMALL_MARGIN       = PluginRely.getDimen(R.dimen.dp_8);               // 8dp
    public static final int TINY_MARGIN        = PluginRely.getDimen(R.dimen.dp_6);                // 6dp
    public static final int MORE_PADDING       = PluginRely.getDimen(R.dimen.dp_5);               // 5dp
    public static final int CHECKBOX_TOP_MARGIN = PluginRely.getDimen(R.dimen.menu_setting_bottom_40); // 40dp
    public static final int ONE_DP               = PluginRely.getDimen(R.dimen.dp_1);                // 1dp
    /**
     * Caps the divider at 2 pixels: where 1dp is 3px the divider is 2px, and where 1dp is 1px it
     * stays 1px.
     */
    public static final int DIVIDER_HEIGHT      = Math.min(ONE_DP, 2);   // 1dp 或 2px

    public static final int STATUS_COLOR = Color.parseColor("#8FC2EF");

    public LinearLayout   contentLayout;
    public BookCoverView coverView;
    public TextView  titleView;
    public TextView  nameView;
    public ImageView statusIcon;
    public TextView  statusText;
    public TextView  countText;
    public ImageView moreIcon;
    public ThreeStateCheckBox checkBox;
    public View      divider;

    public DownloadItemLayout(Context context) {
        this(context, null);
    }

    public DownloadItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so initViews runs exactly once per instance whichever
     * one is used.
     */
    public DownloadItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.ll_download_content);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same padding surrounds cover, text and more icon, so the overlaid check box and
        // divider below are placed against these constants rather than measured from the children.
        contentLayout.setPadding(PADDING_HORIZONTAL, PADDING_VERTICAL, PADDING_HORIZONTAL, PADDING_VERTICAL);
        addView(contentLayout);

        // 书籍封面
        coverView = new BookCoverView(context);
        coverView.setId(R.id.iv_download_cover);
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(COVER_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
        coverParams.rightMargin = COVER_RIGHT_MARGIN;
        coverView.setLayoutParams(coverParams);
        contentLayout.addView(coverView);

        LinearLayout textLayout = new LinearLayout(context);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 makes the text column take whatever space the cover and the
        // more icon leave, so a long one-line title is cut with an ellipsis instead of pushing the
        // icon out of the row.
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.weight = 1;
        textLayout.setLayoutParams(textLayoutParams);
        contentLayout.addView(textLayout);

        // 标题
        titleView = new TextView(context);
        titleView.setId(R.id.tv_download_title);
        titleView.setTextColor(0xFF222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayout.addView(titleView, titleParams);

        nameView = new TextView(context);
        nameView.setId(R.id.tv_download_name);
        // Same RGB as the title but with alpha 0x59 (89 of 255, about 35 percent), so the
        // secondary text draws lighter over the background.
        nameView.setTextColor(0x59222222);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = TINY_MARGIN;
        textLayout.addView(nameView, nameParams);

        // 底部状态行
        LinearLayout statusLayout = new LinearLayout(context);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = SMALL_MARGIN;  // 与上文文字间距
        // This margin adds to the content row's bottom padding, so the text column ends twice the
        // vertical padding above the row's lower edge.
        statusParams.bottomMargin = PADDING_VERTICAL;
        statusLayout.setLayoutParams(statusParams);
        textLayout.addView(statusLayout);

        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.iv_download_status);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(STATUS_ICON_SIZE, STATUS_ICON_SIZE);
        iconParams.rightMargin = TINY_MARGIN;
        statusIcon.setLayoutParams(iconParams);
        // The default status icon and text are set here before any data is bound, so a row shows
        // them until a holder changes them.
        statusIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_downloaded));
        statusLayout.addView(statusIcon);

        statusText = new TextView(context);
        statusText.setId(R.id.tv_download_status);
        statusText.setTextColor(STATUS_COLOR);
        statusText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusText.setText("\u5df2\u4e0b\u8f7d");
        LinearLayout.LayoutParams statusTextParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusTextParams.rightMargin = TINY_MARGIN;
        statusLayout.addView(statusText, statusTextParams);

        countText = new TextView(context);
        countText.setId(R.id.tv_download_count);
        countText.setTextColor(0x59222222);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        countParams.rightMargin = TINY_MARGIN;
        statusLayout.addView(countText, countParams);

        // 更多按钮 - moreIcon 高度占满父布局 居中
        moreIcon = new ImageView(context);
        moreIcon.setId(R.id.iv_download_more);
        // A fixed width with full row height gives the more icon a tall touch area, and the
        // padding insets the bitmap inside it.
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(MORE_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
        moreParams.gravity = Gravity.CENTER;  // 垂直居中
        moreParams.leftMargin = SMALL_MARGIN;
        moreIcon.setLayoutParams(moreParams);
        moreIcon.setPadding(MORE_PADDING, MORE_PADDING, MORE_PADDING, MORE_PADDING);
        moreIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_more));
        contentLayout.addView(moreIcon);

        // 三态复选框 - checkBox 高度占满父布局 顶对齐 距顶 [menu_setting_bottom_40]
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.cb_download);
        // The check box sits in the outer FrameLayout, not in the content row, so it overlays the
        // row from the left edge instead of taking space from the cover and text; its top margin
        // pushes it down from the row's top.
        FrameLayout.LayoutParams checkParams = new FrameLayout.LayoutParams(CHECKBOX_WIDTH, ViewGroup.LayoutParams.MATCH_PARENT);
        checkParams.leftMargin = PADDING_HORIZONTAL;
        checkParams.topMargin = CHECKBOX_TOP_MARGIN;
        checkBox.setLayoutParams(checkParams);
        addView(checkBox);

        // 底部分割线 - 距左右 16dp
        divider = new View(context);
        divider.setId(R.id.download_divider);
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT);
        dividerParams.gravity = Gravity.BOTTOM;
        // Both side insets use the vertical padding constant, not the horizontal one.
        dividerParams.leftMargin = PADDING_VERTICAL;
        dividerParams.rightMargin = PADDING_VERTICAL;
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(0xFFEEEEEE);
        addView(divider);
    }
}
