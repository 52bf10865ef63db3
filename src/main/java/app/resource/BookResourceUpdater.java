/*
 * Fills a downloaded book's resource fields from its file's properties and saves the book,
 * returning whether the database update touched a row.
 */
package app.resource;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.Book_Property;
import com.torbedor.iReader.read.Book.BookItem;

import app.book.BaseBook;

/**
 * 下载完的书补记资源(杂志)信息: 杂志 id 与名称取自书文件的属性(property 为 null 时从 mFile 读),
 * 资源类型保持调用方设置的值, version 大于 0 时记为资源版本; 然后写回书架数据库。
 */
public class BookResourceUpdater {

    public boolean update(BookItem book, Book_Property property, int version) {
        if (book == null) {
            return false;
        }
        // The file is read only when the caller passed no property, and a null mFile leaves the
        // property null.
        if (property == null && book.mFile != null) {
            property = BaseBook.getBookProperty(book.mFile);
        }
        // A magazine id of 0 means no resource, so the book's existing id and name are kept.
        if (property != null && property.getBookMagazineId() != 0) {
            book.mResourceId = property.getBookMagazineId();
            book.mResourceName = property.getBookMagazineName();
        }
        if (version > 0) {
            book.mResourceVersion = version;
        }
        // Success means more than zero rows were updated.
        return DBAdapter.getInstance().updateBook(book) > 0;
    }
}
