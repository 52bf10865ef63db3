/*
 * Hosts the backup and restore settings screen. onCreate inflates the shared settings layout and
 * swaps a new FragmentSettingBackup into its container. It then sets up the title bar, whose back
 * icon finishes the activity.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

/**
 * 备份与恢复：在 activity_zy_setting 中放 FragmentSettingBackup，标题栏返回即关闭
 */
public class ActivitySettingBackup extends ActivityBase {

    public FragmentSettingBackup settingFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_zy);
        settingFragment = new FragmentSettingBackup();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_zy_setting, settingFragment);
        // commit() only schedules the transaction, so the fragment attaches after this point
        // rather than immediately.
        transaction.commit();

        TitleBar titleBar = findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The bar is laid out for a transparent status bar only when the base activity says that
        // is possible.
        titleBar.setImmersive(isTransparentStatusBarAble());
        titleBar.setTitle(R.string.setting_backup_restore);
    }

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish(), so any way of closing, including the system back key,
        // leaves with the right-push slide.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }
}
