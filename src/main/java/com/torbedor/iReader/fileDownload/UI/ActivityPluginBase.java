/*
 * Base activity for the download and plugin list screens. onCreate runs setupView, which sets a
 * default layout, title bar, display density, the "downloads" string array from the launching
 * intent, and the list view; subclasses may replace the layout and call initListView again.
 * handleMessage sends messages whose what is 99999 and that carry a DownloadInfo2 to the abstract
 * onItemUpdated. showItemMenu opens a one-entry dialog, and the entry calls the onDeleteFile or
 * onCancelDownload hooks, which do nothing here and are meant to be overridden.
 */
package com.torbedor.iReader.fileDownload.UI;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.collection.ArrayMap;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.util.Map;

import download.DownloadInfo2;
import download.FontDownloadTask;

public abstract class ActivityPluginBase extends ActivityBase {
    public TitleBar titleBar;
    public FontDownloadTask downloadTask;
    public ListView pluginListView;
    public float displayDensity;

    public String[] downloadKeys;
    public View skinView;

    public View.OnClickListener navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private void showAppMenu(final DownloadInfo2 item) {
        // The menu entry always uses key 5. Only its label depends on fileType: 6 shows "delete
        // file" and 17 shows "uninstall". For any other fileType the map is empty.
        Map<Integer, String> map = new ArrayMap<>();
        if (item.fileType == 6) {
            map.put(5, APP.getString(R.string.market_delete_file));
        } else if (item.fileType == 17) {
            map.put(5, APP.getString(R.string.plugin_uninstall));
        }

        mListDialogHelper = new ListDialogHelper(this, map);
        OnZYItemClickListener l = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int i, long l) {
                mListDialogHelper.updateView(i);

                // The item id l carries the map key, so the command is compared against 5 whatever
                // label was shown.
                int command = (int) l;
                if (command == 5) {
                    onDeleteFile(item);
                }

                if (zyDialog != null && zyDialog.isShowing()) {
                    zyDialog.dismiss();
                }
            }
        };
        ZYDialog dlg = mListDialogHelper.buildDialog(this, l);
        dlg.show();
    }

    private void showCancelMenu(final DownloadInfo2 item) {
        Map<Integer, String> map = new ArrayMap<>();
        // A single entry, key 6, whose selection goes to onCancelDownload.
        map.put(6, APP.getString(R.string.cancel_download));

        mListDialogHelper = new ListDialogHelper(this, map);
        OnZYItemClickListener l = new OnZYItemClickListener() {
            @Override
            public void onItemClick(ZYDialog zyDialog, AdapterView<?> adapterView, View view, int i, long l) {
                mListDialogHelper.updateView(i);
                int command = (int) l;
                if (command == 6) {
                    onCancelDownload(item);
                }
                if (zyDialog != null && zyDialog.isShowing()) {
                    zyDialog.dismiss();
                }
            }
        };
        ZYDialog dlg = mListDialogHelper.buildDialog(this, l);
        dlg.show();
    }

    public void onDeleteFile(DownloadInfo2 item) {

    }

    public void onCancelDownload(DownloadInfo2 item) {

    }

    public void showItemMenu(final DownloadInfo2 item) {
        if (item == null) {
            return;
        }
        // 未下载完成的项显示取消菜单
        if (item.downloadInfo.status != 4) {
            showCancelMenu(item);
        } else {
            showAppMenu(item);
        }
    }

    public void setupView() {

        setContentView(R.layout.plugin_list_manager);
        titleBar = this.findViewById(R.id.public_title);
        titleBar.setTitle(R.string.high_line_note);
        titleBar.setNavigationIconDefault();
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // initListView below calls setupTitleBar, which looks up the title bar again and replaces
        // this navigation listener with navigationClickListener. Both listeners call finish.
        titleBar.setImmersive(this.isTransparentStatusBarAble());
        skinView = this.findViewById(R.id.themell_skin_and_font);

        displayDensity = DeviceInfor.displayDensity(getApplicationContext());

        Intent intent = getIntent();
        if (intent != null) {
            // downloadKeys stays null when the intent has no "downloads" extra.
            downloadKeys = intent.getStringArrayExtra("downloads");
        }
        initListView();
    }

    public void setupTitleBar() {

        titleBar = this.findViewById(R.id.public_title);

        titleBar.setImmersive(this.isTransparentStatusBarAble());
        titleBar.setNavigationOnClickListener(navigationClickListener);
        titleBar.onThemeChanged(true);

    }

    @Override
    public void finish() {
        super.finish();
        // Plays the right-slide transition as the activity closes. ActivityDownload's finish
        // reaches this through its own super call.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    public void setPageTitle(String title) {
        titleBar.setTitle(title);
    }

    public void initListView() {
        setupTitleBar();
        pluginListView = this.findViewById(R.id.plugin_main_list);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A 99999 message is always consumed, even when it carries no object. Every other message
        // goes to the superclass.
        boolean stop = false;
        switch (msg.what) {
            case 99999:
                Object obj = msg.obj;
                if (obj != null) {
                    DownloadInfo2 item = (DownloadInfo2) obj;
                    onItemUpdated(item);
                }
                stop = true;
                break;
        }
        return stop ? true : super.handleMessage(msg);
    }

    public abstract void onItemUpdated(DownloadInfo2 item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupView runs before any subclass code that follows super.onCreate, so the fields it
        // sets are ready by then.
        setupView();
    }
}
