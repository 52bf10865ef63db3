/*
 * Builds a horizontal title bar with a back item on the left, and add-to-shelf and more items
 * pushed to the right by a weighted spacer, then passes it to addTitleBar. Each item is a TextView
 * inside its own FrameLayout, and a tap reports this window's id, the item's viewId and the screen
 * point just below the item to menuBarListener. Setters called before build only store their
 * values in fields, which build reapplies; called after build, they update the built views
 * directly. A hidden red point sits in the more item's top-right corner for redPointListener to
 * control.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.Util;

/**
 * 阅读菜单的顶栏窗口：返回（33）、加书架（18）、更多（36，带红点）。点击以 viewId 交给 ListenerMenuBar。
 */
public class WindowMenu_Bar extends WindowBase {

    /** 顶栏按钮显示时询问其红点（id 即按钮的 viewId） */
    public interface IRedPointListener {
        /**
         * Called once per build with ID_MORE and the red point view, which is GONE at that moment.
         */
        void onViewShow(int id, View v);
    }

    public static final int ID_CLOSE = 33;
    public static final int ID_ADD_SHELF = 18;
    public static final int ID_MORE = 36;

    public ListenerMenuBar menuBarListener;
    public IRedPointListener redPointListener;
    public LinearLayout titleLayout;
    public TextView addShelfView;
    public View moreRedPoint;
    public boolean addBkVisible;
    public boolean needAdjustPadding;
    /**
     * Kept so setNeedAdjustPadding, which resets all four sides, can reapply the top padding.
     */
    public int barPaddingTop;

    public WindowMenu_Bar(Context context) {
        super(context);
    }

    public void setListenerMenuBar(ListenerMenuBar listener) {
        menuBarListener = listener;
    }

    public void setIRedPointListener(IRedPointListener listener) {
        redPointListener = listener;
    }

    /** 状态栏显示时顶栏下移的高度 */
    public void setBarPadding(int top) {
        barPaddingTop = top;
        if (titleLayout != null) {
            // Keeps the current side padding and clears the bottom; before build only the field is
            // stored, and build applies it through setNeedAdjustPadding.
            titleLayout.setPadding(titleLayout.getPaddingLeft(), top, titleLayout.getPaddingRight(), 0);
        }
    }

    /** 异形屏横屏时两侧留出刘海 */
    public void setNeedAdjustPadding(boolean need) {
        needAdjustPadding = need;
        if (titleLayout != null) {
            // Example: need true gives 30 dp on both sides with the top kept at barPaddingTop;
            // need false drops the sides to 0.
            int side = need ? Util.dipToPixel2(getContext(), 30) : 0;
            titleLayout.setPadding(side, barPaddingTop, side, 0);
        }
    }

    public void setAddBkVisible(boolean visible) {
        addBkVisible = visible;
        updateIvAddBookshelf();
    }

    public void updateIvAddBookshelf() {
        if (addShelfView != null) {
            addShelfView.setVisibility(addBkVisible ? VISIBLE : GONE);
        }
    }

    @Override
    public void build(int id) {
        super.build(id);
        titleLayout = new LinearLayout(getContext());
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);
        titleLayout.setBackgroundColor(getResources().getColor(R.color.cartoon_page_bg));
        addBarItem(R.string.cartoon_menu_back, ID_CLOSE);
        View spacer = new View(getContext());
        // Width 0 with weight 1 lets the spacer take all the free width, pushing the next two
        // items to the right edge.
        titleLayout.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        addShelfView = addBarItem(R.string.add_to_bookshelf, ID_ADD_SHELF);
        TextView more = addBarItem(R.string.cartoon_menu_more, ID_MORE);
        // Applies the add-to-shelf and padding flags stored before build, now that addShelfView
        // and titleLayout exist.
        updateIvAddBookshelf();
        setNeedAdjustPadding(needAdjustPadding);

        // addBarItem wraps each TextView in a FrameLayout, so this parent is that box, and the red
        // point is layered over the more text inside it.
        FrameLayout moreBox = (FrameLayout) more.getParent();
        moreRedPoint = new View(getContext());
        moreRedPoint.setBackgroundResource(R.drawable.cartoon_red_point);
        int size = Util.dipToPixel2(getContext(), 6);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        moreBox.addView(moreRedPoint, lp);
        moreRedPoint.setVisibility(GONE);
        if (redPointListener != null) {
            redPointListener.onViewShow(ID_MORE, moreRedPoint);
        }
        addTitleBar(titleLayout);
    }

    private TextView addBarItem(int textId, final int viewId) {
        FrameLayout box = new FrameLayout(getContext());
        TextView tv = new TextView(getContext());
        tv.setText(textId);
        tv.setTextColor(getResources().getColor(R.color.color_common_text_secondary));
        int pad = Util.dipToPixel2(getContext(), 12);
        tv.setPadding(pad, pad, pad, pad);
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuBarListener != null) {
                    int[] loc = new int[2];
                    v.getLocationOnScreen(loc);
                    // loc is the item's top-left on screen, so adding its height gives the point
                    // just under it; for example, an item at (900, 60) that is 48 px tall reports
                    // (900, 108). getId() is this window's view id, not the item's.
                    menuBarListener.onMenuBar(getId(), viewId, loc[0], loc[1] + v.getHeight());
                }
            }
        });
        box.addView(tv);
        titleLayout.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return tv;
    }
}
