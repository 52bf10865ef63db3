/*
 * Static front for one shared ActionObservable, so receivers registered here get broadcasts sent
 * from anywhere in the process.
 */
package com.torbedor.iReader.idea;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * 进程内的 action 广播, 所有收发都经过同一个 ActionObservable。
 */
public class ActionManager {
    /**
     * Static, so registrations live for the whole process rather than for any single screen.
     */
    private static final ActionObservable sObservable = new ActionObservable();

    public static void registerBroadcastReceiver(ActionObservable.ActionReceiver receiver, IntentFilter filter) {
        sObservable.registerBroadcastReceiver(receiver, filter);
    }

    public static void unregisterBroadcastReceiver(ActionObservable.ActionReceiver receiver) {
        sObservable.unregisterBroadcastReceiver(receiver);
    }

    public static void sendBroadcast(Intent intent) {
        sObservable.sendBroadcast(intent);
    }

    /**
     * 按优先级从高到低分发, 有接收者中止时返回 true
     */
    public static boolean sendOrderedBroadcast(Intent intent) {
        return sObservable.sendOrderedBroadcast(intent);
    }
}
