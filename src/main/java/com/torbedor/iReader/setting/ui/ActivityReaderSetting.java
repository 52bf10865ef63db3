/*
 * Shows either the comic settings fragment or the default settings fragment, chosen by the
 * KEY_SETTING_TYPE intent extra, below a title bar whose back button finishes the activity. The
 * fragment is added only on first creation, because the fragment manager restores it after
 * recreation. The integer constants are the stored values that AbsReaderFragmentSetting maps to
 * list positions. onCreate calls LoginStats.onSettingVisit, and onResume registers this activity
 * with APP as the current one.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import eventcache.LoginStats;

public class ActivityReaderSetting extends ActivityBase {

    public static final String KEY_SETTING_LOCAL_BOOK = "setting_local_book";
    public static final String KEY_SETTING_TYPE = "setting_type";
    public static final String TYPE_DEFAULT = "default";
    public static final String TYPE_CARTOON = "cartoon";

    public static final int OPTION_ZERO = 0;
    public static final int OPTION_ONE = 1;
    public static final int ANGLE_45 = 45;
    public static final int ANGLE_90 = 90;
    public static final int ANGLE_120 = 120;

    /**
     * Both equal 0, the same value as OPTION_ZERO.
     */
    public static final int OPTION_ZERO_ALT = 0;
    public static final int OPTION_ZERO_ALT2 = 0;
    public static final int VALUE_5 = 5;
    public static final int VALUE_15 = 15;
    public static final int VALUE_12000 = 12000;

    public FragmentTransaction transaction;
    public String settingType = TYPE_DEFAULT;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_zy);
        Intent intent = getIntent();
        if (intent != null) {
            // Overwrites the default with the extra, which is null when the extra is absent;
            // showSettingFragment treats null as the default type.
            settingType = intent.getStringExtra(KEY_SETTING_TYPE);
        }
        //区分设置界面 cartoon为漫画设置，其他为正常设置
        if (savedInstanceState == null) {
            // Skipped when restoring, because the fragment manager puts back the saved fragment
            // and adding another would stack a second one.
            showSettingFragment(settingType);
        }
        LoginStats.onSettingVisit();


        TitleBar titleBar = findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(isTransparentStatusBarAble());
        titleBar.setTitle(R.string.setting);
    }

    public void showSettingFragment(String type) {
        transaction = getFragmentManager().beginTransaction();
        // With the constant first, equals accepts a null type, and null selects the default
        // fragment.
        if (TYPE_CARTOON.equals(type)) {
            transaction.add(R.id.activity_zy_setting, new FragmentSettingCartoon(), TYPE_CARTOON);
        } else {
            PreferenceFragment settingFragment = new FragmentSettingDefault();
            // All intent extras, not only the type, become the default fragment's arguments.
            if (getIntent() != null && getIntent().getExtras() != null) {
                settingFragment.setArguments(getIntent().getExtras());
            }
            // Each fragment is tagged with its type string.
            transaction.add(R.id.activity_zy_setting, settingFragment, TYPE_DEFAULT);
        }
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            event.getAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A tap on home finishes the activity, and the item is still passed to super.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onResume() {
        super.onResume();
        APP.setCurrActivity(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
