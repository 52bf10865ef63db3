/*
 * Shows a vertical menu of Aliquot items inside the BaseDialog frame. The showMenu overloads fill
 * in defaults (an empty title, zero drawable padding, 20 dp item padding) and all end in the
 * six-argument form. That form builds a MenuVerticals, swaps it in as the custom view and shows
 * the dialog.
 */
package dialog;

import android.content.Context;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.setting.ui.dialog.MenuVerticals;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

import app.util2.StringUtil;

public class MenuDialog extends BaseDialog {
    public MenuDialog(Context context, boolean flag, OnCancelListener onCancelListener, int defStyle) {
        super(context, flag, onCancelListener, defStyle);
    }

    public MenuDialog(Context context, int theme, int anim) {
        super(context, theme, anim);
    }

    public MenuDialog(Context context, int theme, int anim, int gravity) {
        super(context, theme, anim, gravity);
    }

    public MenuDialog(Context context) {
        super(context, R.style.DialogYesDimEnabled);
        // Uses the dimmed dialog theme and the menu animation, which show() then applies to the
        // window.
        this.setAnimation(R.style.Animation_menuAnim);
    }

    public void showMenu(ArrayList<Aliquot> items, int selectID, int padding, ListenerSlideText listener) {
        showMenu("", items, selectID, padding, listener);
    }

    public void showMenu(ArrayList<Aliquot> items, int selectID, ListenerSlideText listener) {
        showMenu("", items, selectID, 0, listener);
    }

    public void showMenu(String title, ArrayList<Aliquot> items, int selectID, int padding, ListenerSlideText listener) {
        showMenu(title, items, selectID, padding, Util.dipToPixel(getContext(), 20), listener);
    }

    public void showMenu(String title, ArrayList<Aliquot> items, int selectID, int padding, int itemPadding, ListenerSlideText listener) {
        // An empty title leaves the bar as it is, so a title set earlier on this dialog stays.
        if (!StringUtil.isEmpty(title))
            setTitle(title);
        MenuVerticals mv = new MenuVerticals(getContext());
        mv.setSlideListener(listener);
        mv.setDrawablePadding(padding);
        mv.setItemPadding(itemPadding);
        mv.addItems(items, selectID);
        // setCustomView clears the content area first, so each call replaces the previous menu
        // instead of adding to it.
        setCustomView(mv);
        super.show();
    }
}
