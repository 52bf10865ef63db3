package app.cartoon2;

import app.cartoon.BookCache;
import app.cartoon.CartoonPaintQueue;

/**
 * Result of a paint head request (messages 910012/910017/910018): the request and the parsed
 * chapter, null when the head could not be had.
 */
public class CartoonCallback {
    public int priority;
    public CartoonPaintQueue.PaintTask task;
    public BookCache chapter;

    public CartoonCallback(int priority, CartoonPaintQueue.PaintTask task, BookCache chapter) {
        this.priority = priority;
        this.task = task;
        this.chapter = chapter;
    }
}
