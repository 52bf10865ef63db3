package app.plugin3;

import com.torbedor.iReader.app.PATH;

import app.core.PluginContextWrapper;

/**
 * 插件安装目录, 以及换资源、换 ClassLoader 时改写框架字段
 */
public class PluginPaths {

    /**
     * 已安装插件与 installedlist.plugin 所在目录, 以 "/" 结尾
     */
    public static String getInstallDir() {
        return PATH.getWorkDir() + "plugin/";
    }

    public static void setFieldValue(Object obj, String fieldName, Object value) {
        PluginContextWrapper.setFieldValue(obj, fieldName, value);
    }
}
