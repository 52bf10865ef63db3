package com.torbedor.iReader.read.Config;

import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import readstyle.ReadStyleItem;
import readstyle.UserStoreConfig;

/**
 * 配置管理: owns the read settings, the general settings, the user's stored custom theme and the
 * theme list. The configs are read from storage on first use and again by load().
 */
public class ConfigMgr {
    private static final ConfigMgr INSTANCE = new ConfigMgr();

    /** Set while a settings backup that includes the book database runs. */
    public boolean mBakDBBookOpening;

    private Config_Read mReadConfig;
    private Config_General mGeneralConfig;
    private UserStoreConfig mUserStoreConfig;
    private final Map<String, ReadStyleItem> mThemes = new LinkedHashMap<String, ReadStyleItem>();

    {
        // 用户自定义主题: 阅读设置窗口把它绑在主题行的"更多"上
        ReadStyleItem user = new ReadStyleItem();
        user.styleId = user.name = Config_Read.THEME_USER;
        mThemes.put(user.name, user);
    }

    public static ConfigMgr getInstance() {
        return INSTANCE;
    }

    SharedPreferences getSharedPreferences(String name) {
        return APP.getAppContext().getSharedPreferences(name, APP.getPreferenceMode());
    }

    public synchronized Config_Read getReadConfig() {
        if (mReadConfig == null) {
            mReadConfig = new Config_Read();
            mReadConfig.load();
        }
        return mReadConfig;
    }

    public synchronized Config_General getGeneralConfig() {
        if (mGeneralConfig == null) {
            mGeneralConfig = new Config_General();
            mGeneralConfig.load();
        }
        return mGeneralConfig;
    }

    public synchronized UserStoreConfig getConfig_UserStore() {
        if (mUserStoreConfig == null) {
            mUserStoreConfig = new UserStoreConfig();
        }
        return mUserStoreConfig;
    }

    /** Themes known to the reader, by name, in the order they were added. */
    public Map<String, ReadStyleItem> getThemes() {
        return mThemes;
    }

    /** Rereads both configs from storage, e.g. after a restore or a reset. */
    public synchronized void load() {
        getReadConfig().load();
        getGeneralConfig().load();
    }

    /**
     * Writes the stored settings into a zip at zipPath, one JSON entry per config. Returns false
     * when the file cannot be written.
     */
    public boolean saveToZipFile(String zipPath) {
        if (zipPath == null) {
            return false;
        }
        File file = new File(zipPath);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(file));
            Config_Base[] configs = {getReadConfig(), getGeneralConfig()};
            for (Config_Base config : configs) {
                out.putNextEntry(new ZipEntry(config.getPrefsName() + ".json"));
                out.write(config.toJson().toString().getBytes("UTF-8"));
                out.closeEntry();
            }
            return true;
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }
}
