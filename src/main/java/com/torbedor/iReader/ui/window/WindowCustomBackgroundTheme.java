/*
 * Builds the reading-theme panel: one strip of text-color swatches and one strip of background
 * swatches (plain colors or theme images), each laid out in one or two rows. build() reads the
 * active theme into the selection fields, gathers candidate colors from the configured themes and
 * resource arrays, sizes items from the window info, then creates the swatches and posts a scroll
 * to each selection. Swatch clicks update the shared selection fields, write them into the
 * "theme_user" style config and notify the listener. pendingSave defers writing the user store
 * until the close animation. The field backColor holds the text color and fontColor holds the
 * background color throughout.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ImageStyleView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import readstyle.ReadStyleItem;
import readstyle.ReadStyleConfig;
import readstyle.UserStoreConfig;

public class WindowCustomBackgroundTheme extends WindowBase implements View.OnClickListener {
    // listener
    private OnViewClickListener listener;
    /**
     * The loaded style whose name starts with "theme_user", handed to every listener callback; it
     * stays null when loadThemes finds no such entry.
     */
    private ReadStyleItem customTheme;
    /**
     * Set when a selection changed or a stored copy is required; onCloseAnimation then copies the
     * selection fields into the user store.
     */
    private boolean pendingSave = false;
    // appearance
    private ViewGroup backColorLayout;
    private ViewGroup fontColorLayout;
    private HorizontalScrollView backColorScrollView;
    private HorizontalScrollView fontColorScrollView;

    private View fontColorText;
    private View backgroundText;


    private View backButton;
    private View resetButton;

    // user
    private boolean isCustomSelected = false;
    /**
     * Background image path of the selected image theme, compared against each config's
     * backgroundImagePath.
     */
    private String themeName;
    /**
     * Holds the selected text color: it is filled from config.fontColor and saved through
     * setFontColor.
     */
    private int backColor;
    /**
     * Holds the selected background color: it is filled from config.backgroundColor, saved through
     * setBackgroundColor and compared with plain swatch colors.
     */
    private int fontColor;


    // data
    private int backColorIndex;
    /**
     * Position of the selected text swatch in fontColors, used to scroll it into view.
     */
    private int fontColorIndex;
    /**
     * Text colors: one per loaded theme, followed by the custom_color_font_array resource values.
     */
    private List<Integer> fontColors;
    /**
     * Background entries: a ReadStyleConfig for each loaded theme, then Integer colors from
     * custom_color_bg_array; the element type decides how a swatch is drawn and selected.
     */
    private List<Object> backColors;
    /**
     * Set through setWindowInfo; computeSizes reads it, so it must be set before build or every
     * item size comes out zero.
     */
    private int windowWidth;
    private int windowHeight;
    private int itemSize;
    private int itemMarginRight;
    private int itemMarginLeft;
    private int itemMarginBottom;
    /**
     * Permits two rows per strip on phone-sized windows; above 600 dp it is ignored.
     */
    private boolean allowTwoColumns;
    private boolean hasSideFlag;
    /**
     * 1 puts all swatches of a strip in one row, 2 splits them over two rows; computeSizes
     * overwrites it.
     */
    private int columnCount = 2;

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The lists exist from construction so loadThemes can clear and refill them.
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WindowCustomBackgroundTheme(Context context) {
        super(context);
        initLists();
    }

    @Override
    public void build(int type) {
        super.build(type);
        enableAnimation();
        ViewGroup layout = (ViewGroup) mInflater.inflate(R.layout.window_theme_setting, null);
        resetButton = layout.findViewById(R.id.window_theme_setting_reset_btn);
        backButton = layout.findViewById(R.id.window_theme_setting_back);
        fontColorLayout = layout.findViewById(R.id.window_theme_font_color_layout);
        backColorLayout = layout.findViewById(R.id.window_theme_back_color_layout);
        fontColorScrollView = layout.findViewById(R.id.window_theme_font_color_scrollview);
        backColorScrollView = layout.findViewById(R.id.window_theme_background_scrollview);
        fontColorText = layout.findViewById(R.id.window_theme_font_color_text);
        backgroundText = layout.findViewById(R.id.window_theme_background_text);
        // Order matters: the selection fields must be set before swatches are built so they can be
        // marked, sizes and columnCount must exist before rows are created, and itemMarginBottom
        // must exist before updateButtons applies it to the labels.
        setCurrentTheme();
        loadThemes();
        computeSizes();
        buildFontColorItems();
        buildBackColorItems();
        updateButtons();

        // Scrolling is posted so it runs after the new rows are laid out and the scroll views have
        // measured widths.
        post(new Runnable() {
            @Override
            public void run() {
                scrollSelection(fontColorScrollView, fontColors, fontColorIndex);
                scrollSelection(backColorScrollView, backColors, backColorIndex);
            }
        });

        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        layout.setPadding(DiffShapeScreenUtil.getLeftPadding(), 0, 0, 0);
        addButtom(layout);
    }

    public ReadStyleItem getCustomSummary() {
        return customTheme;
    }

    public boolean isCustomStyle() {
        // Requires customTheme to be non-null, that is, a "theme_user" entry among the loaded
        // themes; returns true when the read config's active style is that entry.
        return ConfigMgr.getInstance().getReadConfig().mUseStyle.equals(customTheme.name);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            close();
        } else if (v == resetButton) {
            UserStoreConfig config = ConfigMgr.getInstance().getConfig_UserStore();
            // Reset does nothing until the user store holds a theme.
            if (!config.hasStoredTheme())
                return;
            // The argument order follows the field roles: the stored background color goes into
            // fontColor and the stored text color into backColor.
            resetTheme(config.useBackgroundImage, config.backgroundImagePath, config.backgroundColor, config.fontColor);
            saveUserTheme();
            if (listener != null)
                listener.onViewClick(v, OnViewClickListener.TYPE_RESET, customTheme);
        }
    }

    @Override
    public void onCloseAnimation() {
        // Writing the store here, once per close, gathers every swatch click made while the panel
        // was open into one write.
        if (pendingSave)
            saveUserStore();
        super.onCloseAnimation();
    }

    public void resetCurrentTheme() {
        // Rereads the active theme, refreshes only the background strip's marks, and schedules a
        // store write on close.
        setCurrentTheme();
        updateBackgroundSelect();
        pendingSave = true;
    }

    /**
     * The parameter named fontColor takes the background color and backColor takes the text color.
     * Both strips must already be built, because their marks are refreshed and each strip is
     * scrolled to its new selection.
     */
    public void resetTheme(boolean userTheme, String themeName, int fontColor, int backColor) {
        this.isCustomSelected = userTheme;
        this.themeName = themeName;
        this.fontColor = fontColor;
        this.backColor = backColor;
        updateFontSelection();
        updateBackgroundSelect();
        scrollSelection(fontColorScrollView, fontColors, fontColorIndex);
        scrollSelection(backColorScrollView, backColors, backColorIndex);
    }

    public void setCurrentTheme() {
        // Loads the active theme by its name (mUseTheme) and copies its image flag, image path and
        // colors into the selection fields.
        ReadStyleConfig config = ReadStyleConfig.fromName(ConfigMgr.getInstance().getReadConfig().mUseTheme);
        isCustomSelected = config.useBackgroundImage;
        backColor = config.fontColor;
        fontColor = config.backgroundColor;
        themeName = config.backgroundImagePath;
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setWindowInfo(boolean allowTwoColumns, boolean hasSideFlag, int w, int h) {
        this.allowTwoColumns = allowTwoColumns;
        this.hasSideFlag = hasSideFlag;
        windowWidth = w;
        windowHeight = h;
    }

    public void updateBackgroundSelect() {
        // index walks swatches row by row in the same order buildBackColorItems filled them, so it
        // equals the position in backColors. For example, with rows of 4, the second swatch of row
        // two gets index 5.
        int index = -1;
        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) backColorLayout.getChildAt(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                ImageStyleView view = (ImageStyleView) child.getChildAt(j);
                Object tag = view.getTag();
                index++;
                boolean isSelected = false;
                // Plain swatches match only when no image theme is selected, and image swatches
                // match by path only when one is. If several plain swatches share a color, all are
                // marked and the last one sets backColorIndex.
                if (tag instanceof Integer) {
                    int color = (Integer) tag;
                    isSelected = !isCustomSelected && color == fontColor;
                } else {
                    ReadStyleConfig config = (ReadStyleConfig) tag;
                    isSelected = isCustomSelected && config.backgroundImagePath.equals(themeName);
                }
                view.setIsSelect(isSelected);
                if (isSelected)
                    backColorIndex = index;
            }
        }
    }

    private void loadThemes() {
        fontColors.clear();
        backColors.clear();
        // Nameless entries are skipped. A name starting with "theme_user" is kept as customTheme
        // instead of being shown, and the last such entry wins. Every other theme adds its text
        // color and its whole config, so both lists grow together before the resource colors are
        // appended.
        Map<String, ReadStyleItem> themes = ConfigMgr.getInstance().getThemes();
        if (themes != null) {
            for (Map.Entry<String, ReadStyleItem> entry : themes.entrySet()) {
                ReadStyleItem summary = entry.getValue();
                if (TextUtils.isEmpty(summary.name))
                    continue;
                if (summary.name.startsWith("theme_user")) {
                    customTheme = summary;
                    continue;
                }
                ReadStyleConfig config = ReadStyleConfig.fromName(summary.name);
                fontColors.add(Integer.valueOf(config.fontColor));
                backColors.add(config);
            }
        }
        int[] fontColorIds = APP.getResources().getIntArray(R.array.custom_color_font_array);
        int[] backColorIds = APP.getResources().getIntArray(R.array.custom_color_bg_array);
        for (int color : fontColorIds) {
            fontColors.add(color);
        }
        for (int color : backColorIds) {
            backColors.add(color);
        }
    }

    private void saveUserStore() {
        // Text color comes from backColor and background from fontColor; once stored,
        // hasStoredTheme lets the reset button restore these values.
        UserStoreConfig config = ConfigMgr.getInstance().getConfig_UserStore();
        config.setFontColor(backColor);
        config.setUseBackgroundImage(isCustomSelected);
        config.setBackgroundImagePath(themeName);
        config.setBackgroundColor(fontColor);
    }

    private void buildBackColorItems() {
        // rowCount is the number of swatches per row: all of them for one row, otherwise half
        // rounded up. For example, 7 entries over two rows gives 7/2 + 7%2 = 4, so rows start at
        // indices 0 and 4 and hold 4 and 3 swatches.
        int rowCount = columnCount == 1 ? backColors.size() : backColors.size() / 2 + backColors.size() % 2;
        ViewGroup rowContainer = null;
        for (int colIndex = 0; colIndex < backColors.size(); colIndex++) {
            // Each row is its own horizontal LinearLayout stacked inside backColorLayout.
            if (colIndex == 0 || colIndex % rowCount == 0) {
                rowContainer = new LinearLayout(getContext());
                backColorLayout.addView(rowContainer);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayoutParams.bottomMargin = itemMarginBottom;
                rowLayoutParams.leftMargin = itemMarginLeft;
                rowLayoutParams.rightMargin = itemMarginRight;
                rowContainer.setLayoutParams(rowLayoutParams);
            }
            ImageStyleView itemView = new ImageStyleView(getContext());
            itemView.setType(2);
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            itemLayoutParams.rightMargin = itemMarginRight;
            itemView.setLayoutParams(itemLayoutParams);
            Object objTag = backColors.get(colIndex);
            boolean isSelected = false;
            // An Integer entry is a plain color. A config entry shows its image when
            // loadStyleBitmap returns one; without a bitmap it falls back to the theme's
            // background color and is tagged as a plain Integer, so later clicks and
            // updateBackgroundSelect treat it as a plain color.
            if (objTag instanceof Integer) {
                int color = (Integer) objTag;
                itemView.setColor(color);
                itemView.setTag(Integer.valueOf(color));
                isSelected = !isCustomSelected && color == fontColor;
            } else {
                ReadStyleConfig config = (ReadStyleConfig) objTag;
                int color = config.backgroundColor;
                Bitmap b = loadStyleBitmap(config);
                if (b == null) {
                    itemView.setColor(color);
                    itemView.setTag(Integer.valueOf(color));
                    isSelected = !isCustomSelected && color == fontColor;
                } else {
                    itemView.setBitmap(b, true);
                    itemView.setTag(config);
                    isSelected = isCustomSelected && config.backgroundImagePath.equals(themeName);
                }
            }
            itemView.setIsSelect(isSelected);
            if (isSelected)
                backColorIndex = colIndex;
            // Without a listener the click is ignored entirely, including the marks. Otherwise
            // only the tapped swatch stays marked, and the tag decides whether a plain color (into
            // fontColor) or an image path (into themeName) is chosen. The change is then staged
            // for the close-time store write.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        for (int i = 0; i < backColorLayout.getChildCount(); i++) {
                            ViewGroup rowContainer = (ViewGroup) backColorLayout.getChildAt(i);
                            for (int j = 0; j < rowContainer.getChildCount(); j++) {
                                ImageStyleView target = (ImageStyleView) rowContainer.getChildAt(j);
                                target.setIsSelect(v == target);
                            }

                        }
                        if (v.getTag() instanceof Integer) {
                            // The Integer tag is the swatch's color value, not a position.
                            int index = (Integer) v.getTag();
                            isCustomSelected = false;
                            fontColor = index;
                        } else {
                            ReadStyleConfig config = (ReadStyleConfig) v.getTag();
                            isCustomSelected = true;
                            themeName = config.backgroundImagePath;
                        }
                        pendingSave = true;
                        saveUserTheme();
                        listener.onItemClick(v, OnViewClickListener.TYPE_BACK_COLOR, customTheme);
                    }
                }
            });
            rowContainer.addView(itemView);
        }
    }

    private void buildFontColorItems() {
        // Uses the same per-row split as the background strip.
        int rowCount =  columnCount == 1 ? fontColors.size() : fontColors.size() / 2 + fontColors.size() % 2;
        ViewGroup rowContainer = null;
        for (int colIndex = 0; colIndex < fontColors.size(); colIndex++) {
            int color = fontColors.get(colIndex);
            if (colIndex == 0 || colIndex % rowCount == 0) {
                rowContainer = new LinearLayout(getContext());
                fontColorLayout.addView(rowContainer);
                LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rowLayoutParams.bottomMargin = itemMarginBottom;
                rowLayoutParams.leftMargin = itemMarginLeft;
                rowLayoutParams.rightMargin = itemMarginRight;
                rowContainer.setLayoutParams(rowLayoutParams);
                
            }
            ImageStyleView itemView = new ImageStyleView(getContext());
            itemView.setColor(color);
            itemView.setTag(Integer.valueOf(color));
            itemView.setType(1);
            // Selection is judged against the live read config's theme text color, and backColor
            // is overwritten with that same value on every pass.
            boolean isSelect = color == ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor;
            backColor = ConfigMgr.getInstance().getReadConfig().mRead_Theme.fontColor;
            itemView.setIsSelect(isSelect);
            if (isSelect)
                fontColorIndex = colIndex;
            LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(itemSize, itemSize);
            itemLayoutParams.rightMargin = itemMarginRight;
            itemView.setLayoutParams(itemLayoutParams);
            itemView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Ignored without a listener; otherwise it marks the tapped swatch, stores its
                    // color in backColor and stages the save.
                    if (listener != null) {
                        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
                            ViewGroup rowContainer = (ViewGroup) fontColorLayout.getChildAt(i);
                            for (int j = 0; j < rowContainer.getChildCount(); j++) {
                                ImageStyleView target = (ImageStyleView) rowContainer.getChildAt(j);
                                target.setIsSelect(v == target);
                            }
                            
                        }
                        pendingSave = true;
                        backColor = (Integer) v.getTag();
                        saveUserTheme();
                        listener.onItemClick(v, OnViewClickListener.TYPE_FONT_COLOR, customTheme);
                    }
                }
            });
            rowContainer.addView(itemView);
        }
    }

    private void updateButtons() {
        UserStoreConfig config = ConfigMgr.getInstance().getConfig_UserStore();
        // Reset is enabled only when the user store holds a theme. When none is stored while the
        // custom style is active, pendingSave makes the first close create the stored copy.
        if (config.hasStoredTheme()) {
            resetButton.setEnabled(true);
        } else {
            resetButton.setEnabled(false);
            if (isCustomStyle())
                pendingSave = true;
        }
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) fontColorText.getLayoutParams();
        // The labels get the same vertical spacing as the swatch rows, so this step must follow
        // computeSizes.
        lp.topMargin = lp.bottomMargin = itemMarginBottom;
        fontColorText.setLayoutParams(lp);

        lp = (LinearLayout.LayoutParams) backgroundText.getLayoutParams();
        lp.topMargin = lp.bottomMargin = itemMarginBottom;
        backgroundText.setLayoutParams(lp);

    }

    private void updateFontSelection() {
        // Walks the swatches in build order so index equals the position in fontColors; the swatch
        // whose tag matches backColor (the text color) is marked.
        int index = -1;
        for (int i = 0; i < fontColorLayout.getChildCount(); i++) {
            ViewGroup child = (ViewGroup) fontColorLayout.getChildAt(i);
            for (int j = 0; j < child.getChildCount(); j++) {
                ImageStyleView view = (ImageStyleView) child.getChildAt(j);
                int color = (Integer) view.getTag();
                index++;
                boolean isSelected = color == backColor;
                view.setIsSelect(isSelected);
                if (isSelected)
                    fontColorIndex = index;
            }
        }
    }

    private void saveUserTheme() {
        // Writes the current selection into the config looked up under "theme_user". It runs on
        // every swatch click and on reset.
        ReadStyleConfig config = ReadStyleConfig.fromName("theme_user");
        config.setUseBackgroundImage(isCustomSelected);
        config.setFontColor(backColor);
        config.setBackgroundColor(fontColor);
        config.setBackgroundImagePath(themeName);
    }

    private void computeSizes() {
        // The shorter window side gives the same result in either orientation; above 600 dp the
        // window is treated as a tablet with one row per strip.
        int width = Math.min(windowWidth, windowHeight);
        if (width / getResources().getDisplayMetrics().density > 600) {
            // pad.
            columnCount = 1;
            itemMarginBottom = Util.dipToPixel(getResources(), 18);
        } else {
            // phone.
            itemMarginBottom = Util.dipToPixel(getResources(), 15);
            columnCount = allowTwoColumns ? 2 : 1;
        }
        // Items take 7.8% of the shorter side, capped at 42 dp, and the margins keep ratios of 6.7
        // : 7.8 and 9.0 : 7.8 to the item. For example, a 1080 px side gives itemSize 84, a right
        // margin of 72 and a left margin of 96, unless the cap is smaller.
        itemSize = (int) (width * 0.078f);
        itemSize = Math.min(itemSize, Util.dipToPixel(getResources(), 42));
        itemMarginRight = (int) (itemSize * 0.067f / 0.078f);
        itemMarginLeft = (int) (itemSize * 0.090f / 0.078f);
    }

    private void initLists() {
        fontColors = new ArrayList<Integer>();
        backColors = new ArrayList<Object>();
    }

    private boolean isAssetPath(String url) {
        // An empty path or one containing "/assets/" counts as an asset path; any other path
        // returns false.
        if (TextUtils.isEmpty(url))
            return true;
        if (url.contains("/assets/"))
            return true;
        return false;
    }

    private Bitmap loadStyleBitmap(ReadStyleConfig config) {
        // Only image-based configs are looked up through VolleyLoader; a color-only config returns
        // null, and so does a failed lookup, and either makes the swatch fall back to its
        // background color.
        if (config.useBackgroundImage) {
            return VolleyLoader.getInstance().get(APP.getAppContext(), config.backgroundImagePath);
        }
        return null;
    }

    private void scrollSelection(HorizontalScrollView view, List list, int selectIndex) {
        // len is the number of swatches per row, as in the build methods, and selectIndex % len is
        // the selection's position within its row. An empty list makes len zero and the modulo
        // throws, so both lists must be non-empty. Only positions past 5 scroll; otherwise the
        // strip returns to its start.
        int len = columnCount == 1 ? list.size() : list.size() / 2 + list.size() % 2;
        selectIndex = selectIndex % len;
        if (selectIndex > 5) {
            // With one row, the distance brings the selection into view measured from the current
            // scrollX, with half an item less for the last swatch. With two rows, it is a fixed
            // six item widths. For example, one row of 10 with item 84 and margin 72: index 7
            // scrolls 156*2 = 312 px minus scrollX.
            int distance = columnCount == 1 ? (selectIndex == len - 1 ? (itemSize + itemMarginRight) * (selectIndex - 5) - itemSize / 2
                    : (itemSize + itemMarginRight) * (selectIndex - 5)) - view.getScrollX() : (itemSize + itemMarginRight) * 6;
            view.smoothScrollBy(distance, 0);
        } else {
            view.smoothScrollTo(0, 0);
        }
    }

    /**
     * Type codes passed to the callbacks: swatch clicks send TYPE_FONT_COLOR or TYPE_BACK_COLOR
     * through onItemClick, and the reset button sends TYPE_RESET through onViewClick.
     */
    public interface OnViewClickListener {
        public static int TYPE_FONT_COLOR = 1;
        public static int TYPE_BACK_COLOR = 2;
        public static int TYPE_ADD_BACKGROUND = 3;
        public static int TYPE_RESET = 4;

        public void onItemClick(View view, int type, ReadStyleItem config);

        public void onViewClick(View view, int type, ReadStyleItem config);
    }
}
