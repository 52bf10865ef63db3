/*
 * Mutable holder for callback arguments, with code starting at -1 and message empty.
 */
package app.callback;

/**
 * 用来封装回调参数
 */
public class ActionResult<T> {
    public int code = -1;
    public String message = "";
    public T value;
}
