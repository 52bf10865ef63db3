/*
 * Shows a dialog with one switch that turns on or off whether EPUB books may use a changed font.
 * onCreate sets the switch from the stored read-config flag before it attaches the listener, so
 * this first setChecked does not run the listener. Each toggle then stores the new value, tells
 * GlobalObserver, updates the switch's content description to on or off, and shows a success
 * toast.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

import bookshelf.ToastUtil2;
import dialog.BaseDialog;

/**
 * @className: EpubSettingFontDilaog
 * @description: 是否支持修改epub字体
 */
public class EpubSettingFontDilaog extends BaseDialog {

    public Switch         switchButton;

    public EpubSettingFontDilaog(Context context) {
        super(context, R.style.EpubSettingFontDilaog);
        getWindow().setWindowAnimations(R.style.Animation_menuAnim);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_epub_font_setting);
        switchButton = findViewById(R.id.switch_button);
        // The stored flag is applied before the listener is attached on the next line, so opening
        // the dialog does not write the config or notify observers.
        switchButton.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        switchButton.setOnCheckedChangeListener(checkedChangeListener);
        Util.setContentDesc(switchButton, "epub_support_change_font/" + (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont ?
                "on" : "off"));
    }

    public CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            ConfigMgr.getInstance().getReadConfig().changeEpubFont(isChecked);
            GlobalObserver.getInstance().notifyEpubFontSwitchChange(isChecked);
            Util.setContentDesc(switchButton, "epub_support_change_font/" + (isChecked ? "on" : "off"));
            ToastUtil2.showStringRes(R.string.set_success);
        }
    };

    @Override
    public int getDialogWidth() {
        // The dialog fills the window width.
        return WindowManager.LayoutParams.MATCH_PARENT;
    }
}
