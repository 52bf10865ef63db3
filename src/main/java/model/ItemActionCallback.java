/*
 * Generic single-method callback that receives the item an action applies to.
 */
package model;

/**
 * 列表项操作回调
 */
public interface ItemActionCallback<T>
{
    void onAction(T t);
}
