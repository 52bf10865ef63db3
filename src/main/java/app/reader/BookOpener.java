/*
 * Opens a local book. Cartoon-format books go through CartoonUtils at a stored or default
 * position, and other books start the text reader on the file path. Afterwards it sets the
 * transition to 0,0 and runs the free-limit and audio-sync checks.
 */
package app.reader;

import android.content.Context;
import android.content.Intent;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

import sync.model.BookEntry;
import sync.model.LocalBook;

import app.bookshelf.FreeLimitManager;
import app.bookshelf.AudioSyncManager;

import app.cartoon.CartoonUtils;

/**
 * 打开图书
 */
public class BookOpener {
    public static void openBook(BookEntry entry, Context context, int requestCode) {
        // Only LocalBook entries are handled; any other BookEntry type is ignored without effect.
        if (entry instanceof LocalBook) {
            openTxtBook((LocalBook) entry, context, requestCode);
        }
    }

    public static void openTxtBook(LocalBook entry, Context context, int requestCode) {
        if (CartoonUtils.isCartoonFormat(entry.formatType)) {
            // The database record, when present, supplies the last reading position, which
            // parseOpenPosition splits into the two values passed on.
            BookItem bookItem = DBAdapter.getInstance().queryBookID(entry.bookId);
            if (bookItem != null) {
                int[] pos = CartoonUtils.parseOpenPosition(bookItem.mReadPosition);
                CartoonUtils.openCartoonForResult(entry.bookId, pos[0], pos[1], requestCode);
            } else {
                // Without a stored record the book opens at the entry's subId and 1.
                CartoonUtils.openCartoonForResult(entry.bookId, entry.subId, 1, requestCode);
            }
        } else {
            // context must be an ActivityBase, because it is cast both to start the reader for a
            // result and to set the transition.
            Intent i = new Intent(context, Activity_BookBrowser_TXT.class);
            i.putExtra("FilePath", entry.getFilePath());
            ((ActivityBase) context).startActivityForResult(i, requestCode);
        }
        Util.overridePendingTransition((ActivityBase) context, 0, 0);

        // showRemainingTime runs first for every book, including cartoons. Audio sync only
        // happens when it returns false and the format is not the cartoon format.
        if (!FreeLimitManager.getInstance().showRemainingTime(String.valueOf(entry.bookId))
                && !CartoonUtils.isCartoonFormat(entry.formatType)) {
            AudioSyncManager.getInstance().handleBookOpened(String.valueOf(entry.bookId));
        }
    }
}
