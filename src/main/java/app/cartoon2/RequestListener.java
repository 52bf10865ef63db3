package app.cartoon2;

import app.cartoon.CartoonPaintQueue;

/**
 * Outcome of a paint head request: action 1 head saved, 2 failed, 3 cancelled.
 */
public interface RequestListener {
    void onTaskEvent(int status, CartoonPaintQueue.PaintTask task);
}
