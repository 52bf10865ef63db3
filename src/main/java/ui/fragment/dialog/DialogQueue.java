/*
 * Shows queued popup items on the bookshelf tab, lowest priority number first. Items wait in
 * pending until canShow lets them appear. That requires the item's fragment to still exist, no
 * global dialog or bookshelf block to be active, the shelf page to be selected, and the main tab
 * fragment to be on top. current records the item on screen. dismissTask clears it, after which
 * refreshCurrent or showNext brings up the next item. suspended only changes what isShowing
 * reports.
 */
package ui.fragment.dialog;

import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import app.bookshelf.MainTabConfig;

import bookshelf.BookshelfState;

import reader.callback.PopupItem;

import java.util.ArrayList;
import java.util.List;

public class DialogQueue {
    public List<PopupItem> pending;
    public PopupItem current;
    public boolean suspended = false;
    public static DialogQueue INSTANCE = new DialogQueue();

    public DialogQueue() {
        pending = new ArrayList<>();
    }

    public static DialogQueue getInstance() {
        return INSTANCE;
    }

    public boolean hasPending() {
        return pending.size() != 0;
    }

    /**
     * An item already in pending (by equals) is not added again. It is shown right away only when
     * nothing is current, and a shown item stays in pending until dismissTask removes it.
     */
    public void enqueue(PopupItem task) {
        if (task == null) return;
        if (!pending.contains(task)) {
            pending.add(task);
        }

        if (current == null && canShow(task)) {
            show(task);
        }
    }

    public void showNext() {
        // If the chosen item cannot be shown now, it is removed from pending and is not tried
        // again.
        if (pending.size() == 0) return;
        PopupItem highestPriorityItem = selectHighestPriority();

        if (highestPriorityItem != null && canShow(highestPriorityItem)) {
            highestPriorityItem.show();
            current = highestPriorityItem;
        } else if (highestPriorityItem != null) {
            pending.remove(highestPriorityItem);
        }
    }

    /**
     * With nothing current, tries the next pending item. A current item that is not dismissible is
     * shown again.
     */
    public void refreshCurrent() {
        if (current == null) {
            showNext();
        } else if (!current.isDismissible()) {
            show(current);
        }
    }

    /**
     * Clears current even when the given task was not the current one.
     */
    public void dismissTask(PopupItem task) {
        if (task == null) return;
        if (pending.contains(task)) {
            pending.remove(task);
        }
        task.dismiss();
        current = null;
    }

    /**
     * A lost fragment drops the task from pending for good, while the other checks only hold it
     * back. The final check refuses an item that is already on screen.
     */
    private boolean canShow(PopupItem task) {
        BaseFragment fragment = task.getFragment();
        if (fragment == null) {
            if (pending.contains(task)) {
                pending.remove(task);
            }
            return false;
        }

        if (GlobalFieldRely.isShowingGlobalDialog || BookshelfState.isBlocked) {
            return false;
        }
        if (!MainTabConfig.isShelfPage()) {
            return false;
        }

        if (!(fragment.getCoverFragmentManager().getTopFragment() instanceof MainTabFragment)) {
            return false;
        }

        return !task.isShowing();
    }


    /**
     * The lowest getPriority wins, and on a tie the earliest added is kept; for example,
     * priorities [3,1,1] pick the first 1.
     */
    private PopupItem selectHighestPriority() {
        PopupItem max = null;
        for (PopupItem task : pending) {
            if (max == null) {
                max = task;
            } else {
                if (task.getPriority() < max.getPriority()) {
                    max = task;
                }
            }
        }
        return max;
    }

    public boolean isShowing() {
        return current != null || suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Showing calls the task's show and records it as current. A null task just clears current.
     */
    public void show(PopupItem task) {
        if (task == null) {
            current = null;
            return;
        }
        task.show();
        current = task;
    }
}
