/*
 * Builds and runs the reader's settings panel for font size, font choice, background theme, text
 * style and the horizontal/vertical layout switch. The four-argument constructor stores the book,
 * initial mode and layout mode; setListener, setSummaryMap and setUserSet supply the font size,
 * style maps and current ids that build then reads to fill the theme and style rows. Font size
 * steps are clamped by onAjust and sent to fontListener through fontSizeHandler after a 100 ms
 * delay. Theme and style taps are forwarded to styleListener with CHANGE_THEME or CHANGE_STYLE,
 * and the layout switch goes through fontListener.changeHVLayout.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.View.box.IreaderViewPager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.free.FreeControl;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;
import com.torbedor.iReader.ui.extension.view.TextViewAutoSize;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import app.util2.StringUtil;

import app.book.BaseBook;

import readstyle.ReadStyleConfig;
import readstyle.ReadStyleItem;

import app.core.FontManager;

import listener.StyleChangeListener;

import eventcache.LoginStats;

/**
 * 功能：阅读主窗口字体字号背景
 */
public class WindowReadFont extends WindowBase {
    public FrameLayout fontFrame;
    public FrameLayout styleFrame;
    /**
     * Static, so every panel shares it: it holds the last selected pager page, build reopens the
     * pager on it, and onPageSelected updates it.
     */
    public static int gLastItemIndex;
    /**
     * The what-code of the delayed message that fontSizeHandler turns into
     * fontListener.onChangeFontSize.
     */
    public static final int MSG_FONT_SIZE_CHANGED = 3;
    public ViewGroup tabLayout;
    public IreaderViewPager fontViewPager;
    public WindowReadType readTypeWindow;
    public BaseBook bookContext;
    /**
     * The bounds are 0 until build sets them; fontSize itself comes from setListener and must be
     * set before build, which shows it.
     */
    public int maxFontSize = 0;
    public int minFontSize = 0;
    public int fontSize = 0;
    public View fontButton;
    // ----------------------章节样式 , 存储当前选中项
    public String userStyleId;
    public String userThemeId;
    public String userCustomName;
    /**
     * Child indexes of the selected previews in themeContainer and styleContainer; scrollTheme and
     * scrollStyle use them to bring the selection into view.
     */
    public int themeSelectedIndex;
    public int styleSelectedIndex;
    public ViewGroup themeContainer;
    /**
     * 字号
     **/
    public TextView fontSizeText;// 字号
    public ImageView fontSizeMinus;// 字号
    /**
     * 字号
     **/
    public ImageView fontSizeAdd;// 字号
    /**
     * Holds the constructor's theme argument; build sets verticalLayout to true only when this is
     * 1.
     */
    public int initialMode;
    /**
     * 一排 颜色 设置按钮
     **/
    public View themeMoreView;
    /**
     * 另一排 间距按钮 设置按钮
     *
     * */
    public View styleMoreView;
    public TextViewAutoSize autoSizeText;
    /**
     * 主题 和 样式
     **/
    public Map<String, ReadStyleItem> userStyleMap;
    public Map<String, ReadStyleItem> summaryStyleMap;
    public List<String> fontNames;
    /**
     * The entry whose resolved name equals the R.string.def text; it stays null if no such entry
     * is found in userStyleMap. It is applied when leaving or entering vertical layout.
     */
    public ReadStyleItem defaultStyle;
    public ListenerFont fontListener;

    public StyleChangeListener styleListener;
    /**
     * Searched by getStyle2Layout by each value's styleId, not by key.
     */
    public Map<String, ReadStyleItem> style2LayoutMap;
    public AlphaAnimation enterAnimation;

    // 横平 竖直变换
    public boolean verticalLayout = false;

    public ImageView hvLayoutView;
    public ViewGroup styleContainer;
    /**
     * Mode 0 also makes mainClickListener ignore taps on the layout switch.
     */
    public int layoutMode = 1; // 0: 隐藏 1：横排 2：竖排

