/*
 * Callback for a shelf image view being shown or hidden at an index.
 */
package reader.callback;

import com.torbedor.iReader.bookshelf.ui.BookImageView;

public interface BookImageListener {
    void onImageShown(BookImageView view, int index);
    void onImageHidden(BookImageView view, int index);
}
