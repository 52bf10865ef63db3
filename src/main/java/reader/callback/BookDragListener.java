/*
 * Callback invoked when a shelf book is dragged, with its drag view.
 */
package reader.callback;

import com.torbedor.iReader.bookshelf.ui.BookDragView;

import book.BookInfo;

public interface BookDragListener {
    void onBookDrag(BookInfo book, BookDragView dragView);
}
