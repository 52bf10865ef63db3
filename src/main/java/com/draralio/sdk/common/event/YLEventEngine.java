/*
 * Keeps a copy-on-write list of entries, each holding a subscriber, a method and a thread mode.
 * post walks that list and calls each entry whose parameter type accepts the event. The call is
 * made inline, or for MAIN from a background thread it is posted to the main looper. Because
 * iteration runs over a snapshot, handlers may register or unregister during a post.
 */
package com.draralio.sdk.common.event;

import android.os.Handler;
import android.os.Looper;

import com.draralio.sdk.common.util.FSLogcat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 进程内事件总线: register 的对象上带 @YLSubscribe 的方法接收参数类型匹配的事件
 */
public class YLEventEngine {
    private static final YLEventEngine DEFAULT = new YLEventEngine();
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<Subscription> mSubscriptions = new CopyOnWriteArrayList<>();

    public static YLEventEngine getDefault() {
        return DEFAULT;
    }

    public void register(Object subscriber) {
        if (subscriber == null) return;
        // Dropped first, so registering the same object twice does not deliver each event twice.
        unregister(subscriber);
        // getMethods sees only public methods, inherited ones included; annotated methods without
        // exactly one parameter are skipped.
        for (Method m : subscriber.getClass().getMethods()) {
            YLSubscribe sub = m.getAnnotation(YLSubscribe.class);
            if (sub != null && m.getParameterTypes().length == 1) {
                mSubscriptions.add(new Subscription(subscriber, m, sub.threadMode()));
            }
        }
    }

    public void unregister(Object subscriber) {
        List<Subscription> remove = new ArrayList<>();
        for (Subscription s : mSubscriptions) {
            // Compared by identity, so an equal but distinct object is not removed.
            if (s.subscriber == subscriber) remove.add(s);
        }
        mSubscriptions.removeAll(remove);
    }

    public void post(final Object event) {
        if (event == null) return;
        for (final Subscription s : mSubscriptions) {
            if (!s.method.getParameterTypes()[0].isInstance(event)) continue;
            if (s.mode == ThreadMode.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
                mMain.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread, so a subscriber unregistered after the
                        // post is not called.
                        if (mSubscriptions.contains(s)) s.invoke(event);
                    }
                });
            } else {
                s.invoke(event);
            }
        }
    }

    private static class Subscription {
        final Object subscriber;
        final Method method;
        final ThreadMode mode;

        Subscription(Object subscriber, Method method, ThreadMode mode) {
            this.subscriber = subscriber;
            this.method = method;
            this.mode = mode;
        }

        void invoke(Object event) {
            try {
                method.invoke(subscriber, event);
            } catch (IllegalAccessException | InvocationTargetException e) {
                // Exceptions thrown by a handler arrive wrapped and are only logged, so delivery
                // to the remaining subscribers goes on.
                FSLogcat.e("YLEventEngine", method.getName() + ": " + e);
            }
        }
    }
}
