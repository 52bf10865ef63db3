/*
 * Shows one page of a batch-download list as a ListView built in code, reading its items from the
 * "chapterList" argument. Tapping a row flips it between unchecked and checked, redraws the list
 * and sends the check broadcast; rows in state 2 ignore taps. Each row holds exactly three
 * children — name, state label and check box — which getView later reads back by index 0, 1 and 2,
 * so building and binding must keep the same order.
 */
package com.torbedor.iReader.batch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 选集页里的一页章节（参数 chapterList）。点击切换勾选：0 未选、1 选中、2 已下载（不可选）；
 * 变化通过 action_batch_download_check 通知 SelectionsPresenter 重新统计。
 */
public class SelectionItemFragment extends BaseFragment {
    /**
     * Starts as an empty list rather than null, so the adapter and the click handler still work
     * when no argument is passed.
     */
    private List<DownloadData> mItems = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The instanceof test also rejects null, so a missing key leaves the empty list in place.
        // The cast is unchecked: every element is assumed to be a DownloadData.
        if (args != null && args.getSerializable("chapterList") instanceof List) {
            mItems = (List<DownloadData>) args.getSerializable("chapterList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(inflater.getContext());
        listView.setDivider(null);
        listView.setAdapter(new ChapterAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so the click position is the index into mItems.
                DownloadData item = mItems.get(position);
                if (item.getCheckedStatus() == 2) {
                    return;
                }
                // A checked row (1) becomes unchecked (0); an unchecked row becomes checked.
                item.setCheckStatus(item.getCheckedStatus() == 1 ? 0 : 1);
                ((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
                // Sent after the item has already changed, so whoever recounts on this broadcast
                // sees the new state.
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        return listView;
    }

    private class ChapterAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            // Rows are built only when there is no recycled view; a recycled row came from this
            // adapter, so the LinearLayout cast and the child indexes below hold.
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                // Converts 16dp to pixels for the current screen, e.g. 32 px at a density of 2.0.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, parent.getResources().getDisplayMetrics());
                row.setPadding(padding, padding, padding, padding);
                TextView name = new TextView(parent.getContext());
                name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                name.setSingleLine();
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                TextView state = new TextView(parent.getContext());
                state.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                row.addView(state);
                ThreeStateCheckBox checkBox = new ThreeStateCheckBox(parent.getContext());
                checkBox.setClickable(false);
                // The check box is a square one and a half times the padding, e.g. 48 px when the
                // padding is 32 px.
                int size = padding + padding / 2;
                row.addView(checkBox, new LinearLayout.LayoutParams(size, size));
            }
            DownloadData item = mItems.get(position);
            int status = item.getCheckedStatus();
            TextView name = (TextView) row.getChildAt(0);
            name.setText(item.getChapterName());
            // Downloaded rows use the same color at a low alpha (0x59 of 0xFF) to look dimmed;
            // other rows use full alpha.
            name.setTextColor(status == 2 ? 0x59222222 : 0xFF222222);
            TextView state = (TextView) row.getChildAt(1);
            // State 2 takes precedence over the asset flag. Otherwise an asset shows no label, and
            // anything else shows the need-to-buy label.
            state.setText(status == 2 ? "已下载" : (item.isAsset() ? "" : "需购买"));
            ThreeStateCheckBox checkBox = (ThreeStateCheckBox) row.getChildAt(2);
            // INVISIBLE rather than GONE keeps the box's space, so names and labels stay aligned
            // across rows.
            checkBox.setVisibility(status == 2 ? View.INVISIBLE : View.VISIBLE);
            checkBox.setState(status == 1 ? 1 : 0);
            return row;
        }
    }
}
