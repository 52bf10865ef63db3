/*
 * Builds a bottom-docked "more" menu for PDF reading. The menu holds paging-direction buttons, a
 * screen-orientation button, a settings entry and an embedded brightness panel. The brightness
 * panel is a WindowReadBright created in the constructor but never built as its own window: build
 * inflates the menu and passes its adjust_bright_ll container to that panel's buildView. Click
 * listeners are read during build, so setOnMenuOnClickListener must be called first. The shared
 * click listener tells the four buttons apart by the string tags set there.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.Util;

public class WindowPdfReadMore extends WindowBase {
    public ViewGroup menuView;
    public View turnLeftRightLl;
    public View turnUpDownLl;
    public View adjustScreenLl;
    public ImageView adjustScreenIv;
    public TextView adjustScreenTv;
    public android.view.View.OnClickListener menuClickListener;
    public android.view.View.OnLongClickListener menuLongClickListener;
    public ImageView turnLeftRightIv;
    public ImageView turnUpDownIv;
    public TextView turnLeftRightTv;
    public TextView turnUpDownTv;
    public boolean needRefresh = false;
    /**
     * Every constructor path chains to the three-argument one, so this panel exists right after
     * construction. The values it gets from init must be set before build, because its buildView
     * reads them.
     */
    public WindowReadBright readBrightWindow;

    public WindowPdfReadMore(Context context) {
        this(context, null);
    }

    public WindowPdfReadMore(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WindowPdfReadMore(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readBrightWindow = new WindowReadBright(context);
    }

    @Override
    public void build(int layer) {
        super.build(layer);
        enableAnimation();
        menuView = (ViewGroup) mInflater.inflate(R.layout.menu_pdf_more, null);
        ViewGroup bright = (LinearLayout) menuView
                .findViewById(R.id.adjust_bright_ll);
        readBrightWindow.buildView(bright);

        turnLeftRightLl = menuView.findViewById(R.id.turn_left_right_ll);
        // The shared click listener can compare against the tags LEFT_RIGHT, UP_DOWN,
        // ADJUST_SCREEN_LL and SETTING to know which button was pressed.
        turnLeftRightLl.setTag("LEFT_RIGHT");
        turnUpDownLl = menuView.findViewById(R.id.turn_up_down_ll);
        turnUpDownLl.setTag("UP_DOWN");
        adjustScreenLl = menuView.findViewById(R.id.adjust_screen_ll);
        adjustScreenLl.setTag("ADJUST_SCREEN_LL");
        View txtMore = menuView.findViewById(R.id.menu_setting_more_tv);
        txtMore.setTag("SETTING");
        Util.setContentDesc(txtMore, "more_settings_button");
        // menuClickListener is read at this moment; assigning it after build does not reach these
        // views.
        turnLeftRightLl.setOnClickListener(menuClickListener);
        turnUpDownLl.setOnClickListener(menuClickListener);
        adjustScreenLl.setOnClickListener(menuClickListener);
        txtMore.setOnClickListener(menuClickListener);

        adjustScreenIv = menuView.findViewById(R.id.adjust_screen_iv);
        adjustScreenTv = menuView.findViewById(R.id.adjust_screen_tv);

        turnLeftRightIv = menuView.findViewById(R.id.turn_left_right_iv);
        turnUpDownIv = menuView.findViewById(R.id.turn_up_down_iv);
        turnLeftRightTv = menuView.findViewById(R.id.turn_left_right_tv);
        turnUpDownTv = menuView.findViewById(R.id.turn_up_down_tv);

        {
            // When needRefresh is true, both sides get DiffShapeScreenUtil.mDefaultPadding;
            // otherwise the side padding is zero. Top and bottom padding are always zero.
            int padding = needRefresh ? DiffShapeScreenUtil.mDefaultPadding : 0;
            menuView.setPadding(padding, 0, padding, 0);
        }
        addButtom(menuView);
    }

    public WindowReadBright getWindowReadBright() {
        return readBrightWindow;
    }

    public void refreshLayout() {
        // Reapplies the same side padding as build, so a later setNeedRefresh takes effect on a
        // menu that is already built. Before build, menuView is null and nothing happens.
        int padding = needRefresh ? DiffShapeScreenUtil.mDefaultPadding : 0;
        if (menuView != null)
            menuView.setPadding(padding, 0, padding, 0);
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setOnMenuLongClickListener(android.view.View.OnLongClickListener longClickListener) {
        this.menuLongClickListener = longClickListener;
    }

    public void setOnMenuOnClickListener(android.view.View.OnClickListener clickListener) {
        this.menuClickListener = clickListener;
    }

    /**
     * Needs build to have run, since the icon and text fields are null until then. The active
     * mode's icon is enabled and selected. The other icon is deselected, and it, its parent and
     * its label are enabled only when isTwoView is true. For example, left/right paging with
     * isTwoView false leaves the up/down button and its text disabled.
     */
    public void setReadModeByPage(boolean isPagingLeftRight, boolean isTwoView) {
        if (isPagingLeftRight) {
            turnLeftRightIv.setEnabled(true);
            turnLeftRightIv.setSelected(true);
            turnUpDownIv.setSelected(false);
            turnUpDownIv.setEnabled(isTwoView);
            ((View) turnUpDownIv.getParent()).setEnabled(isTwoView);
            turnUpDownTv.setEnabled(isTwoView);
        } else {
            turnUpDownIv.setEnabled(true);
            turnUpDownIv.setSelected(true);
            turnLeftRightIv.setSelected(false);
            turnLeftRightIv.setEnabled(isTwoView);
            ((View) turnLeftRightIv.getParent()).setEnabled(isTwoView);
            turnLeftRightTv.setEnabled(isTwoView);
        }
        Util.setContentDesc(this.turnLeftRightLl, isPagingLeftRight ? "left_right_paging/on" : "left_right_paging/off");
        Util.setContentDesc(this.turnUpDownLl, isPagingLeftRight ? "up_down_paging/off" : "up_down_paging/on");
    }

    /**
     * Returns without change before build, while the icon or text view is still null. When isH is
     * true it sets the horizontal text and content description, otherwise the vertical ones.
     */
    public void switchAdjustScreenStatus(boolean isH) {
        if (adjustScreenIv == null || adjustScreenTv == null)
            return;

        if (!isH) {
            adjustScreenIv.setImageResource(R.drawable.menu_screen_icon_h);
            adjustScreenTv.setText(R.string.dialog_menu_read_screen_V);
            Util.setContentDesc(this.adjustScreenLl, "vertical_screen_button");
        } else {
            adjustScreenIv.setImageResource(R.drawable.menu_screen_icon_h);
            adjustScreenTv.setText(R.string.dialog_menu_read_screen_H);
            Util.setContentDesc(this.adjustScreenLl, "horizontal_screen_button");
        }
    }
}
