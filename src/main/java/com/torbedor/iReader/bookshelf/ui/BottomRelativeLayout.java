/*
 * Bottom bar for editing the bookshelf, inflated from a layout into this themed linear layout.
 * Each action view gets a numeric tag and the shared clickListener. That listener forwards the
 * clicked view to the external listener, which tells the actions apart by tag. The two enable
 * helpers walk the view tree recursively, and setEnabledExceptSort keeps the sort control and the
 * bar itself enabled while the other views are toggled.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

import reader.callback.ViewClickListener;

public class BottomRelativeLayout extends ThemeLinearLayout {

    public View deleteLayout;
    public View moveLayout;
    public View detailLayout;
    public View sortView;
    public View desktopView;
    public ViewClickListener listener;
    public TextView deleteCountView;

    public final String redPointKey = "key_more_red_point";

    public BottomRelativeLayout(Context context) {
        super(context);
        initViews(context);
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }


    /**
     * 递归设置View的可用状态，排序按钮和底栏本身始终可用
     * @param view
     * @param enabled
     */
    public void setEnabledExceptSort(View view, boolean enabled) {
        // 排除排序和自己
        boolean isExcept = view == sortView || view instanceof BottomRelativeLayout || view.getId() == R.id.book_shelf_bottom_ll;
        if (!isExcept) {
            view.setEnabled(enabled);
        } else {
            view.setEnabled(true);  // 排除的View, 如排序永远是可用状态
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View childView = group.getChildAt(i);
                // Skipping sortView here also leaves its children untouched. If sortView is passed
                // in directly as the root, it is still forced enabled and its children are walked.
                if (childView != sortView) {
                    setEnabledExceptSort(childView, enabled);
                }
            }
        }
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root attaches the layout's views here, so the findViewById
        // calls below search this bar.
        inflater.inflate(R.layout.bookshelf_bottom_bar_content, this);
        deleteCountView = findViewById(R.id.tv_count);
        Util.setContentDesc(deleteCountView, "bookshelf_delete_num");
        deleteLayout = findViewById(R.id.tv_delete_layout);
        moveLayout = findViewById(R.id.tv_move_layout);
        detailLayout = findViewById(R.id.tv_detail_layout);
        sortView = findViewById(R.id.tv_sort);
        desktopView = findViewById(R.id.tv_desktop);                // 加到首页桌面
        // The tag values 1, 2, 3, 12 and 11 are what the listener reads from the clicked view to
        // tell these five actions apart.
        deleteLayout.setTag(1);
        moveLayout.setTag(2);
        detailLayout.setTag(3);
        sortView.setTag(12);
        desktopView.setTag(11);                                     // 加到首页桌面
        // clickListener is a field initializer, which runs before the constructor body calls
        // initViews, so it is already set when attached here.
        deleteLayout.setOnClickListener(clickListener);
        moveLayout.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);
        sortView.setOnClickListener(clickListener);
        desktopView.setOnClickListener(clickListener);

        Drawable countBackground = APP.getResources().getDrawable(R.drawable.bookshelf_edit_del_bg);        // 删除数量背景
        deleteCountView.setBackgroundDrawable(countBackground);

        // 默认隐藏加到桌面入口
        desktopView.setVisibility(GONE);
    }

    public void setListener(ViewClickListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards every click unchanged. If no listener is set, clicks are ignored.
     */
    public OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            if (listener != null) {
                listener.onClick(v);
            }
        }
    };

    /**
     * Unlike setEnabledExceptSort, this applies the flag to every view in the subtree, including
     * the sort control.
     */
    public void setEnabledRecursive(View v, boolean flag) {
        v.setEnabled(flag);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) setEnabledRecursive(group.getChildAt(i), flag);
        }
    }

    public void hideDeleteCount(int deleteBookCount) {
        deleteCountView.setVisibility(View.GONE);
    }


}
