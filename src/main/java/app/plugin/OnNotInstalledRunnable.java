/*
 * Posted when isCurrentVersionSupported returns false; it calls onStop, then onStart, on the
 * handler thread with a non-null callback.
 */
package app.plugin;

/**
 * 当前版本不支持
 */
public class OnNotInstalledRunnable implements Runnable{
    public final InstallTask installTask;

    public OnNotInstalledRunnable(InstallTask installTask) {
        this.installTask = installTask;
    }

    @Override
    public void run() {
        installTask.callback.onStop();
        installTask.callback.onStart();
    }
}
