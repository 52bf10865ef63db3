package com.torbedor.iReader.read.ui.chap.holder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A card of the chapter-list pages: finds its views once, then is bound to one item at a time.
 */
public abstract class BaseHolder<T> extends RecyclerView.ViewHolder {

    public interface OnItemClickListener {
        void onClick(int position);
    }

    public Context context;
    public T data;
    /** position of the bound item in the list */
    public int position;
    public OnItemClickListener listener;

    public BaseHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        initViews(itemView);
    }

    public abstract void initViews(View view);

    public void bind(T data, int listPos) {
        this.data = data;
        this.position = listPos;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** re-colours the card for the reading theme */
    public void applyTheme() {
    }
}
