/*
 * Base list adapter for the cloud bookshelf pages: it holds a private copy of the entries, tracks
 * which rows are selected in edit mode, and removes rows after batch actions. Selection lives on
 * each entry's mSelect flag; every change that can affect it ends in refreshSelectCount, which
 * recounts and pushes the totals to the Callback. Removal methods then notify the list and, when
 * appropriate, tell the Callback that editing is done. Subclasses supply the actual bookshelf add
 * and delete actions.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import com.torbedor.iReader.cloud3.ui.CloudFragment;

import java.util.ArrayList;
import java.util.List;

import app.presenter.CloudPresenter;
import model.ItemActionCallback;
import sync.model.BookEntry;

/**
 * 云书架各页列表的基类：数据、编辑模式下的多选计数与批量操作
 */
public abstract class BaseCloudAdapter<T extends BookEntry> extends BaseAdapter {

    /**
     * Implemented by the hosting page to update its toolbar counts and leave edit mode.
     */
    public interface Callback {
        void onSelectCountChanged(int count, int shelfCount);

        /**
         * @param updateUI true when the list is empty afterwards
         */
        void onEditFinished(boolean updateUI);

        void onItemClicked(View view);
    }

    /**
     * Kept in each row's R.id.tag_key tag.
     */
    public static class ItemHolder {
        public int position;
    }

    public Context context;
    public List<T> items;
    public boolean isEditMode;
    /**
     * Cached results of the last refreshSelectCount; they are only correct after that method runs.
     */
    public int checkedCount;
    public int checkedShelfCount;
    public Callback callback;
    public CloudPresenter presenter;
    public ItemActionCallback<View> itemClickListener;
    public View.OnLongClickListener itemLongClickListener;

    public BaseCloudAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is copied, so later changes to the caller's list do not show here. Its entries
     * must be of this adapter's item type.
     */
    @SuppressWarnings("unchecked")
    public void setData(List<? extends BookEntry> data) {
        items = data == null ? null : new ArrayList<T>((List<T>) data);
        refreshSelectCount();
        notifyDataSetChanged();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setPresenter(CloudPresenter presenter) {
        this.presenter = presenter;
    }

    public void setItemClickListener(ItemActionCallback<View> listener) {
        this.itemClickListener = listener;
    }

    public void setItemLongClickListener(View.OnLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null instead of throwing when there is no data or the position is out of range.
        return items == null || position < 0 || position >= items.size() ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Flips the flag and recounts, but does not refresh the list; the row updates its own
     * checkbox.
     */
    public void toggleSelect(T item) {
        item.mSelect = !item.mSelect;
        refreshSelectCount();
    }

    public void selectAll() {
        setAllSelected(true);
    }

    public void clearSelection() {
        setAllSelected(false);
    }

    /**
     * Iterates through getCount so a null list is a no-op; the counts are reported before the list
     * redraws.
     */
    private void setAllSelected(boolean select) {
        for (int i = 0; i < getCount(); i++) {
            items.get(i).mSelect = select;
        }
        refreshSelectCount();
        notifyDataSetChanged();
    }

    /**
     * Recounts the selected rows and the selected rows already on the shelf, then reports both.
     */
    public void refreshSelectCount() {
        // E.g. three selected entries, two of them already on the shelf, report count 3 and
        // shelfCount 2.
        int count = 0;
        int shelfCount = 0;
        for (int i = 0; i < getCount(); i++) {
            T item = items.get(i);
            if (item.mSelect) {
                count++;
                if (item.mIsInBookShelf) {
                    shelfCount++;
                }
            }
        }
        checkedCount = count;
        checkedShelfCount = shelfCount;
        if (callback != null) {
            callback.onSelectCountChanged(count, shelfCount);
        }
    }

    /**
     * Only reacts when the item was really in the list; emptying the list ends edit mode with
     * updateUI true.
     */
    public void removeItem(T item) {
        if (items != null && items.remove(item)) {
            refreshSelectCount();
            notifyDataSetChanged();
            if (items.isEmpty() && callback != null) {
                callback.onEditFinished(true);
            }
        }
    }

    /**
     * Out-of-range positions are ignored; selection counts are not recounted here.
     */
    public void updateItem(int position, T item) {
        if (items != null && position >= 0 && position < items.size()) {
            items.set(position, item);
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the rows at the given comma-separated positions, e.g. "0,3", then leaves edit mode.
     */
    public void removeByPositions(String positions) {
        if (items == null || positions == null || positions.length() == 0) {
            return;
        }
        // Positions are collected first and removed afterwards, so removing one row doesn't shift
        // the indices of the others; e.g. "0,3" takes the entries then at 0 and 3.
        String[] parts = positions.split(",");
        List<T> removed = new ArrayList<T>();
        for (String part : parts) {
            try {
                int pos = Integer.parseInt(part.trim());
                // Positions outside the current list are skipped, like unparsable ones.
                if (pos >= 0 && pos < items.size()) {
                    removed.add(items.get(pos));
                }
            } catch (NumberFormatException e) {
                // skip a bad position
            }
        }
        // Removes by equality, so every entry equal to a collected one goes.
        items.removeAll(removed);
        refreshSelectCount();
        notifyDataSetChanged();
        if (callback != null) {
            // Called even when nothing matched, so edit mode always ends here; true means the list
            // is now empty.
            callback.onEditFinished(items.isEmpty());
        }
    }

    /**
     * 加入书架（多选）
     */
    public void addSelectedToBookshelf(CloudFragment.SelectActionListener listener) {
        // Delegates to the subclass's implementation.
        addToBookshelf(listener);
    }

    public abstract void addToBookshelf(CloudFragment.SelectActionListener listener);

    /**
     * 删除选中项
     */
    public abstract void deleteSelected();
}
