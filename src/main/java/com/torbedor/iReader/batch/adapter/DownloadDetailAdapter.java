/*
 * Backs a RecyclerView of downloaded chapters and page downloads, with a check-box edit mode. Each
 * row is a DownloadItemLayout inside a holder chosen by item type. On bind, the adapter installs a
 * per-row callback that either forwards the click to the BaseDatabase callback or, in edit mode,
 * recomputes the checked count and select-all state. Check state lives on the items themselves (1
 * checked, 0 not), so setItems, selectAll and setEditMode all work by rewriting those statuses.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.List;

import app.util2.StringUtil;

import app.cartoon.PageDownload;

import tracking.DownloadActions;

import ui.ChapterHolder;
import ui.PageDownloadHolder;
import ui.RequestListener;

import presenter.BaseDatabase;

public class DownloadDetailAdapter<T extends DownloadData> extends RecyclerView.Adapter<RequestListener> {

    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_BOOK = 2;

    public BaseDatabase  callback;
    public boolean  editMode     = false;
    /**
     * Only selectAll, resetCheckedCount and setEditMode write this field; row callbacks send a
     * count recomputed by getCheckedCount, so this value can differ from the items.
     */
    public int      checkedCount;
    public Context  context;
    /**
     * Null until the first setItems; getItemCount and setEditMode guard against null, while the
     * other readers iterate or index it directly.
     */
    public List<T> items;

    public DownloadDetailAdapter(Context context, BaseDatabase callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // An item that is neither a VoiceAlbumInfo nor a PageDownload falls back to the album
        // type, which onCreateViewHolder maps to ChapterHolder.
        if (items.get(position) instanceof VoiceAlbumInfo) {
            return TYPE_ALBUM;
        } else if (items.get(position) instanceof PageDownload) {
            return TYPE_BOOK;
        } else {
            return TYPE_ALBUM;
        }
    }

    /**
     * Select-all holds while no item has status 0, so an empty list reports true, and a status
     * other than 0 or 1 keeps it true even though getCheckedCount does not count it.
     */
    private void updateSelectAll() {
        boolean isSelectAll = true;
        for (T item : items) {
            if (item.getCheckedStatus() == 0) {
                isSelectAll = false;
                break;
            }
        }
        callback.onSelectAllChanged(isSelectAll);
    }

    private void notifyCheckedCount() {
        callback.onCheckedCountChanged(getCheckedCount());
    }

    /**
     * If the current list is null or empty, the new list is adopted with its own statuses.
     * Otherwise selectAll marks every new item 1, or each new item copies the status of the first
     * old item that checkEquals matches. Example: old [A:1, B:0] and new [A, C] give A checked and
     * C unchanged. Neither the view nor the callback is notified here.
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

    public int getCheckedCount() {
        int count = 0;
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                count++;
            }
        }
        return count;
    }

    public List<DownloadData> getCheckedItems() {
        List<DownloadData> list = new ArrayList<>();
        for (T item : items) {
            if (item.getCheckedStatus() == 1) {
                list.add(item);
            }
        }
        return list;
    }

    @Override
    public RequestListener onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadItemLayout itemLayout = new DownloadItemLayout(context);
        switch (viewType) {
        case TYPE_ALBUM:
            return new ChapterHolder(context, itemLayout);
        case TYPE_BOOK:
            return new PageDownloadHolder(context, itemLayout);
        default:
            return new ChapterHolder(context, itemLayout);
        }
    }

    /**
     * Reports the list size or 0, but neither refreshes the rows nor calls onSelectAllChanged.
     */
    public void selectAll(boolean selectAll) {
        checkedCount = 0;
        for (T item : items) {
            item.setCheckStatus(selectAll ? 1 : 0);
            if (selectAll) {
                checkedCount++;
            }
        }
        callback.onCheckedCountChanged(checkedCount);
    }

    @Override
    public void onBindViewHolder(RequestListener holder, int position) {
        DownloadData item = items.get(position);
        if (item instanceof ChapterBean) {
            ChapterBean chapter = (ChapterBean) item;
            // The anonymous callbacks read editMode and items from the adapter when clicked, not
            // when bound, so a later setEditMode or setItems changes how an already bound row
            // reacts.
            holder.bind(holder, chapter, editMode);
            holder.setItemCallback(new RequestListener.ItemCallback<ChapterBean>() {
                @Override
                public void onMoreClick(ChapterBean chapterBean) {
                    if (chapterBean != null) {
                        callback.onChapterMoreClick(chapterBean);
                    }
                }

                @Override
                public void onItemClick(ChapterBean chapterBean) {
                    if (!editMode) {
                        if (chapterBean == null) {
                            return;
                        }
                        // Collects every item's chapter id in list order; ids 5, 6 and 7 become
                        // the JSON text [5,6,7], which is sent along with the clicked id.
                        JSONArray chapterIds = new JSONArray();
                        for (DownloadData data : items) {
                            ChapterBean bean = (ChapterBean) data;
                            chapterIds.add(bean.mChapterId);
                        }
                        String allChapterIds = chapterIds.toString();
                        callback.onChapterClick(chapterBean.mChapterId, allChapterIds);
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
        } else if (item instanceof PageDownload) {
            PageDownload book = (PageDownload) item;
            holder.bind(holder, book, editMode);
            holder.setItemCallback(new RequestListener.ItemCallback<PageDownload>() {
                @Override
                public void onMoreClick(PageDownload pageDownload) {
                    if (pageDownload != null) {
                        callback.onBookMoreClick(pageDownload);
                        DownloadActions.onBookMoreClick(pageDownload.getBookId());
                    }
                }

                @Override
                public void onItemClick(PageDownload pageDownload) {
                    if (!editMode) {
                        if (pageDownload == null) {
                            return;
                        }
                        String bookId = pageDownload.bookId;
                        // The chapter id goes out as text, and the book id is parsed to an int
                        // only when it is not empty; an empty id drops the click without tracking.
                        String chapterId = String.valueOf(pageDownload.chapterId);
                        if (!StringUtil.isEmpty(bookId)) {
                            callback.onBookClick(Integer.parseInt(bookId), chapterId, 1);
                            DownloadActions.onBookClick(bookId, chapterId);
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
     * While items is null the call is ignored and editMode keeps its old value. Leaving edit mode
     * clears every status and reports 0; entering it keeps the current statuses. The full refresh
     * rebinds the rows so each holder receives the new editMode.
     */
    public void setEditMode(boolean isEdit) {
        if (items == null) {
            return;
        }
        this.editMode = isEdit;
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
