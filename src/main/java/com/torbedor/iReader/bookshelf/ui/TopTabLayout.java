/*
 * Top bar built entirely in code: three text tabs laid out from the left, search, category and
 * menu icons on the right, and a one-pixel divider along the bottom. The tabs and icons only
 * report clicks to the TabClickListener. The caller acts on the click and then calls
 * updateSelection, which reads the current page from MainTabConfig to highlight one tab and show
 * the icons that page uses. Pressed tabs and icons drop to 0.8 alpha as touch feedback.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import app.bookshelf.MainTabConfig;

public class TopTabLayout extends RelativeLayout {

    /**
     * A tab click passes the tab view and an icon click passes the icon view, so the receiver
     * compares them against the public fields to tell them apart.
     */
    public interface TabClickListener {
        void onTabClick(View tabView);

        void onMenuClick(View menuView);
    }

    public TextView bookshelfTab;
    public TextView libraryTab;
    public TextView mineTab;

    public ImageView searchView;
    public ImageView categoryView;
    public ImageView menuView;

    /**
     * May be null, in which case every click handler below does nothing.
     */
    public TabClickListener listener;

    /**
     * Both shorter constructors chain to the three-argument one, so initViews runs once whichever
     * constructor is used.
     */
    public TopTabLayout(Context context) {
        this(context, null);
    }

    public TopTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }


    private void initViews(Context context) {
        // Height comes from the top_bar_height dimension, and width fills the parent.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.top_bar_height));
        setLayoutParams(layoutParams);

        // 书架
        bookshelfTab = createTab(0);
        bookshelfTab.setText("书架");

        // 书城
        libraryTab = createTab(1);
        libraryTab.setText("书城");

        // 我的
        mineTab = createTab(2);
        mineTab.setText("我的");
        // The ids must be set before the RIGHT_OF rules below read them with getId; otherwise the
        // tabs would not chain from left to right.
        bookshelfTab.setId(R.id.id_top_tab_bookshelf);
        libraryTab.setId(R.id.id_top_tab_booklibrary);
        mineTab.setId(R.id.id_top_tab_mine);
        LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(bookshelfTab, lp1);
        LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp2.addRule(RIGHT_OF, bookshelfTab.getId());
        addView(libraryTab, lp2);
        LayoutParams lp3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp3.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        lp3.addRule(RIGHT_OF, libraryTab.getId());
        addView(mineTab, lp3);

        // The category and menu icons share this 24dp-wide frame and are both centered in it, so
        // they overlap. Each branch of updateSelection leaves at most one of them visible.
        FrameLayout menuLayout = new FrameLayout(context);
        menuLayout.setId(R.id.id_top_menu_layout);
        int size = Util.dipToPixel(context, 24);
        LayoutParams lp4 = new LayoutParams(size, LayoutParams.MATCH_PARENT);
        lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp4.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // The frame sits 20dp from the right edge, with a 15dp gap before the search icon placed
        // to its left.
        lp4.leftMargin = Util.dipToPixel(context, 15);
        lp4.rightMargin = Util.dipToPixel(context, 20);

        addView(menuLayout, lp4);

        categoryView = new ImageView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(isPressed() ? 0.8f : 1.0f);
            }
        };
        categoryView.setId(R.id.id_top_category);
        categoryView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_category));
        FrameLayout.LayoutParams menuLp4 = new FrameLayout.LayoutParams(size, LayoutParams.MATCH_PARENT);
        menuLp4.gravity = Gravity.CENTER;
        menuLayout.addView(categoryView, menuLp4);

        menuView = new ImageView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(isPressed() ? 0.8f : 1.0f);
            }
        };
        menuView.setId(R.id.id_top_menu);
        menuView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.title_bar_icon_add));
        // The menu icon is tinted with the primary text color, while the search icon below is
        // tinted black through its drawable.
        menuView.setColorFilter(getResources().getColor(R.color.item_h1_text_color));
        FrameLayout.LayoutParams menuLp = new FrameLayout.LayoutParams(size, LayoutParams.MATCH_PARENT);
        menuLp.gravity = Gravity.CENTER;
        menuLayout.addView(menuView, menuLp);

        searchView = new ImageView(context) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(isPressed() ? 0.8f : 1.0f);
            }
        };
        searchView.setId(R.id.id_top_search);
        Drawable drawable = APP.getResources().getDrawable(R.drawable.title_bar_icon_search);
        drawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        searchView.setImageDrawable(drawable);
        LayoutParams lp4Sear = new LayoutParams(size, LayoutParams.MATCH_PARENT);
        lp4Sear.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // Placed to the left of the menu frame, which depends on that frame's id having been set
        // above.
        lp4Sear.addRule(RelativeLayout.LEFT_OF, menuLayout.getId());
        addView(searchView, lp4Sear);

        View divider = new View(context);
        // The divider uses the primary text color at 0.1 alpha and is 1 pixel high, pinned to the
        // bottom edge.
        divider.setBackgroundColor(Util.getAlphaColor(0.1f, getResources().getColor(R.color.item_h1_text_color)));
        LayoutParams dividerLp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        dividerLp.addRule(ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        addView(divider, dividerLp);

        setClickListeners();
    }

    private void setClickListeners() {
        bookshelfTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabClick(bookshelfTab);
                }
            }
        });

        libraryTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabClick(libraryTab);
                }
            }
        });

        mineTab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabClick(mineTab);
                }
            }
        });

        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClick(searchView);
                }
            }
        });

        categoryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClick(categoryView);
                }
            }
        });

        menuView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMenuClick(menuView);
                }
            }
        });
    }

    /**
     * The index only controls the left padding: 20dp for the first tab and 15dp for the others.
     * Every tab has 15dp on the right.
     */
    private TextView createTab(int index) {
        TextView tab = new TextView(getContext()) {
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                setAlpha(isPressed() ? 0.8f : 1.0f);
            }

            @Override
            public void setSelected(boolean selected) {
                super.setSelected(selected);
                setTextColor(getResources().getColor(isSelected() ? R.color.color_common_accent : R.color.item_h1_text_color));
            }
        };
        tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tab.setGravity(Gravity.CENTER);
        tab.getPaint().setFakeBoldText(true);
        // 第一个标签左侧留出更大的间距
        tab.setPadding(index != 0 ? Util.dipToPixel(getContext(), 15) : Util.dipToPixel(getContext(), 20), 0, Util.dipToPixel(getContext(), 15), 0);
        return tab;
    }

    /**
     * Which tab is selected depends entirely on MainTabConfig. If none of its page checks is true,
     * no tab is selected and icon visibility stays as it was.
     */
    public void updateSelection() {
        bookshelfTab.setSelected(MainTabConfig.isShelfPage());
        libraryTab.setSelected(MainTabConfig.isStorePage());
        mineTab.setSelected(MainTabConfig.isMinePage());

        // The mine page hides all three icons. The shelf page shows search and menu and hides
        // category. The store page shows category and search and hides menu.
        if (MainTabConfig.isMinePage()) {
            Util.hideView(categoryView, searchView, menuView);
        } else if (MainTabConfig.isShelfPage()) {
            Util.showViews(searchView);
            Util.showViews(menuView);
            Util.hideView(categoryView);
        } else if (MainTabConfig.isStorePage()) {
            Util.showViews(categoryView);
            Util.showViews(searchView);
            Util.hideView(menuView);
        }
    }

    public void setListener(TabClickListener listener) {
        this.listener = listener;
    }
}
