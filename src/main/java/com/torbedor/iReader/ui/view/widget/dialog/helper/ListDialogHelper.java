/*
 * Builds a ZYDialog anchored at the bottom, holding a ListView whose adapter reads parallel id and
 * text lists copied from a map. The disabled and selected positions are helper fields that the
 * adapter reads on every bind, so setUnEnbalePosition and updateView only change that state and
 * ask for a redraw. Item clicks are forwarded together with the dialog, and a click does not
 * dismiss it.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

/**
 * 底部弹出的选项列表。Map 的 key 是选项 id（点击回调里的 id），value 是显示的文字，按 Map 的遍历顺序排列。
 */
public class ListDialogHelper {

    public Context mContext;
    /**
     * mIds and mTexts share indexes. For a map iterated as {5=A, 9=B}, position 1 shows B and
     * reports id 9.
     */
    public ArrayList<Integer> mIds = new ArrayList<>();
    public ArrayList<String> mTexts = new ArrayList<>();
    /**
     * -1 matches no position, so nothing is selected until updateView is called.
     */
    public int mSelectedPosition = -1;
    public HashSet<Integer> mDisabledPositions = new HashSet<>();
    public ZYDialog mDialog;
    public BaseAdapter mAdapter;

    public ListDialogHelper(Context context, Map<Integer, String> items) {
        mContext = context;
        // A null map gives an empty list. A HashMap has no fixed order, so the caller's map type
        // decides the row order.
        if (items != null) {
            for (Map.Entry<Integer, String> entry : items.entrySet()) {
                mIds.add(entry.getKey());
                mTexts.add(entry.getValue());
            }
        }
    }

    public ZYDialog buildDialog(Context context, final OnZYItemClickListener listener) {
        View root = LayoutInflater.from(context).inflate(R.layout.zy_dialog_list, null);
        ListView listView = root.findViewById(R.id.zy_dialog_list);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return mTexts.size();
            }

            @Override
            public Object getItem(int position) {
                return mTexts.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mIds.get(position);
            }

            @Override
            public boolean isEnabled(int position) {
                // ListView does not report clicks on items the adapter marks as disabled, which is
                // what makes a greyed row inert.
                return !mDisabledPositions.contains(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView, so the selected and enabled states are
                // reset on every bind, not only when a row is inflated.
                TextView item = (TextView) (convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.zy_dialog_list_item, parent, false));
                item.setText(mTexts.get(position));
                item.setSelected(position == mSelectedPosition);
                item.setEnabled(isEnabled(position));
                return item;
            }
        };
        listView.setAdapter(mAdapter);
        // With BOTTOM gravity, ZYDialog defaults to full width. mDialog is assigned here, before
        // the click listener reads it.
        mDialog = ZYDialog.newDialog(context).setGravity(Gravity.BOTTOM).setContent(root).create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemClick(mDialog, parent, view, position, id);
                }
            }
        });
        return mDialog;
    }

    /**
     * 置灰一个选项，点击无效
     */
    public void setUnEnbalePosition(int position) {
        // Works before or after buildDialog. Without an adapter, the position is only remembered
        // and takes effect when rows are first drawn.
        mDisabledPositions.add(position);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 标记被点中的选项
     */
    public void updateView(int position) {
        mSelectedPosition = position;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing before buildDialog or while the dialog is hidden.
     */
    public void tryDimissAlertDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            try {
                mDialog.dismiss();
            } catch (Exception e) {
                // 窗口已销毁
            }
        }
    }
}
