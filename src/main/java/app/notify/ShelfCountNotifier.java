/*
 * Eager singleton Observable. notifyCount marks it changed first because Observable notifies
 * observers only after setChanged.
 */
package app.notify;

import java.util.Observable;

/**
 * 书架上显示的分类数变化时通知观察者（参数为新的数量）。
 */
public class ShelfCountNotifier extends Observable {

    private static final ShelfCountNotifier sInstance = new ShelfCountNotifier();

    public static ShelfCountNotifier getInstance() {
        return sInstance;
    }

    public void notifyCount(Integer count) {
        setChanged();
        notifyObservers(count);
    }
}
