/*
 * Turns the device version string into the short integer version number that plugins see.
 */
package plugin;

import com.torbedor.iReader.app.Device;

/**
 * 插件看到的宿主版本：版本串前三位，如 "720010" 为 720。插件据此判断宿主是否支持某项能力。
 */
public class Response2 {

    public static int getVersion() {
        String version = Device.getVersion();
        try {
            // For "720010" the first three characters give 720. A string of three or fewer
            // characters is parsed whole. A null or non-numeric string ends in the catch and
            // returns 0.
            return Integer.parseInt(version.length() > 3 ? version.substring(0, 3) : version);
        } catch (Exception e) {
            return 0;
        }
    }
}
