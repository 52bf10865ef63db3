/*
 * Backs a configuration screen for the server environment and build values. The fields start from
 * the current ServerConfig, Device and URL values and are changed through the fragment. saveConfig
 * writes them to a dedicated SharedPreferences file and then calls ServerConfig.initialize().
 * clearConfig empties that file and calls it again.
 */
package app.presenter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.core.ServerConfig;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.ui.fragment.DgConfigFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

public class DgConfigPresenter extends FragmentPresenter<DgConfigFragment> {

    public int urlType = ServerConfig.currentEnv;
    public int configValue = ServerConfig.configureFlag;
    public String device = Device.CHANNEL_ID;
    public String appUpdateVersion = Device.APP_UPDATE_VERSION;
    public String baseUrl = URL.URL_BASE_PHP;
    /**
     * -1 marks the topic as unset, and saveConfig writes it only when it holds another value.
     */
    public int topic = -1;
    /**
     * Holds display labels for environment ids 1, 2 and 3. It stays null until onCreate runs.
     */
    public SparseArray<String> envNames;

    public DgConfigPresenter(DgConfigFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEnvNames();
    }

    private void initEnvNames() {
        envNames = new SparseArray<>();
        envNames.put(1, "灰度");
        envNames.put(2, "仿真");
        envNames.put(3, "正式");
    }

    /**
     * 保存输入的配置。
     */
    public void saveConfig(String configStr, String channel, String inner, String custom) {
        // Edits are collected and then written once with apply(), which saves asynchronously.
        SharedPreferences.Editor editor = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode()).edit();
        editor.putInt("com.torbedor.iReader.UrlType", urlType);
        // The config flag is stored only when urlType is 2 and the text is non-empty. A
        // non-numeric string makes parseInt throw before apply(), so nothing from this call is
        // saved.
        if (urlType == 2 && !TextUtils.isEmpty(configStr)) {
            int configFlag = Integer.parseInt(configStr);
            editor.putInt("com.torbedor.iReader.configure", configFlag);
            configValue = configFlag;
        }
        // Empty inputs leave any previously stored channel, inner version or host in place instead
        // of clearing them.
        if (!TextUtils.isEmpty(channel)) {
            editor.putString("com.torbedor.iReader.channel", channel);
        }
        if (!TextUtils.isEmpty(inner)) {
            editor.putString("com.torbedor.iReader.innerversion", inner);
        }
        if (!TextUtils.isEmpty(custom)) {
            editor.putString("com.torbedor.iReader.custom_host", custom);
        }
        if (topic != -1) {
            editor.putInt("com.torbedor.iReader.topic", topic);
        }
        editor.apply();

        // Runs after apply() so that initialization follows the edits made here.
        ServerConfig.initialize();
    }

    public void clearConfig() {
        // Removes every key in this preferences file, urlType included, before initializing again.
        IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.dg.SP", APP.getPreferenceMode()).edit().clear().apply();
        ServerConfig.initialize();
    }

}
