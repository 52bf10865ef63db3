/*
 * Shows a backup screen with two rows: tapping the local row opens the presenter's backup menu,
 * and tapping the shelf row opens its recovery menu. The presenter is created when the fragment is
 * constructed. In multi-window mode, configuration changes are passed on so the presenter can
 * dismiss its dialog.
 */
package com.torbedor.iReader.setting.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

import settings.BackupPresenter;

public class FragmentSettingBackup extends AbsFragmentSetting<BackupPresenter> implements Preference.OnPreferenceClickListener {
    public Preference shelfBackup;
    public Preference localBackup;

    {
        // An instance initializer runs during construction, before onCreate, so the presenter
        // exists by the time any row can be clicked.
        setPresenter(new BackupPresenter(this));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting_backup);
        bindPreferences();
    }

    private void bindPreferences() {
        shelfBackup = findPreference(getString(R.string.setting_key_shelf_backup_restore));
        localBackup = findPreference(getString(R.string.setting_key_local_backup_restore));
        shelfBackup.setOnPreferenceClickListener(this);
        localBackup.setOnPreferenceClickListener(this);
    }

    /**
     * 点击回调
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A second tap within 200 ms is ignored, and true is returned so the click still counts as
        // handled.
        if (Util.inQuickClick(200L)) return true;
        if (preference == localBackup) {
            presenter.showBackupMenu();
        } else if (preference == shelfBackup) {
            presenter.showRecoveryMenu();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 界面内容全部加载完成，在onCreate后执行
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The presenter is asked to dismiss its dialog only in multi-window mode and only when a
        // presenter is set.
        if (APP.isInMultiWindowMode && presenter != null) {
            presenter.dismissDialogInMultiWindow(newConfig);
        }
    }
}
