package shelfui;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

/**
 * 书架书籍长按回调；position 为书在网格中的位置
 */
public interface ViewActionListener {

    /** 非编辑状态下长按：进入拖动编辑 */
    void onLongClick(BookImageView view, int position);

    /** 已在编辑状态下长按 */
    void onLongClickInEdit(BookImageView view, int position);
}
