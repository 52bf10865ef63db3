/*
 * Shared base for plugins that locates, verifies, reads metadata for, unpacks and removes a
 * plugin's files on disk. Metadata comes from an RSA-encrypted meta file in the plugin directory.
 * It is decrypted with an embedded public key, parsed into a PluginConfig and stored in the
 * pluginInfo field. Install checks walk that config's file list and map each entry to a
 * native-library, archive or plain path, then check that the file exists or that its MD5 matches a
 * signed value. Version and update queries build on the install check, and subclasses do the
 * unpacking after install() confirms the downloaded zip is present.
 */
package app.plugin;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.plugin3.PluginConfig;
import app.util2.ArchiveExtractor;
import app.util2.RsaUtils;

public abstract class BasePlugin extends AbsPlugin {

    /**
     * Holds the most recently loaded metadata. loadPluginInfo overwrites it on every call, storing
     * null when the meta file is missing or unreadable, and getPluginInfo fills it lazily.
     */
    public PluginConfig pluginInfo;

    public BasePlugin(String pluginName) {
        super(pluginName);
    }

    /**
     * Returns true only when the config is present, the version is high enough and every listed
     * file passes. A null file list counts as installed, and with isCheckMd5 false only existence
     * is checked.
     */
    private boolean verifyInstall(PluginConfig pluginInfo, double minSupportVersion, boolean isCheckMd5) {
        if (pluginInfo == null) {
            return false;
        }
        // A minimum of 0 disables this check; otherwise, for example, a minimum of 2.0 against an
        // installed 1.5 fails verification.
        if (minSupportVersion != 0 && minSupportVersion > pluginInfo.getVersionNumber()) {
            return false;
        }

        // so is the library-name prefix for the running CPU architecture. Only .so entries
        // starting with it are looked for in the extracted native directory.
        String so = PluginUtil.getLibFile(PluginUtil.getCpuArchitecture());
        String assetPath = PATH.getInsidePluginPath() + pluginInfo.cfgName + "/" + PluginUtil.getPathInfo(pluginInfo.cfgName) + "/";
        String plugPath = PluginUtil.getPlugDir(pluginInfo.cfgName);
        ArrayList<PluginConfig.PluginFile> fileList = pluginInfo.fileList;
        if (fileList != null) {
            for (PluginConfig.PluginFile pluginFile : fileList) {
                File file;
                if (pluginFile.fileName.endsWith(".so") && pluginFile.fileName.startsWith(so)) { // so库
                    // The listed name is preferred; if that file is absent, the renamed form that
                    // PluginUtil derives from the name and getPathInfo() is used instead.
                    if (FILE.isExist(assetPath + pluginFile.fileName)) {
                        file = new File(assetPath + pluginFile.fileName);
                    } else {
                        file = new File(assetPath + PluginUtil.getFinalSoName(pluginFile.fileName, getPathInfo()));
                    }
                } else if (pluginFile.fileName.endsWith(".apk")) {
                    // Any .apk entry maps to the single plugin archive path, whatever its listed
                    // name.
                    file = new File(getPluginPath(pluginName));
                } else {
                    file = new File(plugPath + pluginFile.fileName);
                }
                if (isCheckMd5) {
                    if (!file.exists()) {
                        return false;
                    }
                    // The stored digest is encrypted: it is turned into bytes, decrypted with the
                    // embedded public key, and compared as a string with the file's computed MD5.
                    // A decrypt failure is logged and treated as not installed.
                    byte[] standard = MD5.getByte(pluginFile.fileMd5);
                    byte[] decrypt = null;
                    try {
                        decrypt = RsaUtils.decryptBytesByPublicKey(standard, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC43ybfty3yUYJylo3daJTH9CCqHp0jQBCoyb81qgo2Pkuczv0xrrn74/vml6w8l1xsU5T2CMPZvuijIA84Rkfp1bD8+8vZLRprCSSwtn+cdObkx45uIBWZj5p/JpTErwXFTNZNhi7MxoxwzpNnBK51tTOyycAeCO421FQXq4C/2wIDAQAB");
                    } catch (Exception e) {
                        LOG.E("log", e.getMessage());
                    }
                    if (decrypt == null) {
                        return false;
                    }
                    byte[] fileBytes = MD5.md5(file);
                    if (fileBytes == null) {
                        return false;
                    }
                    if (!(MD5.getString(fileBytes).equals(MD5.getString(decrypt)))) {
                        return false;
                    }
                } else {
                    if (!file.exists()) {
                        return false;
                    }
                }
            }
        }


        return true;
    }

    public PluginConfig loadPluginInfo() {
        // Re-reads and decrypts the meta file on each call. A null or empty result skips parsing
        // and stores null.
        String info = readMetaFile(pluginName);
        PluginConfig pluginInfo = !TextUtils.isEmpty(info) ? parseInfo(info) : null;
        this.pluginInfo = pluginInfo;
        return pluginInfo;
    }

    /**
     * Overridable hook; the default builds the config directly from the decrypted JSON text.
     */
    public PluginConfig parseInfo(String metaJson) {
        return new PluginConfig(metaJson);
    }

    /**
     * Reads the whole meta file in 512-byte chunks, decodes it as UTF-8 and decrypts it with a
     * second embedded public key. Returns null when the file is missing or empty, or when any read
     * or decrypt step throws, which is logged.
     */
    public String readMetaFile(String assest) {
        String path = getMetaPath(assest);
        File metaFile = new File(path);
        if (metaFile.exists()) {
            try (InputStream inputStream = new FileInputStream(metaFile)) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int count = 0;
                int length = 0;
                byte[] buf = new byte[512];
                while ((count = inputStream.read(buf, 0, 512)) > 0) {
                    baos.write(buf, 0, count);
                    length = length + count;
                }
                if (length > 0) {
                    String result = new String(baos.toByteArray(), "UTF-8");
                    String base = result;

                    String resultBack = RsaUtils.decryptByPublicKey(base, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNf/Rpgdfom9qA+gxTKiYyKNw6BXjUAtIs9K6sFInwUw7lz+CHpFpRIfaJk4UbhpvkrGPAdqVxw9F2IFARMhbMQAgRf4Qt0h0QuozFzSEIuT2NZ7XtAVnJSKBk+VAUnHSgdZ1RGp7x3YdhW8PF2els9vn+uJ7iFlMlpfzT7r1TXQIDAQAB");
                    inputStream.close();
                    baos.close();
                    return resultBack;
                }
                inputStream.close();
                baos.close();
            } catch (Exception e) {
                LOG.E("log", e.getMessage());
            }
        }

        return null;
    }

    @Override
    public double getCurrVersion() {
        double version = 0d;
        // This is an existence-only install check with no minimum version, and a plugin that is
        // not installed reports 0. The meta file is then read again, and a version string that is
        // not a number makes Double.valueOf throw.
        if (isInstall(0, false)) {
            PluginConfig pluginInfo = loadPluginInfo();
            version = pluginInfo != null ? Double.valueOf(pluginInfo.version) : 0d;
        }

        return version;
    }

    @Override
    public String getPluginName() {
        // Always reloads the metadata instead of using the cached field.
        PluginConfig pluginInfo = loadPluginInfo();
        return pluginInfo != null ? pluginInfo.name : null;
    }

    @Override
    public boolean hasUpdate(double supportVersion) {
        // For example, installed version 1.2 with supportVersion 1.5 gives true. A plugin that is
        // not installed never reports an update.
        return isInstall(0, false) && getCurrVersion() < supportVersion;
    }

    @Override
    public boolean isInstall(double supportVersion, boolean md5) {
        return verifyInstall(loadPluginInfo(), supportVersion, md5);
    }

    /**
     * 公共的安装前检查: 下载的插件包需在; 解包由子类做
     */
    @Override
    public boolean install() {
        return FILE.isExist(PluginUtil.getZipPath(pluginName));
    }

    @Override
    public boolean uninstall() {
        try {
            // Removes the downloaded zip, the extracted native directory and the plugin directory,
            // in that order. The first exception skips the remaining deletions and makes the
            // method return false.
            FILE.delete(PluginUtil.getZipPath(pluginName));
            String assetPath = PATH.getInsidePluginPath() + pluginName + "/";
            PluginUtil.deleteDirectory(new File(assetPath));
            PluginUtil.deleteDirectory(new File(PluginUtil.getPlugDir(pluginName)));
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            return false;
        } finally {
            // Runs in finally, so the uninstall notification fires whether or not deletion
            // succeeded.
            PlatformImpl.onPluginUninstalled(pluginName);
        }
        return true;
    }

    public PluginConfig getPluginInfo() {
        // Loads lazily; unlike loadPluginInfo, later calls reuse the cached config, while a null
        // result is retried on the next call.
        if (pluginInfo == null) {
            pluginInfo = loadPluginInfo();
        }
        return pluginInfo;
    }

    /**
     * 插件 plugin.meta 文件路径
     */
    public String getMetaPath(String assest) {
        return PluginUtil.getPlugDir(assest) + "plugin.meta";
    }

    public boolean extractPlugin(String fileName, int cpuType) {
        // Creates a per-fileName subdirectory of the native area, then extracts into it the
        // entries of this plugin's archive that match the library prefix for the given CPU type.
        String assetPath = PATH.getInsidePluginPath() + pluginName + "/" + fileName + "/";
        FILE.createDir(assetPath);
        String prefix = PluginUtil.getLibFile(cpuType);
        return ArchiveExtractor.extractByPrefix(getPluginPath(pluginName), assetPath, prefix, fileName);
    }


    public String getPluginPath(String pluginName) {
        // Web and hot-fix plugins are packaged as .apk and all others as .jar. The base name comes
        // from the no-argument getPathInfo().
        if (PluginUtil.isWebPlugin(pluginName)
                || PluginUtil.isHotFix(pluginName)) {
            return PluginUtil.getPlugDir(pluginName) + getPathInfo() + ".apk";
        }
        return PluginUtil.getPlugDir(pluginName) + getPathInfo() + ".jar";
    }

    public boolean extractAssets(String pluginName, String jarName) {
        String plugDir = PluginUtil.getPlugDir(pluginName);
        // Unpacks the assets folder of the named jar into the same plugin directory.
        return ArchiveExtractor.extractFolder(plugDir + jarName + ".jar", plugDir, "assets");
    }

    public boolean isOlderThan(double minVersion) {
        PluginConfig pluginInfo = getPluginInfo();
        // Returns false when no metadata is available; otherwise it compares numerically, so
        // version 3.0 against a minimum of 3.1 counts as older.
        return pluginInfo != null && Double.valueOf(pluginInfo.version) < minVersion;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }
}
