/*
 * Keeps an ordered, duplicate-free list of observers and delivers one event to all of them per
 * dispatch. A dispatch only happens when markDispatching was called first. dispatch clears the
 * flag, so each mark yields at most one delivery, and notifyObservers, notifyDone and notifyFailed
 * do nothing without a prior mark. The list is copied under the object's lock, and callbacks run
 * outside it, either directly or posted to the UI thread.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

public class Observable2 {
    private LinkedList<Observer> observers = new LinkedList<Observer>();
    private boolean dispatching = false;

    public void addObserver(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }

        synchronized (this) {
            // The contains check keeps each observer once; adding one already registered does not
            // move it.
            if (!observers.contains(observer))
                observers.addFirst(observer);
        }
    }

    public void addObserverFirst(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }

        synchronized (this) {
            if (!observers.contains(observer))
                observers.addFirst(observer);
        }
    }

    public void addObserverLast(Observer observer) {
        if (observer == null) {
            throw new NullPointerException("observer == null");
        }

        synchronized (this) {
            if (!observers.contains(observer))
                observers.addLast(observer);
        }
    }

    public synchronized void removeObserver(Observer observer)    {
        observers.remove(observer);
    }
    
    public void notifyObservers(final boolean fail, final Object data) {
        dispatch(fail, data, true);
    }
    
    public void notifyFailed() {
    	notifyObservers(true, null);
    }
    
    public void notifyDone() {
    	notifyObservers(false, null);
    }

    public void markDispatching() {
        dispatching = true;
    }

    public boolean isDispatching() {
        return dispatching;
    }

    public void clearDispatching() {
        dispatching = false;
    }
    
    public void dispatch(final boolean fail, final Object data, final boolean postToUI)
    {
        Observer[] array = null;

        synchronized(this)
        {
            if (isDispatching())
            {
                clearDispatching();

                int size = observers.size();

                // An empty list still uses up the flag, because it was cleared just above.
                if (size == 0)
                    return;

                array = new Observer[size];
                observers.toArray(array);
            }
        }

        if (array != null)
        {
            for (final Observer observer : array)
            {
                // Runs inline when posting is off or the caller is already on the main looper;
                // otherwise each observer gets its own runnable on the UI thread, so delivery
                // happens after dispatch returns.
                if (!postToUI || Looper.myLooper() == Looper.getMainLooper()) {
                	if (observer != null)
                		observer.onEvent(this, fail, data);
                } else {
                	IreaderApplication.getInstance().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (observer != null) {
								observer.onEvent(Observable2.this, fail, data);
							} 
						}
						
					});
                }
            }
        }
    }

    public int getObserverCount() {
        return observers.size();
    }

    public synchronized void removeAllObservers() {
        observers.clear();
    }
}
