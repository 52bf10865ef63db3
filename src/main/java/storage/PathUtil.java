package storage;

import com.torbedor.iReader.app.PATH;

/**
 * 应用存储的根目录(放 dg.dg 等环境配置文件), 以 "/" 结尾
 */
public class PathUtil {

    public static String getBaseDir() {
        return PATH.getWorkDir();
    }
}