    /**
     * Passed as the second argument of StyleChangeListener.onStyleChanged so the listener can tell
     * a theme tap from a style tap.
     */
    public static final int CHANGE_THEME = 1;// 改变主题
    public static final int CHANGE_STYLE = 2;// 样式

    // 字号 长按
    public View.OnLongClickListener fontSizeLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            if (v == fontSizeMinus) {
                repeatAdjustFontSize(v, -1);
            } else if (v == fontSizeAdd) {
                repeatAdjustFontSize(v, 1);
            }
            return true;
        }
    };

    /**
     * Reads fontSize when the message is handled, not when it was posted, so the listener always
     * gets the latest value after a burst of steps.
     */
    public Handler fontSizeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_FONT_SIZE_CHANGED:
                    if (fontListener != null) {
                        fontListener.onChangeFontSize(fontSize);
                    }
                    break;
            }
        }
    };

    // 主监听
    public View.OnClickListener mainClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.goto_font_textview) {
                BEvent.event("Typeface1");
                fontListener.tryLoadFont();
            } else if (v.getId() == R.id.read_style_h_v_layout) {
                // Nothing happens in mode 0 or without a font listener; mode 1 tries to switch to
                // vertical and mode 2 goes back to the default style.
                if (fontListener != null && layoutMode != 0) {
                    if (layoutMode == 1) {// 横排 切换 竖排
                        // A limited-free book with a positive book id cannot use vertical layout;
                        // the toast explains it and the mode is left unchanged.
                        if (FreeControl.getInstance().isFreeModeAndShowAd()
                                && bookContext != null && bookContext.getBookItem() != null
                                && bookContext.getBookItem().mBookID > 0) { // 限免章节模式 不显示 竖排
                            APP.showToast(getResources().getString(R.string.free_mode_not_support, "\u7ad6\u6392\u7248"));
                            return;
                        }
                        layoutMode = 2;
                        boolean changed = fontListener.changeHVLayout(true);
                        if (changed) {
                            hvLayoutView.setSelected(true);
                            Util.setContentDesc(hvLayoutView, "vertical_layout/on");
                            // Stops two short of the child count so that only the style previews
                            // are cleared and the trailing children, hvLayoutView among them, are
                            // skipped.
                            for (int i = 0; i < styleContainer.getChildCount() - 2; i++) {
                                View preview = styleContainer.getChildAt(i);
                                preview.setSelected(false);
                            }
                            styleMoreView.setSelected(false);
                            if (styleListener != null) {
                                styleListener.onStyleChanged(defaultStyle, CHANGE_STYLE);
                            }
                        }
                    } else {
                        // Leaving vertical only does something when the configured style is not
                        // already the default one; the default is then applied and both the switch
                        // and the more button are cleared.
                        if (defaultStyle != null
                                && !ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(defaultStyle.styleId)) {
                            if (styleListener != null) {
                                styleListener.onStyleChanged(defaultStyle, CHANGE_STYLE);
                            }
                            hvLayoutView.setSelected(false);
                            Util.setContentDesc(hvLayoutView, "vertical_layout/false");
                            styleMoreView.setSelected(false);
                        }
                    }
                }
            } else if (v.getId() == R.id.font_size_minus) {
                // onAjust returns true when the step was clamped at a bound; then only a toast is
                // shown and no size change is posted.
                if (onAjust(-1)) {
                    APP.showToast(R.string.toast_font_reach_min);
                } else {
                    postFontSizeChange();
                }
            } else if (v.getId() == R.id.font_size_add) {
                if (onAjust(1)) {
                    APP.showToast(R.string.toast_font_reach_max);
                } else {
                    postFontSizeChange();
                }
            }
        }
    };
    public View.OnClickListener themeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the ReadStyleItem set in fillThemeViews; for the more button it is the
            // item whose id starts with "theme_user", and tapping it leaves the preview selection
            // as it is.
            ReadStyleItem style = (ReadStyleItem) v.getTag();
            if (v != themeMoreView) {
                changeThemeSelected(style);
            }
            // The auto-brightness flag is read before the theme change and written back after it,
            // so a theme switch keeps that setting; the activity then reapplies brightness from
            // config. The context must be an ActivityBase.
            boolean autoEnable = ConfigMgr.getInstance().getReadConfig().mEnableAutoBrightness;
            if (styleListener != null) {
                styleListener.onStyleChanged(style, CHANGE_THEME);
            }
            ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(autoEnable);
            ((ActivityBase) getContext()).setBrightnessToConfig();
        }
    };

    public View.OnClickListener styleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ReadStyleItem style = (ReadStyleItem) v.getTag();
            if (v != styleMoreView) {
                changeStyleSelected(style);
            }
            if (styleListener != null) {
                styleListener.onStyleChanged(style, CHANGE_STYLE);
            }
        }
    };

    /**
     * Only this constructor creates readTypeWindow, which build passes the read-type layout to.
     */
    public WindowReadFont(Context context, BaseBook book, int theme, int layoutMode) {
        super(context);
        bookContext = book;
        initialMode = theme;
        this.layoutMode = layoutMode;
        readTypeWindow = new WindowReadType(context, bookContext);
    }

    public WindowReadFont(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowReadFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void build(int innerFrame) {
        super.build(innerFrame);
        enableAnimation();
        ViewGroup group = (ViewGroup) mInflater.inflate(
                R.layout.pop_font_style_setting, null);
        // These defaults are overwritten in every branch of the switch below, including the
        // default branch.
        minFontSize = 20;
        maxFontSize = 60;
        switch (DeviceInfor.mScreenType) {
            case PHONE:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
            case PAD:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.15f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.6f);
                break;
            default:
                minFontSize = Util.inToPixel(APP.getAppContext(), 0.08f);
                maxFontSize = Util.inToPixel(APP.getAppContext(), 0.42f);
                break;
        }

        tabLayout = group.findViewById(R.id.pop_font_style_setting_tab);
        fontViewPager = group.findViewById(R.id.setting_scroll_h);
        // Reopens on the page last shown by any panel instance; the false argument skips the
        // scroll animation.
        fontViewPager.setCurrentItem(gLastItemIndex, false);
        int left = 0;
        // On screens that need it, a 10 dp left padding keeps the pager content clear of the
        // screen edge.
        if (DiffShapeScreenUtil.isNeedLeftPadding()) {
            left = Util.dipToPixel2(10);
        }
        fontViewPager.setPadding(left, 0, 0, 0);
        fontViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                // The two tab children are page dots: the selected one shows its page number on
                // the current-page icon, and the other is cleared and sized to the other-page
                // icon. Only positions 0 and 1 are handled.
                gLastItemIndex = position;
                TextView tv = (TextView) tabLayout.getChildAt(0);
                TextView tv1 = (TextView) tabLayout.getChildAt(1);
                Resources res = APP.getResources();
                Drawable dw = res.getDrawable(R.drawable.menu_page_other_icon);
                if (position == 0) {
                    tv.setText("1");
                    tv.setBackgroundResource(R.drawable.menu_page_curr_icon);
                    tv1.setText(null);
                    tv1.setBackgroundDrawable(dw);
                    tv1.setWidth(dw.getIntrinsicWidth());
                    tv1.setHeight(dw.getIntrinsicHeight());
                } else if (position == 1) {
                    tv.setText(null);
                    tv.setBackgroundDrawable(dw);
                    tv.setWidth(dw.getIntrinsicWidth());
                    tv.setHeight(dw.getIntrinsicHeight());
                    tv1.setText("2");
                    tv1.setBackgroundResource(R.drawable.menu_page_curr_icon);
                }
                // Page changes are recorded with the book name, id and a 1-based page number, but
                // only when a book item is present.
                if (bookContext != null && bookContext.getBookItem() != null) {
                    LoginStats.recordPageSelect(bookContext.getBookItem().mName,
                            bookContext.getBookItem().mBookID + "", (position + 1) + "");
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        readTypeWindow.buildView((LinearLayout) group.findViewById(R.id.menu_read_type_ll));
        fontNames = FontManager.getInstance().listFontNames();

        // Widens the lower bound by 5 but never below 5: a computed minimum of 20 becomes 15, and
        // 8 becomes 3, which is raised to 5.
        minFontSize -= 5;
        minFontSize = minFontSize > 0 ? minFontSize : 5;

        fontSizeText = group.findViewById(R.id.font_size_current);
        fontSizeMinus = group.findViewById(R.id.font_size_minus);
        fontSizeAdd = group.findViewById(R.id.font_size_add);
        fontSizeMinus.setOnClickListener(mainClickListener);
        fontSizeAdd.setOnClickListener(mainClickListener);
        // 添加长按监听事件
        fontSizeMinus.setOnLongClickListener(fontSizeLongClickListener);
        fontSizeAdd.setOnLongClickListener(fontSizeLongClickListener);

        // Shows the size given to setListener, so setListener has to be called before build.
        setFontSizeText(fontSize);

        fontButton = group.findViewById(R.id.goto_font_textview);
        fontButton.setOnClickListener(mainClickListener);

        Util.setContentDesc(fontButton, "font_button");

        // 上次阅读模式
        verticalLayout = initialMode == 1;

        // 样式
        themeContainer = group.findViewById(R.id.read_Theme);
        styleContainer = group.findViewById(R.id.read_Style);
        // 更多按钮
        themeMoreView = group.findViewById(R.id.read_Theme_more_cb);
        styleMoreView = group.findViewById(R.id.read_style_more_cb);

        Util.setContentDesc(styleMoreView, "more_spacing_settings");
        Util.setContentDesc(themeMoreView, "more_color_settings");
        Context context = getContext();

        // The theme row is filled before the style row because fillStyleViews reads
        // styleMoreView's selection, which it sets itself, to choose the switch state.
        fillThemeViews(context);
        fillStyleViews(context);
        addButtom(group);

    }

    private void setFontSizeText(int fontSize) {
        fontSizeText.setText(String.valueOf(fontSize));
    }

    /**
     * Removing any pending message first makes a series of taps yield one notification, 100 ms
     * after the last tap.
     */
    private void postFontSizeChange() {
        fontSizeHandler.removeMessages(MSG_FONT_SIZE_CHANGED);
        fontSizeHandler.sendEmptyMessageDelayed(MSG_FONT_SIZE_CHANGED, 100);
    }

    /**
     * Applies one step, clamps to the range and refreshes the label. With fontSize 30 and
     * maxFontSize 30, a step of +1 gives 31, which is clamped back to 30 and returns true.
     */
    public boolean onAjust(int addMinus) {
        boolean ret = false;
        int size = fontSize + addMinus;
        if (size > maxFontSize) {
            size = maxFontSize;
            ret = true;
        } else if (size < minFontSize) {
            size = minFontSize;
            ret = true;
        }
        fontSize = size;
        setFontSizeText(fontSize);

        return ret;
    }

    // 按住按钮时每隔 100ms 重复调整字号，松开后通知字号变化
    private void repeatAdjustFontSize(final View v, final int addMinus) {
        onAjust(addMinus);
        if (v.isPressed()) {
            fontSizeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    repeatAdjustFontSize(v, addMinus);
                }
            }, 100);
        } else {
            postFontSizeChange();
        }
    }

    @Override
    public void onEnterAnimation() {
        super.onEnterAnimation();
        // A 200 ms fade-in that keeps its end state; onCloseAnimation builds the matching 200 ms
        // fade-out.
        enterAnimation = new AlphaAnimation(0, 1);
        enterAnimation.setFillAfter(true);
        enterAnimation.setDuration(200);
    }

    @Override
    public void onCloseAnimation() {
        super.onCloseAnimation();
        AlphaAnimation exitAnimation = new AlphaAnimation(1, 0);
        exitAnimation.setFillAfter(true);
        exitAnimation.setDuration(200);
    }

    /**
     * Marks the style preview whose styleId matches; null is ignored. In vertical mode a non-user
     * style returns to horizontal through the font listener, while a user style ("theme_user"
     * prefix) only clears the switch and leaves layoutMode at 2.
     */
    public void changeStyleSelected(ReadStyleItem historyStyle) {
        if (historyStyle == null)
            return;

        // One fewer than the children minus two leaves out the trailing non-preview views, whose
        // tags are not cast.
        int count = styleContainer == null ? 0 : styleContainer.getChildCount() - 2;
        for (int i = 0; i < count; i++) {
            View v = styleContainer.getChildAt(i);
            ReadStyleItem style = (ReadStyleItem) v.getTag();
            boolean checked = historyStyle.styleId.equals(style.styleId);
            v.setSelected(checked);
        }
        // 横排竖排 样式字号切换
        if (layoutMode == 2) {
            if (!historyStyle.styleId.startsWith("theme_user")) {
                layoutMode = 1;
                boolean changed = fontListener.changeHVLayout(false);
                if (changed) {
                    hvLayoutView.setSelected(false);//切换时关闭
                    Util.setContentDesc(hvLayoutView, "false");
                }
            } else {
                hvLayoutView.setSelected(false);
                Util.setContentDesc(hvLayoutView, "false");
            }
        }
        styleMoreView.setSelected(historyStyle.styleId.startsWith("theme_user"));
    }

    /**
     * Marks the matching theme preview, records its child index for scrollTheme and redraws each
     * preview; null is ignored.
     */
    public void changeThemeSelected(ReadStyleItem historyStyle) {
        if (historyStyle == null)
            return;
        // The last child of the theme row is not a preview and is left out.
        int count = themeContainer == null ? 0 : themeContainer.getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            View v = themeContainer.getChildAt(i);
            ReadStyleItem style = (ReadStyleItem) v.getTag();
            ImageStyleView styleView = (ImageStyleView) v;
            boolean checked = historyStyle.styleId.equals(style.styleId);
            styleView.setIsSelect(checked);
            if (checked) {
                themeSelectedIndex = i;
            }
            styleView.postInvalidate();
        }
        // The more button is selected only for a user theme, whose id starts with "theme_user".
        themeMoreView.setSelected(historyStyle.styleId.startsWith("theme_user"));
    }

    /**
     * Must run before build so the label shows the right size and the click handlers have a
     * listener.
     */
    public void setListener(int fontSize, ListenerFont listener) {
        this.fontSize = fontSize;
        fontListener = listener;
    }

    public void setListenerStyleItem(StyleChangeListener listener) {
        styleListener = listener;
    }

    /**
     * Linear search comparing each value's styleId; returns null when nothing matches.
     * setSummaryMap must have supplied the map.
     */
    public ReadStyleItem getStyle2Layout(String styleID) {
        Set<Entry<String, ReadStyleItem>> styles = style2LayoutMap.entrySet();
        for (Entry<String, ReadStyleItem> s : styles) {
            ReadStyleItem st = s.getValue();
            if (styleID.equals(st.styleId)) {
                return st;
            }
        }
        return null;
    }

    public void setSummaryMap(Map<String, ReadStyleItem> summary, Map<String, ReadStyleItem> userStyleMap, Map<String, ReadStyleItem> style2LayoutList) {
        this.userStyleMap = userStyleMap;
        summaryStyleMap = summary;
        style2LayoutMap = style2LayoutList;
    }

    /**
     * Argument order is theme id, theme description, style id.
     */
    public void setUserSet(String theme, String themeDesc, String style) {
        userStyleId = style;
        userCustomName = themeDesc;
        userThemeId = theme;
    }

    /**
     * Adds one ImageStyleView per theme in map order, skipping entries with an empty id. The
     * "theme_user" entry is attached to the more button instead of getting a preview, so index
     * counts only previews and matches child positions.
     */
    private void fillThemeViews(Context context) {
        if (summaryStyleMap != null) {
            int index = 0;
            Set<Map.Entry<String, ReadStyleItem>> styles = summaryStyleMap.entrySet();
            for (Map.Entry<String, ReadStyleItem> s : styles) {
                ReadStyleItem style = s.getValue();
                LOG.I("LOG", "summary:" + style.styleName + " " + style.styleId);
                boolean checked = style.styleId.equals(userThemeId);
                if (TextUtils.isEmpty(style.styleId)) {
                    continue;
                }
                if (style.styleId.startsWith("theme_user")) {
                    themeMoreView.setTag(style);
                    themeMoreView.setSelected(checked);
                    themeMoreView.setOnClickListener(themeClickListener);
                    continue;
                }
                ImageStyleView view = new ImageStyleView(context);

                // The preview image is the item's own imageUrl if it loads, otherwise the config's
                // bitmapUrl when the config has one; with neither, the preview shows only the
                // config color.
                ReadStyleConfig itemConfig = ReadStyleConfig.forStyleId(style.styleId);
                Bitmap bitmap = StringUtil.isEmpty(style.imageUrl) ? null : VolleyLoader.getInstance().get(APP.getAppContext(), style.imageUrl);
                if (bitmap == null) {
                    if (itemConfig.hasBitmap) {
                        bitmap = VolleyLoader.getInstance().get(APP.getAppContext(), itemConfig.bitmapUrl);
                    }
                }
                if (bitmap != null) {
                    view.setBitmap(bitmap, true);
                }
                view.setType(3);
                view.setColor(itemConfig.color);
                view.setIsSelect(checked);
                if (checked) {
                    themeSelectedIndex = index;
                }

                // Previews are 40 dp wide at density 1.5 or lower and 48 dp above it, with the row
                // height from the menu dimension.
                int margin = APP.getResources().getDisplayMetrics().density <= 1.5 ? 40 : 48;
                int readStyleThemePreviewWidth = Util.dipToPixel2(getContext(), margin);
                int height = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);
                FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(readStyleThemePreviewWidth, height);
                view.setTag(style);
                view.setOnClickListener(themeClickListener);
                themeContainer.addView(view, index, viewParam);
                index++;
                // Uses the index after increment, so the first preview is labelled bgcolor_1.
                Util.setContentDesc(view, "bgcolor_" + index);
            }
        }

    }

    /**
     * Adds a preview for each style whose resolved name matches one of four known names, then
     * appends the layout switch after them. Other names get no view.
     */
    private void fillStyleViews(Context context) {
        int margin = APP.getResources().getDisplayMetrics().density <= 1.5 ? 40 : 48;
        int readStyleStylePreviewWidth = Util.dipToPixel2(getContext(), margin);
        int height = APP.getResources().getDimensionPixelSize(R.dimen.menu_setting_item_height);

        FrameLayout.LayoutParams viewParam = new FrameLayout.LayoutParams(readStyleStylePreviewWidth, height);
        viewParam.gravity = Gravity.CENTER;
        int index = 0;
        if (userStyleMap != null) {
            Set<Map.Entry<String, ReadStyleItem>> styles = userStyleMap.entrySet();
            for (Map.Entry<String, ReadStyleItem> s : styles) {

                ReadStyleItem style = s.getValue();
                // Here checked is inverted: true means this is not the user's current style, so
                // views are selected when it is false.
                boolean checked = !style.styleId.equals(userStyleId);
                String name = style.styleName;
                String def = APP.getString(R.string.def);
                // The stored name is passed through APP.getString with the default-name string as
                // the second argument before it is compared with the four names.
                name = APP.getString(name, def);
                if (style.styleId.startsWith("theme_user")) {
                    styleMoreView.setTag(style);
                    styleMoreView.setSelected(!checked);
                    styleMoreView.setOnClickListener(styleClickListener);
                    continue;
                }

                View view = null;
                if (name.equals(APP.getString(R.string.publish))) {
                    int rId = R.drawable.read_style_jingpin;
                    view = new ImageView(getContext());
                    ((ImageView) view).setImageResource(rId);
                    ((ImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.web))) {
                    int rId = R.drawable.read_style_wangwen;
                    view = new ImageView(getContext());
                    ((ImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView) view).setImageResource(rId);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.fresh))) {
                    int rId = R.drawable.read_style_qingshuang;
                    view = new ImageView(getContext());
                    ((ImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView) view).setImageResource(rId);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                } else if (name.equals(APP.getString(R.string.def))) {
                    int rId = R.drawable.read_style_default;
                    defaultStyle = style;// 默认样式
                    view = new ImageView(getContext());
                    ((ImageView) view).setScaleType(ScaleType.CENTER_INSIDE);
                    ((ImageView) view).setImageResource(rId);
                    view.setBackgroundResource(R.drawable.shape_read_font_bg);
                }
                if (view != null) {
                    // A chapter-based book already in vertical mode gets no selected preview,
                    // because the switch is what is shown as selected.
                    if (bookContext.isChapterBased() && layoutMode == 2) {
                        checked = true;
                    }
                    view.setSelected(!checked);
                    if (!checked) {
                        styleSelectedIndex = index;
                    }
                    view.setTag(style);
                    view.setOnClickListener(styleClickListener);
                    styleContainer.addView(view, index, viewParam);
                    index++;
                    // The label uses the incremented index and an on/off suffix, for example
                    // horizontal_spacing_1/on for a selected first preview.
                    Util.setContentDesc(view, "horizontal_spacing_" + index + (!checked ? "/on" : "/off"));
                }

            }
        }
        hvLayoutView = new ImageView(getContext());
        hvLayoutView.setId(R.id.read_style_h_v_layout);

        // In limited-free mode with a positive book id the switch uses the disabled icon and is
        // hidden.
        if (FreeControl.getInstance().isFreeModeAndShowAd()
                && bookContext.getBookItem() != null
                && bookContext.getBookItem().mBookID > 0) {
            hvLayoutView.setImageResource(R.drawable.read_style_vertical_disable);
            hvLayoutView.setVisibility(View.GONE);
        } else {
            hvLayoutView.setImageResource(R.drawable.read_style_vertical);
        }
        hvLayoutView.setScaleType(ScaleType.CENTER_INSIDE);
        hvLayoutView.setBackgroundResource(R.drawable.shape_read_font_bg);
        hvLayoutView.setOnClickListener(mainClickListener);
        // The switch is shown on only when layoutMode is 2 and no user style is selected.
        if (layoutMode == 0) {
            hvLayoutView.setSelected(false);
        } else if (layoutMode == 1 || styleMoreView.isSelected()) {
            hvLayoutView.setSelected(false);
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        } else {
            hvLayoutView.setSelected(true);
            Util.setContentDesc(hvLayoutView, "vertical_layout/on");
        }
        // Inserted right after the last preview, which puts it among the trailing children that
        // the selection loops skip.
        styleContainer.addView(hvLayoutView, index, viewParam);

        // Books that are not chapter based get the switch disabled with no click handler and an
        // off label.
        if (!bookContext.isChapterBased()) {
            hvLayoutView.setOnClickListener(null);
            hvLayoutView.setAlpha(51);
            hvLayoutView.setEnabled(false);
            Util.setContentDesc(hvLayoutView, "vertical_layout/off");
        }

    }

    /**
     * Asks the enclosing HorizontalScrollView to scroll the selected preview into view; the
     * container's parent must be that scroll view.
     */
    public void scrollStyle() {
        View cb = styleContainer.getChildAt(styleSelectedIndex);
        HorizontalScrollView parent = (HorizontalScrollView) styleContainer.getParent();
        parent.requestChildFocus(styleContainer, cb);
    }

    /**
     * Same as scrollStyle, for the theme row and themeSelectedIndex.
     */
    public void scrollTheme() {
        View cb = themeContainer.getChildAt(themeSelectedIndex);
        HorizontalScrollView parent = (HorizontalScrollView) themeContainer.getParent();
        parent.requestChildFocus(themeContainer, cb);
    }

    public WindowReadType getWindowReadType() {
        return readTypeWindow;
    }
}
