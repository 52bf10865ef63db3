/*
 * Binds the books of one folder, held in a shared copy-on-write list, to grid cells and tracks
 * which of them are selected for editing. Selection is not stored here: every check or change goes
 * to the BookshelfManager singleton, keyed by a book's createTime. A change that the manager
 * reports as real triggers notifyDataSetChanged and the optional ItemSelectListener. getView reads
 * the manager's view mode to draw each cell as Normal, Edit or Selected, so a redraw after a mode
 * switch shows the new state. setProgress stores one position whose cell is drawn invisible.
 */
package app.bookshelf2;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.app.PATH;
import app.util2.BitmapUtil;
import book.BookInfo;
import com.torbedor.iReader.bookshelf.ui.BookImageFolderView;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import reader.callback.ProgressListener;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.concurrent.CopyOnWriteArrayList;

public class BookImageFolderAdapter extends BaseAdapter implements ProgressListener, BookshelfSelector {
    public CopyOnWriteArrayList<BookInfo> books;
    public Context context;
    public ItemSelectListener selectListener;

    /**
     * Starts at -100 so it matches no list position until setProgress stores one; getView hides
     * the cell at this position.
     */
    public int hiddenPosition = -100;
    public int lastPosition = -1;

    public BookImageFolderAdapter(Context context, CopyOnWriteArrayList<BookInfo> books) {

        this.context = context;
        this.books = books;
    }

    public void setSelectListener(ItemSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public boolean isItemSelected(int index) {
        boolean sRet = false;
        // The manager is queried by the book's createTime, not by the BookInfo object itself.
        BookInfo book = books == null ? null : books.get(index);
        if (book != null) {
            sRet = BookshelfManager.getInstance().containsBook(book.createTime);
        }

        return sRet;
    }

    /**
     * Returns true only when every book in the list is selected. An empty or null list yields true
     * because the loop never runs, and any exception during the walk yields false.
     */
    public boolean allSelected() {

        boolean sRet = true;

        try {
            for (int i = 0; i < getCount(); i++) {
                BookInfo book = books.get(i);
                sRet = BookshelfManager.getInstance().containsBook(book.createTime);
                if (!sRet) {
                    break;
                }
            }
        } catch (Exception e) {
            sRet = false;
        }

        return sRet;
    }

    @Override
    public int getCount() {

        return books == null ? 0 : books.size();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        BookImageFolderView itemView = null;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            itemView = (BookImageFolderView) inflater.inflate(R.layout.bookshelf_grid_folder_item, null);
        } else {
            itemView = (BookImageFolderView) convertView;
        }

        // Stops cover loading still running for a recycled view before it is bound to this
        // position.
        itemView.stopCovers();

        // Reads the previously bound book's id before resetState, so cover offsets are reset only
        // when the cell now shows a different book; rebinding the same book keeps them.
        int oldBookId = -1;
        if (itemView.getBookAt(0) != null) {
            oldBookId = itemView.getBookAt(0).bookId;
        }

        itemView.resetState();

        BookInfo book = books == null ? null : books.get(position);
        if (book != null) {
            if (book.bookId != oldBookId) {
                itemView.resetCoverOffsets();
            }
            WrappedTextDrawable wtd = new WrappedTextDrawable();
            itemView.setBottomLabel(wtd, book.bookName);
            itemView.setClickPath(book.extra);

            BookShelfFragment.ShelfMode mode = BookshelfManager.getInstance().getViewMode();
            // Both edit modes draw a checkable cell. A book already held by the manager is drawn
            // Selected and is also passed to updateBook.
            if (mode == BookShelfFragment.ShelfMode.Edit_Normal || mode == BookShelfFragment.ShelfMode.Eidt_Drag) {
                if (BookshelfManager.getInstance().containsBook(book.createTime)) {
                    itemView.setViewState(BookImageView.ViewState.Selected);
                    BookshelfManager.getInstance().updateBook(book);
                } else {
                    itemView.setViewState(BookImageView.ViewState.Edit);
                }
            } else {
                itemView.setViewState(BookImageView.ViewState.Normal);
            }

            BookSHUtil.prepareBook(book);
            itemView.addBookIfRoom(book);
            PATH.getBookCoverPath(book.uuid);
            book.bookPath = book.bookPath;
            itemView.loadBookCover(context, 10, BitmapUtil.getDefaultCover(book.bookType), book.bookPath, book.isSelected, false, book.isHidden,
                    book.hidden);

            Util.setContentDesc(itemView, "bookself_folder_ebook_cover");
        }

        // Runs for every position, including one with a null book, so a recycled view that was
        // hidden earlier becomes visible again.
        if (position == hiddenPosition) {
            itemView.setVisibility(View.INVISIBLE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }

        // Only on API level 15 exactly (ICE_CREAM_SANDWICH_MR1) is the first cell explicitly
        // invalidated after binding.
        if (position == 0 && Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 == Build.VERSION.SDK_INT) {
            itemView.invalidate();
        }
        return itemView;
    }

    /**
     * DataSetObservable.unregisterObserver throws IllegalArgumentException for null, so a null
     * observer is ignored here.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

    public void setBooks(CopyOnWriteArrayList<BookInfo> books) {

        // Stores the given list reference itself, then redraws the grid against it.
        this.books = books;
        notifyDataSetChanged();
    }

    /**
     * Reuses the ProgressListener contract to set hiddenPosition; a value outside 0..getCount()-1
     * shows every cell.
     */
    @Override
    public void setProgress(int progress) {

        hiddenPosition = progress;
    }

    @Override
    public int getProgress() {

        return hiddenPosition;
    }

    @Override
    public boolean canSelectItem(int position) {

        return true;
    }

    @Override
    public int getItemCount() {

        return getCount();
    }

    @Override
    public void setItemSelected(int position, boolean select) {

        BookInfo book = books == null ? null : books.get(position);
        LOG.I("AbsViewGridBookShelf", "AbsViewGridBookShelf setSelected index:" + position + " selected:" + select + " holder:" + book);
        if (book != null) {
            // addBook and removeBook return whether the selection really changed. Only then is the
            // grid redrawn and the listener told, so repeating the same request does nothing
            // visible.
            boolean sRet = select ? BookshelfManager.getInstance().addBook(book) : BookshelfManager.getInstance().removeBook(book);
            if (sRet) {
                this.notifyDataSetChanged();
                if (selectListener != null) {
                    selectListener.onItemSelected(position, select);
                }
            }
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(int index, boolean selected);
    }

}
