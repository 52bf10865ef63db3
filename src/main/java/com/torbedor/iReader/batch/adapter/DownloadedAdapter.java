/*
 * Backs a RecyclerView of downloaded voice albums and cartoon books with the same check-box edit
 * mode as the detail adapter, but reports to a DownloadPresenter. Each row is a DownloadItemLayout
 * in an AlbumHolder or CartoonBookHolder. On bind, the adapter installs a callback that opens the
 * item through the presenter or, in edit mode, recomputes the checked count and select-all state.
 * Check state lives on the items (1 checked, 0 not); the row callbacks and getCheckedCount skip a
 * null list or presenter.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;

import java.util.List;

import app.util2.StringUtil;

import app.cartoon.CartoonBook;

import tracking.DownloadActions;

import ui.AlbumHolder;
import ui.CartoonBookHolder;
import ui.RequestListener;

import selections.DownloadPresenter;

public class DownloadedAdapter<T extends DownloadData> extends RecyclerView.Adapter<RequestListener> {

    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_BOOK  = 2;

    public Context  context;

    public DownloadPresenter callback;

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_ALBUM;
        } else if (items.get(position) instanceof CartoonBook) {
            return TYPE_BOOK;
        } else {
            return TYPE_ALBUM;
        }
    }

    public boolean editMode = false;


    public List<T> items;
    /**
     * Written only by selectAll, resetCheckedCount and setEditMode; row callbacks report
     * getCheckedCount instead, so this field can differ from the items.
     */
    public int                 checkedCount;

    public DownloadedAdapter(Context context, DownloadPresenter callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Returns without notifying when items is null; an empty list counts as all selected.
     */
    private void updateSelectAll() {
        if (items == null){
            return;
        }
        boolean isSelectAll = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                isSelectAll = false;
                break;
            }
        }
        if (callback != null){
            callback.onSelectAllChanged(isSelectAll);
        }
    }

    private void notifyCheckedCount() {
        if (callback != null){
            callback.onCheckedCountChanged(getCheckedCount());
        }
    }

    /**
     * Adopts the new list as it is when the current one is null or empty; otherwise it either
     * marks every new item 1 or copies each new item's status from the first old item that
     * checkEquals matches. Example: old [A:1, B:0] and new [A, C] give A checked and C unchanged.
     * No refresh or callback follows.
     */
    public void setItems(List<T> items, boolean selectAll) {
        if (this.items == null || this.items.isEmpty()) {
            this.items = items;
        } else {
            if (selectAll) {
                for (T temp : items) {
                    temp.setCheckStatus(1);
                }
            } else {
                for (T temp : items) {
                    for (T old : this.items) {
                        if (temp.checkEquals(old)) {
                            temp.setCheckStatus(old.getCheckedStatus());
                            break;
                        }
                    }
                }
            }
            this.items = items;
        }
    }

    /**
     * checkedCount is reset before the null check, so with no items it ends at 0 and nothing is
     * reported.
     */
    public void selectAll(boolean selectAll) {
        checkedCount = 0;
        if (items == null){
            return;
        }
        for (T item : items) {
            item.setCheckStatus(selectAll ? 1 : 0);
            if (selectAll) {
                checkedCount++;
            }
        }
        callback.onCheckedCountChanged(checkedCount);
    }

    /**
     * Hands out the adapter's own list reference, so changes made through it show up in the
     * adapter.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public RequestListener onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout itemLayout = new DownloadItemLayout(context);
        switch (viewType) {
        case TYPE_ALBUM:
            return new AlbumHolder(context, itemLayout);
        case TYPE_BOOK:
            return new CartoonBookHolder(context, itemLayout);
        default:
            return new AlbumHolder(context, itemLayout);
        }
    }

    public int getCheckedCount() {
        if (items == null){
            return 0;
        }
        int count = 0;
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onBindViewHolder(RequestListener holder, int position) {
        DownloadData item = items.get(position);
        if (item instanceof VoiceAlbumInfo) {
            VoiceAlbumInfo voiceAlbumInfo = (VoiceAlbumInfo) item;
            holder.bind(holder, voiceAlbumInfo, editMode);
            holder.setItemCallback(new RequestListener.ItemCallback<VoiceAlbumInfo>() {
                @Override
                public void onMoreClick(VoiceAlbumInfo data) {
                    if (data == null) {
                        return;
                    }
                    if (callback != null) {
                        callback.onAlbumMoreClick(data);
                    }
                }

                @Override
                public void onItemClick(VoiceAlbumInfo data) {
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        // The album type arrives as text: a blank value returns quietly, and a
                        // non-numeric one throws inside the try and is dropped by the catch, as is
                        // any exception from the presenter call inside it.
                        String showValue = data.mAlbumType;
                        if (StringUtil.isBlank(showValue)) {
                            return;
                        }
                        try {
                            int type = Integer.parseInt(showValue);
                            if (callback != null){
                                // The album id is converted to text, and the trailing flag is
                                // false here as in the cartoon branch.
                                callback.onItemClick(String.valueOf(data.mVoiceAlbumId), data.mAlbumName, type,false);
                            }
                        } catch (Exception e) {
                            return;
                        }
                    } else {
                        notifyCheckedCount();
                        updateSelectAll();
                    }
                }

                @Override
                public void onCheckChanged() {
                    notifyCheckedCount();
                    updateSelectAll();
                }
            });
        } else if (item instanceof CartoonBook) {
            CartoonBook book = (CartoonBook) item;
            holder.bind(holder, book, editMode);
            holder.setItemCallback(new RequestListener.ItemCallback<CartoonBook>() {
                @Override
                public void onMoreClick(CartoonBook data) {
                    if (data == null) {
                        return;
                    }
                    if (callback != null){
                        callback.onBookMoreClick(data);
                    }
                    // The tracking call runs even when no presenter is set.
                    DownloadActions.onMoreClick();
                }

                @Override
                public void onItemClick(CartoonBook data) {
                    if (!editMode) {
                        if (data == null) {
                            return;
                        }
                        // Tracking is recorded before the presenter is checked, and the presenter
                        // receives the fixed type 28 together with the book id and name.
                        DownloadActions.onBookClick(data.bookId, data.bookName);
                        if (callback != null){
                            callback.onItemClick(data.bookId, data.bookName, 28, false);
                        }
                    } else {
                        notifyCheckedCount();
                        updateSelectAll();
                    }
                }

                @Override
                public void onCheckChanged() {
                    notifyCheckedCount();
                    updateSelectAll();
                }
            });
        }
    }

    public void resetCheckedCount() {
        checkedCount = 0;
    }

    /**
     * Ignored while items is null. Leaving edit mode clears every status and reports 0 to the
     * presenter. All rows then rebind, so each holder receives the new editMode, which the row
     * callbacks also read at click time.
     */
    public void setEditMode(boolean isEdit) {
        if (items == null) {
            return;
        }
        editMode = isEdit;
        if (!isEdit) {
            for (T item : items) {
                item.setCheckStatus(0);
            }
            checkedCount = 0;
            callback.onCheckedCountChanged(checkedCount);
        }
        notifyDataSetChanged();
    }

}
