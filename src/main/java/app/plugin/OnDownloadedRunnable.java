/*
 * Runs on the application handler and calls only onResume; it needs a non-null callback, which
 * InstallTask checks before posting it.
 */
package app.plugin;

/**
 * 下载任务状态不允许安装时回调
 */
public class OnDownloadedRunnable implements Runnable{
    public final InstallTask installTask;

    public OnDownloadedRunnable(InstallTask installTask) {
        this.installTask = installTask;
    }

    @Override
    public void run() {
        installTask.callback.onResume();
    }
}
