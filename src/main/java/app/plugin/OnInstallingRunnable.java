/*
 * Posted before the install check begins; it only calls the callback's onDestroy, and InstallTask
 * posts it only with a non-null callback.
 */
package app.plugin;

/**
 * 开始进行插件的安装工作
 */
public class OnInstallingRunnable implements Runnable{
    public final InstallTask installTask;

    public OnInstallingRunnable(InstallTask installTask) {
        this.installTask = installTask;
    }

    @Override
    public void run() {
        installTask.callback.onDestroy();
    }
}
