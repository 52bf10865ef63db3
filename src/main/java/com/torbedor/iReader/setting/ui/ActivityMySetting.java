/*
 * Hosts a FragmentSetting below a title bar whose back button finishes the activity. Once onCreate
 * has made the fragment, getHandler returns the fragment's handler. On finish the caller gets
 * RESULT_OK when push is enabled in the general config and RESULT_CANCELED otherwise. A night-mode
 * change reapplies theming and redraws the night shadow layer.
 */
package com.torbedor.iReader.setting.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import translucent.NightModeHelper;

public class ActivityMySetting extends ActivityBase {


    public static final String KEY_GOTO_ACCOUNT_SAFETY = "gotoAccountSafety";

    public FragmentSetting settingFragment;

    public void applyNightMode(boolean isNight) {
        if (getNightShadowView() != null) {
            getNightShadowView().setNightMode(isNight);
        }
    }

    @Override
    public void finish() {
        // The result must be set before super.finish for the caller to receive it.
        setResult(ConfigMgr.getInstance().getGeneralConfig().mEnablePush ? RESULT_OK : RESULT_CANCELED);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public Handler getHandler() {
        // settingFragment is assigned in onCreate, so before that the base handler is used; the
        // fragment's getHandler itself returns null until the fragment has been attached.
        if (settingFragment != null) {
            return settingFragment.getHandler();
        } else {
            return super.getHandler();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_zy);
        // A new fragment is created and replaces the container's content on every onCreate,
        // including after the activity is recreated.
        settingFragment = new FragmentSetting();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.activity_zy_setting, settingFragment);
        fragmentTransaction.commit();

        TitleBar titleBar = findViewById(R.id.public_title);
        titleBar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setImmersive(isTransparentStatusBarAble());
        titleBar.setTitle(R.string.dialog_menu_setting);
    }

    @Override
    public void onNightChanged() {
        super.onNightChanged();
        NightModeHelper.apply(this, true);
        try {
            // The shadow view is cast to View so it can be invalidated; any throwable, including a
            // failed cast, is swallowed so a theme change cannot crash the activity.
            View mInterceptLayer = (View) getNightShadowView();
            if (mInterceptLayer != null) {
                mInterceptLayer.invalidate();
            }
        } catch (Throwable e) {
        }
    }
}
