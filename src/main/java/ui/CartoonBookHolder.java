/*
 * Fills a cartoon row from finished chapters only: the count, the size, the name, the author, and
 * a cover fetched by book id.
 */
package ui;

import android.content.Context;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.adapter.DownloadItemLayout;
import com.torbedor.iReader.tools.Util;

import app.cartoon.CartoonBook;

/**
 * 已下载列表中的漫画行。
 */
public class CartoonBookHolder extends RequestListener<CartoonBook> {

    public CartoonBookHolder(Context context, DownloadItemLayout itemLayout) {
        super(context, itemLayout);
    }

    @Override
    protected void onBind(CartoonBook book) {
        String count = book.getFinishedCount() + "话";
        long size = book.getFinishedSize();
        if (size > 0) {
            // The size part is skipped when the finished size is 0 or less, leaving only the
            // chapter count.
            count += " | " + Util.fastFileSizeToM(size);
        }
        setTexts(book.bookName, book.author, count);
        // The cover URL is the download cover base plus the book id.
        itemLayout.coverView.setCover(URL.URL_COVER_DOWNLOAD + book.bookId, PATH.getCoverPathName(book.bookId));
    }
}
