/*
 * Keeps the list of downloads shown in the downloading tab and binds each one through a
 * DownloadingHolder. Callers load a whole list with setItems, report progress with updateStatus,
 * and drop entries with removeItem or clear. Each change edits items first and then sends the
 * matching RecyclerView notification, so adapter positions stay in step with the list. Holders are
 * found again through the view tag set in createHolder, which lets updateItem rebind a visible row
 * directly. Each holder copies the listener once, when it is created.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.model.DownloadData;

import java.util.ArrayList;
import java.util.List;

import download2.DownloadListener;

import selections.DownloadPresenter;

public class DownloadingAdapter<T extends DownloadData> extends RecyclerView.Adapter<DownloadingHolder> {
    public static final String TAG = DownloadingAdapter.class.getSimpleName();
    public List<T> items;
    public DownloadPresenter host;
    public DownloadListener listener;

    public DownloadingAdapter(DownloadPresenter host) {
        this.items = new ArrayList<>();
        this.host = host;
    }

    /**
     * Only holders created after this call receive the listener, because createHolder copies it
     * into each new holder. Set it before the list first lays out.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Walks only the attached child views, so an item scrolled off screen is skipped and gets its
     * fresh state from onBindViewHolder later. It stops at the first holder whose data checkEquals
     * the given item.
     */
    public void updateItem(T settingData) {
        //刷新RecyclerView的指定Item
        RecyclerView recyclerView = host.getView().getDownloadingTab().getRecyclerView();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            if (view != null && view.getTag() instanceof DownloadingHolder) {
                DownloadingHolder holder = (DownloadingHolder) view.getTag();
                DownloadData itemData = holder.data;
                if (itemData.checkEquals(settingData)) {
                    holder.bind(settingData, holder);
                    break;
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<T> items) {
        // A null or empty list leaves the current items in place; use clear to empty the adapter.
        if (items == null || items.isEmpty()) {
            return;
        }
        this.items.clear();
        for (int i = 0; i < items.size(); i++) {
            this.items.add(items.get(i));
        }
        // The whole list is rebound, since the item count may have changed.
        notifyDataSetChanged();
    }

    @Override
    public DownloadingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent.getContext());
    }

    private void bindItem(DownloadingHolder holder, int position) {
        holder.bind(items.get(position), holder);
    }

    public void updateStatus(String bookId, int chapterId, int downloadStatus, int size) {
        if (items.isEmpty()) {
            return;
        }
        // Status 4 deletes the matching row. Any other status is written into the item and the row
        // is redrawn. Only the first item matching bookId and chapterId is touched.
        if (4 == downloadStatus) {
            //清除该item
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).checkEquals(bookId, chapterId)) {
                    items.remove(i);
                    notifyItemRemoved(i);
                    return;
                }
            }
        } else {
            for (int i = 0; i < items.size(); i++) {
                T data = items.get(i);
                if (items.get(i).checkEquals(bookId, chapterId)) {
                    data.downloadStatus = downloadStatus;
                    // Rebinds the visible row at once, and notifyItemChanged also covers the case
                    // where that row is not attached.
                    updateItem(data);
                    notifyItemChanged(i);
                    return;
                }
            }
        }
    }

    public void removeItem(DownloadData data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).checkEquals(data)) {
                items.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    private DownloadingHolder createHolder(Context context) {
        View view = View.inflate(context, R.layout.item_downloading, null);
        DownloadingHolder holder = new DownloadingHolder(view);
        // The tag is how updateItem maps a child view back to its holder.
        view.setTag(holder);
        holder.setListener(listener);
        return holder;
    }

    @Override
    public void onBindViewHolder(DownloadingHolder holder, int position) {
        bindItem(holder, position);
    }
}
