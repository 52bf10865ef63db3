/*
 * Fills a given LinearLayout with equal-width text items, one per page-turn mode, and keeps their
 * selected state in line with the read config. Each item's tag and click value is its index in
 * MODE_NAMES, so that index is the mode number passed to changeTurnBookEffectTo and compared with
 * mBookEffectMode. updateSelection does nothing until buildView has been given a group.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

import app.book.BaseBook;
import app.book.PdfChapterPatch;

/**
 * 字体设置面板里的翻页方式一栏: 仿真、覆盖、无动画、上下滚动, 选中项保存到 Config_Read.mBookEffectMode.
 * 上下滚动只对能连续排版的书(非 PDF)给出.
 */
public class WindowReadType {
    /**
     * Each name's index is the stored mode value, and the scroll entry is last so that dropping
     * the last item removes it.
     */
    public static final int[] MODE_NAMES = {R.string.read_type_simulation, R.string.read_type_cover,
            R.string.read_type_none, R.string.read_type_scroll};

    public Context mContext;
    public BaseBook mBook;
    public LinearLayout mGroup;

    public WindowReadType(Context context, BaseBook book) {
        mContext = context;
        mBook = book;
    }

    public void buildView(LinearLayout group) {
        mGroup = group;
        if (group == null) {
            return;
        }
        // Clears earlier items so that a second buildView does not duplicate them.
        group.removeAllViews();
        // For a PdfChapterPatch book the last mode, scroll, is left out, giving three items
        // instead of four.
        int count = canScroll() ? MODE_NAMES.length : MODE_NAMES.length - 1;
        for (int i = 0; i < count; i++) {
            final int mode = i;
            TextView item = new TextView(mContext);
            item.setText(MODE_NAMES[i]);
            item.setGravity(Gravity.CENTER);
            item.setTag(Integer.valueOf(mode));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(mode);
                    updateSelection();
                }
            });
            group.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        updateSelection();
    }

    private boolean canScroll() {
        return !(mBook instanceof PdfChapterPatch);
    }

    public void updateSelection() {
        if (mGroup == null) {
            return;
        }
        int current = ConfigMgr.getInstance().getReadConfig().mBookEffectMode;
        for (int i = 0; i < mGroup.getChildCount(); i++) {
            View child = mGroup.getChildAt(i);
            // Items without an Integer tag are deselected, and if the saved mode has no item, as
            // with scroll on a PDF, none is selected.
            child.setSelected(child.getTag() instanceof Integer && (Integer) child.getTag() == current);
        }
    }
}
