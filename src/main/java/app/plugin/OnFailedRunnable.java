/*
 * Posted when isInstall fails after installing; it calls onStop, then onResume, and needs a
 * non-null callback.
 */
package app.plugin;

/**
 * 安装失败
 */
public class OnFailedRunnable implements Runnable{
    public final InstallTask installTask;

    public OnFailedRunnable(InstallTask installTask) {
        this.installTask = installTask;
    }

    @Override
    public void run() {
        installTask.callback.onStop();
        installTask.callback.onResume();
    }
}
