/*
 * Builds the bookshelf menu view and routes its item clicks to one ViewClickListener. getRootView
 * inflates the night or day layout according to the general config, gives each item found a
 * distinct Integer tag and the shared clickListener, and shows or hides items from plugin
 * switches. Clicks before setIBottomClickListener are ignored.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;

import reader.callback.ViewClickListener;

public class BookShelfMenuHelper {
    public Context context;
    public TextView cloudView, orderView, settingView, helpView, bookView;
    public ViewClickListener bottomClickListener;
    public LinearLayout rootLayout;

    public BookShelfMenuHelper(Context context) {
        this.context = context;
    }

    /**
     * Forwards the clicked view, with its tag, to bottomClickListener when one is set.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != bottomClickListener) {
                bottomClickListener.onClick(v);
            }
        }
    };

    /**
     * Inflates a fresh layout on each call and replaces the view fields, so they always refer to
     * the latest menu.
     */
    public ViewGroup getRootView() {
        rootLayout = (LinearLayout) LayoutInflater.from(context).inflate(
                ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.bookshelf_menu_night : R.layout.bookshelf_menu, null);
        cloudView = rootLayout.findViewById(R.id.bookshelf_menu_cloud);
        if (null != cloudView) {
            cloudView.setTag(Integer.valueOf(10));
            cloudView.setOnClickListener(clickListener);
        }
        bookView = rootLayout.findViewById(R.id.bookshelf_menu_book);
        if (bookView != null) {
            bookView.setTag(Integer.valueOf(13));
            bookView.setOnClickListener(clickListener);
            // The book item is hidden when the UGC switch is off.
            if (!PluginRely.getUGCSwitch()) {
                bookView.setVisibility(View.GONE);
            }
        }

        helpView = rootLayout.findViewById(R.id.bookshelf_menu_help);
        if (null != helpView) {
            helpView.setTag(Integer.valueOf(14));
            helpView.setOnClickListener(clickListener);
        }
        settingView = rootLayout.findViewById(R.id.bookshelf_menu_setting);
        if (null != settingView) {
            settingView.setTag(Integer.valueOf(16));
            settingView.setOnClickListener(clickListener);
        }
        // Help and setting are shown together only when enableMine is false and hidden together
        // otherwise.
        if (!PluginRely.enableMine()) {
            helpView.setVisibility(View.VISIBLE);
            settingView.setVisibility(View.VISIBLE);
        } else {
            helpView.setVisibility(View.GONE);
            settingView.setVisibility(View.GONE);
        }
        orderView = rootLayout.findViewById(R.id.bookshelf_menu_order);
        if (null != orderView) {
            orderView.setTag(Integer.valueOf(15));
            orderView.setOnClickListener(clickListener);
        }
        return rootLayout;
    }

    public void setIBottomClickListener(ViewClickListener bottomClickListener) {
        this.bottomClickListener = bottomClickListener;
    }

}
