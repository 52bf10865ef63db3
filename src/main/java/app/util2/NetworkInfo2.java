/*
 * Supplies network details for reports as strings that are never null, turning a null from either
 * lookup into an empty string.
 */
package app.util2;

import com.torbedor.iReader.app.APP;

/**
 * 上报用的网络信息
 */
public class NetworkInfo2 {

    /**
     * 本机第一个非回环 IPv4 地址, 取不到时为 ""
     */
    public static String getIp() {
        String ip = NetworkDiagnoser.getLocalIpAddress();
        return ip == null ? "" : ip;
    }

    /**
     * 当前网络类型的显示名, 如 "WIFI"; 未初始化时为 ""
     */
    public static String getNetworkType() {
        String name = APP.getAppContext() == null ? null : NetworkTypes.getNetworkTypeName(APP.getAppContext());
        return name == null ? "" : name;
    }
}
