/*
 * Runs queued tasks one at a time on the main thread, advancing through Handler posts. start
 * attaches an observer to each queued task and then posts the first step. Each step removes the
 * head of the queue and calls begin on it, and an empty queue ends the run through onFailed. Every
 * ending clears started, cancels or finishes the remaining tasks and drops the list.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

public class TaskRunner {
    LinkedList<Task> tasks = new LinkedList<Task>();
    boolean started = false;
    
    public interface Callback2 {
    	public void onSucceeded(); 
    	public void onFailed();
    }
    Callback2 listener;
    
    public void setListener(Callback2 l) {
    	this.listener = l;
    }

    /**
     * With the flag true, the first task to succeed ends the whole run as succeeded; with it
     * false, a success moves on to the next task, and a failure always moves on.
     */
    public void start(final boolean onTaskFailedSucceed) {
        if (!isMainThread())
            throw new RuntimeException("only upport main thread!");

        // A second start call is ignored until stop clears the flag.
        if (started)
            return;

        started = true;

        for (final Task task : tasks) {
            task.addObserver(new Observer() {
                @Override
                public void onEvent(Observable2 observable, boolean fail, Object data) {
                    if (!fail) {
                        if (onTaskFailedSucceed) {
                            onSucceeded();
                        } else {
                            if (tasks != null) {
                                tasks.remove(task);
                                postNext();
                            }
                        }
                    } else {
                        postNext();
                    }
                }
            });
        }

        postNext();
    }

    private void postNext() {
    	if (!isMainThread())
    		throw new RuntimeException("only support main thread!");
    	
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				
				// If the run was stopped after this post, the queue is dropped and the empty-queue
				// path below calls onFailed.
				if (started == false) {
					if (tasks != null) {
						tasks.clear();
						tasks = null;
					}
				}
				
				Task task = null;
				if (tasks != null && tasks.size() > 0) {
					task = tasks.removeFirst();
				}
				
				if (task != null) {
		    		task.begin();
				} else {
					onFailed();
				}
			}
		});   	
    }
    
    public void onFailed() {
    	this.stop(false);
    	
        if (listener != null) {
        	listener.onFailed();
        	// The listener is cleared after one call, so only the first ending is reported.
        	listener = null;
        }
    }
    
    public void onSucceeded() {
    	this.stop(false);
    	
        if (listener != null) {
        	listener.onSucceeded();
        	listener = null;
        }
    }
    
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public void stop(boolean callCancel) {    
    	if (!isMainThread())
    		throw new RuntimeException("only support main thread!");
    	
        started = false;

        if (tasks != null) {
	        for (Task task : tasks) {
	            // False cancels each remaining task and true marks it finished; onFailed and
	            // onSucceeded both pass false.
	            if (!callCancel)
	            	task.cancel();
	            else {
	            	task.finish();
	            }
	        }
	        
	        tasks.clear();
	        tasks = null;
        }
    }
    
    public TaskRunner addTask(Task task) {
    	if (!isMainThread())
    		throw new RuntimeException("only support main thread!");

    	if (tasks == null) {
    		tasks = new LinkedList<Task>();
    	}
    	
        this.tasks.add(task);
        return this;
    }

    public int getTaskCount() {
    	if (!isMainThread())
    		throw new RuntimeException("only support main thread!");

    	// -1 means the list was dropped by stop or a stopped step, as opposed to an empty queue.
    	if (tasks  == null)
    		return -1;
        return tasks.size();
    }

}
