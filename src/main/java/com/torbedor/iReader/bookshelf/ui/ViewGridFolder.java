/*
 * Routes item taps and long presses by the public mEditMode flag to listeners held in public
 * fields, which the setters fill and resetState clears before reuse. Selection lives in the
 * adapter. The grid only flips it when the adapter is a BookImageFolderAdapter, and setEditMode
 * refreshes that adapter so its items are rebound.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.bookshelf2.BookImageFolderAdapter;
import reader.callback.BookDragListener;
import reader.callback.TextListener;
import shelfedit.BookItemClickListener;
import shelfui.ViewActionListener;

/**
 * 分类面板里的一页：展示一个分类（文件夹）中的书。普通状态下点击打开，
 * 编辑状态下点击切换选中；长按交给书架的长按监听。
 */
public class ViewGridFolder extends GridView {

    public String mFolderName;
    public BookShelfFragment mFragment;
    public TextListener mTextListener;
    public BookDragListener mDragEndListener;
    public ViewActionListener mLongPressListener;
    public BookItemClickListener mBookClickListener;
    public boolean mEditMode;

    public ViewGridFolder(Context context) {
        this(context, null);
    }

    public ViewGridFolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mEditMode) {
                    // With any other adapter type, an edit-mode tap does nothing.
                    ListAdapter adapter = getAdapter();
                    if (adapter instanceof BookImageFolderAdapter) {
                        BookImageFolderAdapter folderAdapter = (BookImageFolderAdapter) adapter;
                        folderAdapter.setItemSelected(position, !folderAdapter.isItemSelected(position));
                    }
                } else if (mBookClickListener != null) {
                    // The tapped view is forwarded. With no listener set, a normal-mode tap does
                    // nothing.
                    mBookClickListener.onItemClick(view, 0);
                }
            }
        });
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long press unconsumed when no listener is set or the
                // item is not a BookImageView, so the cast below never fails.
                if (mLongPressListener == null || !(view instanceof BookImageView)) {
                    return false;
                }
                if (mEditMode) {
                    mLongPressListener.onLongClickInEdit((BookImageView) view, position);
                } else {
                    mLongPressListener.onLongClick((BookImageView) view, position);
                }
                return true;
            }
        });
    }

    public void setFolderName(String folderName) {
        mFolderName = folderName;
        // The listener hears every call, even when the name is unchanged or null.
        if (mTextListener != null) {
            mTextListener.onText(folderName);
        }
    }

    public String getFolderName() {
        return mFolderName;
    }

    public void setFragment(BookShelfFragment fragment) {
        mFragment = fragment;
    }

    public void setTextListener(TextListener listener) {
        mTextListener = listener;
    }

    public void setDragEndListener(BookDragListener listener) {
        mDragEndListener = listener;
    }

    public void setLongPressListener(ViewActionListener listener) {
        mLongPressListener = listener;
    }

    public void setBookClickListener(BookItemClickListener listener) {
        mBookClickListener = listener;
    }

    public void setEditMode(boolean editMode) {
        // Repeated calls with the same value skip the adapter refresh.
        if (mEditMode == editMode) {
            return;
        }
        mEditMode = editMode;
        ListAdapter adapter = getAdapter();
        if (adapter instanceof BookImageFolderAdapter) {
            ((BookImageFolderAdapter) adapter).notifyDataSetChanged();
        }
    }

    /** 进入多选：长按拖动后切到编辑状态 */
    public void startDragSelection(boolean select) {
        // true enters edit mode and false leaves it, through the same change check.
        setEditMode(select);
    }

    /** 复用页面前恢复到普通状态并解除监听 */
    public void resetState() {
        // The flag is written directly, so unlike setEditMode no adapter refresh happens. The
        // folder name and adapter are kept.
        mEditMode = false;
        mFragment = null;
        mTextListener = null;
        mDragEndListener = null;
        mLongPressListener = null;
        mBookClickListener = null;
    }
}
