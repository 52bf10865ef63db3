package download;

import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.fileDownload.FileDownload;
import com.torbedor.iReader.fileDownload.FileDownloadManager;

import java.util.ArrayList;

/**
 * WIFI 下自动下载的文件(字体、插件、安装包等)随网络切换开始或暂停。
 */
public class AutoDownloadFlags {
    public static final int NET_WIFI = 3;

    /**
     * 切到 WIFI 时启动标记为自动下载的任务; 离开 WIFI 时暂停正在进行的自动下载任务, 以免耗用移动流量。
     */
    public static void onNetworkChanged() {
        FileDownloadManager manager = FileDownloadManager.getInstance();
        if (Device.getNetType() == NET_WIFI) {
            manager.startAutoApk();
            return;
        }
        ArrayList<FileDownload> running = manager.getTasks(1);
        if (running == null) {
            return;
        }
        for (FileDownload task : running) {
            if (task.mFileProperty.autoDownload) {
                manager.pause(task.mFileProperty.downloadInfo.filePathName);
            }
        }
    }
}
