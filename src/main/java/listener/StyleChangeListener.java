/*
 * Callback that carries the chosen reading style item and its index.
 */
package listener;

import readstyle.ReadStyleItem;

public interface StyleChangeListener {
    void onStyleChanged(ReadStyleItem item, int index);
}
