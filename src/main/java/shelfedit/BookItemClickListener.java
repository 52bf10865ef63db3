/*
 * Single-method click contract for book and category cells.
 */
package shelfedit;

import android.view.View;

/**
 * 书架网格中书籍/分类的点击回调；position 0 为封面本身，其它为封面上的状态区域。
 */
public interface BookItemClickListener {
    void onItemClick(View view, int position);
}
