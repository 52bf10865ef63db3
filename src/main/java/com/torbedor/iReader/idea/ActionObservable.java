/*
 * Keeps a registry of ActionReceiver observers, each paired with an IntentFilter, and delivers
 * Intents to them in-process by calling onReceive directly instead of going through the system.
 * Receivers are held by WeakReference keys, so being registered does not keep them alive, and
 * cleared references stay in the map until unregisterBroadcastReceiver walks it. sendBroadcast
 * calls every live receiver whose filter has the intent's action. sendOrderedBroadcast copies each
 * filter's priority onto its receiver, sorts, and stops at the first receiver that calls
 * abortBroadcastImp. Each method here reads or changes the map inside synchronized (mObservers),
 * so registration, delivery and removal do not interleave.
 */
package com.torbedor.iReader.idea;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 一个action 类型observer的管理
 *
 */
public class ActionObservable {
    /**
     * WeakReference does not override equals, so a new reference to the same receiver is a
     * different key. Finding a receiver therefore needs a scan that compares wr.get() by identity,
     * and get(wr) works only with the exact key object taken from the map.
     */
    public final ConcurrentHashMap<WeakReference<ActionReceiver>, IntentFilter> mObservers = new ConcurrentHashMap<>();

    /**
     * Linear scan comparing referents with ==. A reference whose receiver has been collected
     * yields null and never matches a non-null observer.
     */
    private boolean isRegistered(ActionReceiver observer) {
        Set<WeakReference<ActionReceiver>> observers = mObservers.keySet();
        for (Iterator<WeakReference<ActionReceiver>> iterator = observers.iterator(); iterator.hasNext(); ) {
            WeakReference wr = iterator.next();
            if ((wr != null) && (wr.get() == observer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * add intent filter and observer
     * 如果已经存在 抛出异常
     */
    public void registerBroadcastReceiver(ActionReceiver observer, IntentFilter filter) {
        // Both arguments are required; if either is null this throws before the map is touched.
        if ((observer == null) || (filter == null)) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            // Registering the same receiver twice throws, even with a different filter, so
            // changing a receiver's filter means unregistering it first.
            if (isRegistered(observer)) {
                throw new IllegalStateException("Observer " + observer
                        + " is already registered.");
            }
            mObservers.put(new WeakReference<>(
                    observer), filter);
        }
    }

    /**
     * Delivers to live receivers in the map's iteration order and passes null as the Context;
     * there is no sorting, and the receivers' aborted flags are neither read nor reset.
     */
    public void sendBroadcast(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        synchronized (mObservers) {
            Set<WeakReference<ActionReceiver>> observers = mObservers.keySet();
            for (Iterator<WeakReference<ActionReceiver>> iterator = observers.iterator(); iterator
                    .hasNext(); ) {
                WeakReference wr = iterator.next();
                // Entries whose receiver has been collected are skipped but left in the map.
                if ((wr != null) && (wr.get() != null)) {
                    IntentFilter filter = mObservers.get(wr);
                    if (filter.hasAction(intent.getAction())) {
                        ((ActionReceiver) wr.get()).onReceive(null, intent);
                    }
                }
            }
        }
    }

    /**
     * 遍历出对应的 observer,如果 存在 abort 为true  直接返回 不在遍历后续对象
     */
    public boolean sendOrderedBroadcast(Intent intent) {
        // Returns true only when some receiver aborted; it returns false when nothing matched or
        // every matching receiver ran to completion.
        if (intent == null) {
            throw new IllegalArgumentException(" intent 不能为null");
        }
        boolean abort = false;
        synchronized (mObservers) {
            Set<WeakReference<ActionReceiver>> observers = mObservers.keySet();
            // Ordered by ActionReceiver.compareTo, highest priority first. Receivers with equal
            // priority compare as 0 and keep the map's iteration order; all are called.
            List<ActionReceiver> set = new ArrayList<ActionReceiver>();
            for (Iterator<WeakReference<ActionReceiver>> iterator = observers.iterator(); iterator
                    .hasNext(); ) {
                WeakReference wr = iterator.next();
                if ((wr != null) && (wr.get() != null)) {
                    IntentFilter filter = mObservers.get(wr);
                    if (filter != null && filter.hasAction(intent.getAction())
                            ) {
                        // compareTo reads the receiver's own priority field, so the filter's
                        // priority must be copied onto the receiver before the sort. For example,
                        // filters at 10, 0 and -5 are called in the order 10, 0, -5.
                        ActionReceiver.setPriority(
                                (ActionReceiver) wr.get(), filter.getPriority()
                        );
                        set.add((ActionReceiver) wr.get());
                    }
                }
            }

            Collections.sort(set);
            boolean broadcastResult = false ;
            for (ActionReceiver observer : set) {
                observer.aborted = false;
                observer.onReceive(null, intent);
                // The aborted flag is cleared before each call, so only an abort made during
                // this broadcast stops it.
                if ( observer.getAbortBroadcastImp() ) {
                    broadcastResult =  true ;
                    break;
                }
            }
            abort = broadcastResult ;
        }
        return abort ;
    }


    /**
     * unregisterAll
     */
    public void unregisterAll() {
        // Drops every entry, live or cleared, and notifies no receiver.
        synchronized (mObservers) {
            mObservers.clear();
        }
    }

    /**
     * Removes the matching entry and, in the same pass, every entry whose receiver has been
     * collected, using the iterator's remove, which the ConcurrentHashMap key set supports.
     * Passing a receiver that is not registered changes nothing except that purge.
     */
    public void unregisterBroadcastReceiver(ActionReceiver observer) {
        if (observer == null) {
            throw new IllegalArgumentException("The observer is null.");
        }
        synchronized (mObservers) {
            Set<WeakReference<ActionReceiver>> observers = mObservers.keySet();
            for (Iterator<WeakReference<ActionReceiver>> iterator = observers.iterator(); iterator
                    .hasNext(); ) {
                WeakReference wr = iterator.next();
                if ((wr != null) && (wr.get() != null)) {
                    if (wr.get() == observer)
                        iterator.remove();
                } else {
                    iterator.remove();
                }
            }
        }
    }


    /**
     * Base for receivers used with this observable. priority is overwritten from the filter on
     * every ordered broadcast, and aborted records whether onReceive called abortBroadcastImp.
     */
    public static abstract class ActionReceiver extends BroadcastReceiver implements Comparable<ActionReceiver> {


        public int priority ;

        public boolean aborted;

        public void abortBroadcastImp() {
           this.aborted = true ;
        }

        public boolean getAbortBroadcastImp() {
           return aborted;
        }


        public static int setPriority(ActionReceiver receiver, int priority) {
            receiver.priority = priority ;
            return  priority ;
        }

        /**
         * Reverses the natural int order, so Collections.sort puts higher priorities first. For
         * example, this=3 and another=7 gives 1, so the receiver at 7 sorts ahead.
         */
        @Override
        public int compareTo(ActionReceiver another) {
            int result = -1 ;
            if (this.priority > another.priority) {
                result = -1 ;
            }else if (this.priority == another.priority ){
                result = 0 ;
            }else  {
                result =  1 ;
            }
            return result ;
        }
    } /*end of inner class */

}
