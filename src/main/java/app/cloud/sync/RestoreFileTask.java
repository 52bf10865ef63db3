/*
 * Restores a book by file path. execute looks up the shelf row for the path, copies its id into
 * bookRowId and then runs the parent restore. A null path or an unknown book reports 0.
 */
package app.cloud.sync;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.read.Book.BookItem;

/**
 * 按文件路径恢复：先找到书架里这本书的行，再按书籍恢复
 */
public class RestoreFileTask extends RestoreBookTask {

    public String path;

    public RestoreFileTask(String path, String url, String userName, String token) {
        // There is no layout core, and the row id is 0 until execute fills it in.
        super(null, 0, url, userName, token);
        this.path = path;
    }

    @Override
    public void execute() {
        BookItem book = path == null ? null : DBAdapter.getInstance().queryBook(path);
        if (book == null) {
            onDone(0);
            return;
        }
        bookRowId = book.mID;
        super.execute();
    }
}
