/*
 * Posts work to a Handler, by default to one shared background HandlerThread started when the
 * class loads, so tasks without their own handler run one after another in posting order, off the
 * main thread.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * 独立线程执行的任务
 */

public class SingleThreadTask implements Runnable {

    public static HandlerThread backgroundThread;
    public static Handler backgroundHandler;
    public Handler handler;
    public Runnable task;

    static {
        // Created once in the static initializer at background priority and never quit, so its
        // looper and backgroundHandler stay available to every instance.
        backgroundThread = new HandlerThread("SingleThread", Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    public SingleThreadTask() {
    }

    public SingleThreadTask(Runnable task) {
        this.task = task;
    }

    public SingleThreadTask(Runnable task, Handler h) {
        this.task = task;
        this.handler = h;
    }

    @Override
    public void run() {

    }

    /**
     * Uses the given handler or the shared background one, and the given task or this object;
     * run() here is empty, so execute without a task has an effect only in a subclass that
     * overrides run.
     */
    public void execute() {
        Handler myHandler = handler;
        Runnable myCmd = task;
        if (myHandler == null) {
            myHandler = backgroundHandler;
        }
        if (myCmd == null) {
            myCmd = this;
        }

        if (myHandler != null && myCmd != null) {
            myHandler.post(myCmd);
        }
    }
}
