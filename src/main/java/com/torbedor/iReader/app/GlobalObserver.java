/*
 * A process-wide singleton that forwards two events, night-mode changes and epub font-switch
 * changes, to the listeners registered for each. Register, unregister and the list snapshot all
 * lock the same instance. Callbacks then run outside the lock, on whatever thread calls notify. A
 * listener may therefore unregister itself, or register another, during a callback without a
 * ConcurrentModificationException; such changes take effect from the next notify.
 */
package com.torbedor.iReader.app;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局观察者: 夜间模式切换, epub 字体开关变化.
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchChanged(boolean enable);
    }

    private static final GlobalObserver sInstance = new GlobalObserver();

    private final List<NightChangeObserver> mNightObservers = new ArrayList<>();
    private final List<EpubFontSwitchObserver> mEpubFontObservers = new ArrayList<>();

    public static GlobalObserver getInstance() {
        return sInstance;
    }

    public synchronized void registerNightChangeObserver(NightChangeObserver observer) {
        // Null is ignored, and a listener already present (by equals) is not added twice, so it is
        // called at most once per notify.
        if (observer != null && !mNightObservers.contains(observer)) {
            mNightObservers.add(observer);
        }
    }

    public synchronized void unRegisterNightChangeObserver(NightChangeObserver observer) {
        mNightObservers.remove(observer);
    }

    public void notifyNightChange() {
        List<NightChangeObserver> copy;
        synchronized (this) {
            // Copy under the lock, call outside it. This keeps listener code from running while
            // the lock is held and from disturbing the loop below.
            copy = new ArrayList<>(mNightObservers);
        }
        for (NightChangeObserver observer : copy) {
            observer.onNightChanged();
        }
    }

    public synchronized void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null && !mEpubFontObservers.contains(observer)) {
            mEpubFontObservers.add(observer);
        }
    }

    public synchronized void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        mEpubFontObservers.remove(observer);
    }

    public void notifyEpubFontSwitchChange(boolean enable) {
        List<EpubFontSwitchObserver> copy;
        synchronized (this) {
            copy = new ArrayList<>(mEpubFontObservers);
        }
        for (EpubFontSwitchObserver observer : copy) {
            observer.onEpubFontSwitchChanged(enable);
        }
    }
}
