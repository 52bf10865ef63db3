/*
 * Abstract ViewHolder for download list rows. The constructor wires three click listeners once,
 * and they read the data and editMode that the latest bind() stored. Checking flips the
 * DownloadData's own status, so the selection lives in the data, not in the view.
 */
package ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;

/**
 * 已下载列表与下载详情列表的行基类：持有 DownloadItemLayout，处理编辑模式下的勾选、行点击与“更多”点击，
 * 具体文字由子类填写。
 */
public abstract class RequestListener<T extends DownloadData> extends RecyclerView.ViewHolder {

    public interface ItemCallback<D> {
        void onMoreClick(D data);

        void onItemClick(D data);

        void onCheckChanged();
    }

    public final Context context;
    public final DownloadItemLayout itemLayout;
    public T data;
    public boolean editMode;
    public ItemCallback<T> itemCallback;

    public RequestListener(Context context, DownloadItemLayout itemLayout) {
        super(itemLayout);
        this.context = context;
        this.itemLayout = itemLayout;
        itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onItemClick fires in both modes, after the toggle when in edit mode, and
                // receives null data before the first bind.
                if (editMode && data != null) {
                    toggleCheck();
                }
                if (itemCallback != null) {
                    itemCallback.onItemClick(data);
                }
            }
        });
        itemLayout.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the first bind there is no data to toggle, so the tap is ignored and no
                // callback fires.
                if (data == null) {
                    return;
                }
                toggleCheck();
                if (itemCallback != null) {
                    itemCallback.onCheckChanged();
                }
            }
        });
        itemLayout.moreIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more icon is ignored in edit mode, where bind also makes it invisible.
                if (!editMode && itemCallback != null) {
                    itemCallback.onMoreClick(data);
                }
            }
        });
    }

    private void toggleCheck() {
        // Any status other than 1 becomes 1 and 1 becomes 0, so a partial value turns checked on
        // the first tap.
        int status = data.getCheckedStatus() == 1 ? 0 : 1;
        data.setCheckStatus(status);
        itemLayout.checkBox.setState(status);
    }

    public void setItemCallback(ItemCallback<T> callback) {
        itemCallback = callback;
    }

    /** 绑定数据并按编辑模式摆放复选框和内容 */
    public void bind(RequestListener holder, T data, boolean editMode) {
        this.data = data;
        this.editMode = editMode;
        itemLayout.checkBox.setState(data.getCheckedStatus() == 1 ? 1 : 0);
        itemLayout.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // Alpha and scale are reset to 1 so a reused row doesn't keep values set on it earlier.
        itemLayout.checkBox.setAlpha(1f);
        itemLayout.checkBox.setScaleX(1f);
        itemLayout.checkBox.setScaleY(1f);
        // In edit mode the content slides right by the manage bar height dimension to make room
        // for the checkbox.
        itemLayout.contentLayout.setTranslationX(editMode
                ? context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height) : 0);
        itemLayout.moreIcon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        onBind(data);
    }

    protected abstract void onBind(T data);

    protected void setTexts(String title, String name, String count) {
        itemLayout.titleView.setText(title);
        itemLayout.nameView.setText(name);
        // An empty or null name hides the second line; the chapter rows pass null for exactly
        // this.
        itemLayout.nameView.setVisibility(name == null || name.length() == 0 ? View.GONE : View.VISIBLE);
        itemLayout.countText.setText(count);
    }
}
