/*
 * Keeps a process-wide registry of account-change callbacks and fans out before and after events
 * to them. Each callback is held by a weak reference, so registering it never keeps it alive;
 * collected entries are skipped when notifying and purged by removeListener. Add, remove, clear
 * and both notification loops synchronize on lock. The notify methods post their loop to
 * APP.getCurrHandler(), so callbacks run later on that handler's thread rather than in the caller.
 */
package account.login;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 帐号切换回调通知分发类
 */
public class AccountChangeNotifier {
    public static AccountChangeNotifier INSTANCE = new AccountChangeNotifier();

    /**
     * CopyOnWriteArrayList lets the notify methods check size without taking lock.
     */
    public CopyOnWriteArrayList<WeakReference<IAccountChangeCallback>> listeners = new CopyOnWriteArrayList<WeakReference<IAccountChangeCallback>>();
    public Object lock = new Object();

    /**
     * Compares by identity, not equals; it is only called from addListener, which already holds
     * lock, so the check and the add stay one step.
     */
    private boolean containsListener(IAccountChangeCallback listener) {
        for (WeakReference<IAccountChangeCallback> reference : listeners) {
            if (reference != null && reference.get() == listener) {
                return true;
            }
        }
        return false;
    }

    public static AccountChangeNotifier getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored, and registering the same object twice leaves a single entry.
     */
    public void addListener(IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            if (!containsListener(listener)) {
                listeners.add(new WeakReference<IAccountChangeCallback>(listener));
            }
        }
    }

    public void removeListener(IAccountChangeCallback listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            // Walks from the end so removing index i never shifts an entry still to be visited;
            // besides the given listener it also drops null entries and cleared references, so
            // each call cleans the list.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                WeakReference<IAccountChangeCallback> reference = listeners.get(i);
                if (reference == null || reference.get() == null || reference.get() == listener) {
                    listeners.remove(i);
                }
            }
        }
    }

    /**
     * With no listeners it returns before setting the switch-user flag; the posted Runnable reads
     * listeners when it runs, so a listener added or cleared in between is included or missed
     * accordingly.
     */
    public void notifyAfterAccountChange(final String oldUserName, final String newUserName) {
        if (listeners.size() == 0) {
            return;
        }
        APP.setSwitchUser(true);
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> reference : listeners) {
                        if (reference != null && reference.get() != null) {
                            reference.get().onAfterAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same delivery path as notifyAfterAccountChange, but the switch-user flag is left untouched.
     */
    public void notifyBeforeAccountChange(final String oldUserName, final String newUserName) {
        if (listeners.size() == 0) {
            return;
        }
        APP.getCurrHandler().post(new Runnable() {
            @Override
            public void run() {

                synchronized (lock) {
                    for (WeakReference<IAccountChangeCallback> reference : listeners) {
                        if (reference != null && reference.get() != null) {
                            reference.get().onBeforeAccountChange(oldUserName, newUserName);
                        }
                    }
                }
            }
        });
    }

    /**
     * Posted notifications that have not run yet will then find the list empty and call nobody.
     */
    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null)
                listeners.clear();
        }
    }

}
