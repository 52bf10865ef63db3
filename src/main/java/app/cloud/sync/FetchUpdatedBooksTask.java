/*
 * Reuses the paged book-list fetch unchanged: the constructor hands every argument to the parent,
 * so the parent does all the request and reply handling.
 */
package app.cloud.sync;

import sync.model.BookListCallback;
import sync.model.LocalBook;

/**
 * 增量拉取：只取 updateTime 之后变化的书籍（地址里带 updateTime），回复格式同分页拉取
 */
public class FetchUpdatedBooksTask extends FetchBookListPageTask {

    public FetchUpdatedBooksTask(BookListCallback<LocalBook> listCallback, int cloudType, String userName, String token, String url) {
        super(listCallback, cloudType, userName, token, url);
    }
}
