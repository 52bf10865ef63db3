/*
 * Binds cloud book rows (LocalBook) for a list that has two modes: an edit mode with checkboxes
 * for multi-select, and a normal mode with a per-row action button and a cover loaded from a local
 * file or the network. bindView works out shelf membership from the database and caches it on the
 * item, and updateButton reads that flag to pick the button style. deleteSelected joins the ids
 * and list positions of eligible selected books into comma strings and runs a BookDeleteTask,
 * whose callback removes those rows. addToBookshelf hands every item to a BookInsertTask. Both
 * tasks are kept in fields so that cancelling the progress dialog can stop them.
 */
package cloud.rallazo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.ui.view.DrawableCover;

import app.bookshelf.CloudSyncManager;
import app.cartoon.CartoonUtils;
import app.cloud.sync.BookDeleteTask;
import app.cloud.sync.BookInsertTask;
import app.cloud.sync.AlreBexManager;
import app.download.DownloadInfo2;
import app.download2.BookDownloadManager;
import app.presenter.CloudPresenter;
import app.util2.BitmapUtil;
import app.util2.StringUtil;

import download.serialized.SerializedEpubUtil;

import sync.model.LocalBook;

import java.util.List;

public class AlreBexAdapter extends BaseListAdapter<LocalBook> {
    /**
     * Every result hides the progress dialog. Code 0 shows the network toast, code 5 shows success
     * and removes rows, and any other code shows nothing. The positions string is the comma-joined
     * index list built in deleteSelected.
     */
    public BookDeleteTask.BookDeleteCallback deleteListener = new BookDeleteTask.BookDeleteCallback() {
        @Override
        public void onResult(int error, String removeId, final String positions) {

            APP.hideProgressDialog();
            if (error == 0) {//网络
                APP.showToast(R.string.tip_net_error);
            } else if (error == 5) {//删除成功
                APP.showToast(R.string.cloud_ralrario_delete_success);
                AlreBexManager.getInstance().hasBook(removeId);
                // Row removal is posted to the application handler, so it runs there and not
                // inline in the task callback.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The indexes were captured when deleteSelected ran, so this removal
                        // relies on the list order not having changed since then.
                        removeByPositions(positions);
                    }
                });
            }
        }
    };

    @Override
    public void bindView(final ViewHolder holder, final LocalBook book) {
        // The lookup only runs while the flag is false. Once a database match sets it to true it
        // stays true, so later binds skip the query. A stored file path is copied only when it
        // contains a dot.
        if (!book.mIsInBookShelf) {
            BookItem bookItem = DBAdapter.getInstance().queryBookID(book.bookId);
            if (bookItem != null) {
                book.mIsInBookShelf = true;
                if (bookItem.mFile != null && bookItem.mFile.contains(".")) {
                    book.setFilePath(bookItem.mFile);
                }
            } else {
                book.mIsInBookShelf = false;
            }
        }
        holder.setSubtitle(book.fileKey, CloudPresenter.keyword);

        holder.setTitle(PATH.getBookNameNoQuotation(book.getBookName()), CloudPresenter.keyword);

        // modifiedTime is passed to the calendar unscaled, unlike the album adapter, which
        // multiplies by 1000. calendar and dateFormat are shared adapter fields that every row
        // reuses.
        long time = book.modifiedTime;
        calendar.setTime(time);
        String timeTxt = dateFormat.format(calendar);
        if (isEditMode) {
            holder.timeView.setText(timeTxt);
            if (book.mIsInBookShelf) {
                holder.bookshelfMark.setVisibility(View.VISIBLE);
            } else {
                holder.bookshelfMark.setVisibility(View.INVISIBLE);
            }
            holder.checkBox.setChecked(book.mSelect);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(book);
                }
            });
            holder.actionButton.setVisibility(View.GONE);
            // toggleSelect flips book.mSelect, and the checkbox is then re-synced from it here.
            // When the checkbox itself is tapped, it already shows its new state.
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSelect(book);
                    holder.checkBox.setChecked(book.mSelect);
                }
            });
        } else {
            String atTxt = String.format(context.getResources().getString(R.string.cloud_buyBookTime), timeTxt);
            // On screens narrower than 720 px the formatted prefix is dropped and only the bare
            // date is shown.
            if (metrics.widthPixels < 720) {
                atTxt = timeTxt;
            }
            holder.timeView.setText(atTxt);
            holder.actionButton.setVisibility(View.VISIBLE);
            updateButton(holder.actionButton, book);
            holder.bookshelfMark.setVisibility(View.INVISIBLE);
            holder.checkBox.setVisibility(View.INVISIBLE);
            holder.checkBox.setChecked(false);
            // The tag lets the shared actionClickListener tell which book the tapped button
            // belongs to.
            holder.actionButton.setTag(book);
            holder.actionButton.setOnClickListener(actionClickListener);
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAction(v);
                    }
                }
            });
        }

        // The cover key is the local cover path when the book file exists, otherwise the URL from
        // buildCoverUrl. The network fetch below uses a different URL but caches the result under
        // this key.
        if (FILE.isExist(book.getFilePath())) {
            holder.coverKey = PATH.getBookCoverPath(book.getFilePath());
        } else {
            holder.coverKey = CloudSyncManager.buildCoverUrl(9, book.bookId);
        }
        Bitmap cacheBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.coverKey);

        Drawable drawable = holder.coverImage.getDrawable();
        // Covers are only drawn into DrawableCover drawables. Any other drawable is left as it is.
        if (drawable != null && drawable instanceof DrawableCover) {
            final DrawableCover cover = (DrawableCover) drawable;
            if (BitmapUtil.isBitmapInvalid(cacheBitmap)) {//如果本地无封面
                cover.resetAnim(holder.coverImage);
                String key = String.valueOf(book.bookId);
                if (!StringUtil.isEmpty(key)) {
                    String picUrl = URL.URL_COVER_DOWNLOAD + key;
                    picUrl = URL.appendURLParam(picUrl);

                    VolleyLoader.getInstance().get(picUrl, holder.coverKey, new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            // holder.coverKey is reassigned whenever a recycled holder is rebound,
                            // so a late reply for a book that is no longer shown fails this check
                            // and is dropped.
                            if (error != null && error.mCacheKey.equals(holder.coverKey)) {
                                Bitmap bitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                cover.resetDefaultBitmap(bitmap);
                                cover.invalidateSelf();
                            }
                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                if (response.mCacheKey.equals(holder.coverKey)) {
                                    cover.setCoverAnim(response.mBitmap, holder.coverImage);
                                    cover.invalidateSelf();
                                }
                            } else {//请求到空封面
                                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                    Bitmap bitmap = VolleyLoader.getInstance().get(context, R.drawable.booklist_channel_cover);
                                    cover.setCoverAnim(bitmap, holder.coverImage);
                                    cover.invalidateSelf();
                                }
                            }
                        }
                    });
                }
            } else {//本地有封面
                cover.setCover(cacheBitmap);
                cover.invalidateSelf();
            }
        }
    }

    @Override
    public void updateButton(TextView btn, LocalBook book) {
        // The defaults (empty text, accent colour, red selector) stay in place unless a branch
        // below overrides them.
        String text = "";
        int color = context.getResources().getColor(R.color.color_common_text_accent);
        int background = R.drawable.shape_cloud_button_red_selector;

        // A sortIndex of 0 means the state has not been resolved yet. It becomes 4 if the file
        // exists, otherwise the download record's status if there is one. With neither, it stays 0
        // and is checked again on the next bind.
        if (book.sortIndex == 0) {
            String filePath = book.getFilePath();
            if (FILE.isExist(filePath)) {
                book.sortIndex = 4;
            } else {
                DownloadInfo2 info = BookDownloadManager.getInstance().getDownloadInfo(filePath);
                if (info != null) {
                    book.sortIndex = info.status;
                }
            }
        }
        // For the cartoon format, download state is ignored and only the bookshelf flag matters.
        if (CartoonUtils.isCartoonFormat(book.formatType)) {
            if (book.mIsInBookShelf) {
                text = APP.getString(R.string.plugin_open);
                color = context.getResources().getColor(R.color.colorOther4);
                background = R.drawable.shape_cloud_button_blue_selector;
            } else {
                text = APP.getString(R.string.add_to_bookshelf);
            }
        } else {
            // Statuses 1 and 3 give the same label on a transparent background. Status 4 and the
            // default share the same shelf-based choice and differ only in the label shown for
            // shelved books.
            switch (book.sortIndex) {
                case 1:
                    text = context.getString(R.string.cloud_down_ing);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                    background = R.color.transparent;
                    break;
                case 3:
                    text = context.getString(R.string.cloud_down_ing);
                    color = context.getResources().getColor(R.color.color_common_text_accent);
                    background = R.color.transparent;
                    break;
                case 4:
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_open);
                        color = context.getResources().getColor(R.color.colorOther4);
                        background = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                    }
                    break;
                default:
                    if (book.mIsInBookShelf) {
                        text = APP.getString(R.string.plugin_down);
                        color = context.getResources().getColor(R.color.colorOther4);
                        background = R.drawable.shape_cloud_button_blue_selector;
                    } else {
                        text = context.getString(R.string.add_to_bookshelf);
                    }
                    break;
            }
        }
        btn.setBackgroundResource(background);
        btn.setText(text);
        btn.setTextColor(color);
    }

    public AlreBexAdapter(Context context) {
        super(context);
    }

    @Override
    public void deleteSelected() {
        // A net type of -1 returns before any selection is read, so no task starts and no dialog
        // appears.
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // For example, if the items at positions 0 and 2 are selected with ids 11 and 35, sb
        // becomes "11,35" and indexSb becomes "0,2" once the trailing commas are trimmed.
        StringBuilder sb = new StringBuilder();
        StringBuilder indexSb = new StringBuilder();
        boolean isCanntDelete = false;

        List<LocalBook> list = items;
        if (list != null && list.size() > 0) {
            for (int i = 0, len = list.size(); i < len; i++) {
                LocalBook book = list.get(i);
                if (book.mSelect) {
                    // A selected book that has a download record or pending chapter-pack tasks is
                    // left out of the request and only sets the warning flag.
                    if (BookDownloadManager.getInstance().getDownloadInfo(book.getFilePath()) == null
                            && !SerializedEpubUtil.hasChapPackTasks(book.bookId)) {
                        sb.append(String.valueOf(book.bookId)).append(",");
                        indexSb.append(String.valueOf(i)).append(",");
                    } else {
                        isCanntDelete = true;
                    }
                }
            }
            // Both builders gain an entry at the same time, so each is trimmed by exactly one
            // trailing comma together.
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                indexSb.deleteCharAt(indexSb.length() - 1);
            }
        }
        // If no selected book was eligible, no dialog or task is started, but the warning toast
        // below can still appear.
        if (sb.length() > 0) {
            APP.showProgressDialog(APP.getString(R.string.cloud_ralrario_delete), new APP.ProgressCallback() {
                @Override
                public void onCancel(Object o) {
                    if (deleteTask != null) {
                        deleteTask.cancel();
                    }
                }
            }, null);
            // The field is assigned before execute so that the dialog's cancel callback can reach
            // this task.
            deleteTask = new BookDeleteTask(sb.toString(), indexSb.toString());
            deleteTask.execute(deleteListener);
        }
        if (isCanntDelete) {
            APP.showToast(R.string.cloud_ralrario_delete_tips);
        }
    }

    @Override
    public void addToBookshelf(CloudFragment.SelectActionListener addActionListener) {
        // The whole item list is passed to the task, and no selection filtering happens in this
        // method.
        APP.showProgressDialog(APP.getString(R.string.cloud_ralrario_add_bookshelf), new APP.ProgressCallback() {
            @Override
            public void onCancel(Object o) {
                if (addTask != null) {
                    addTask.cancel();
                }
            }
        }, null);
        addTask = new BookInsertTask(addActionListener, items);
        addTask.start();
    }

    /**
     * Only the cached mIsInBookShelf flags are counted. Items that have not been bound yet may
     * still read false here even though the database holds them.
     */
    public int countNotInBookshelf() {
        int count = 0;
        if (items == null) {
            return count;
        }
        int len = items.size();
        for (int i = 0; i < len; i++) {
            LocalBook book = items.get(i);
            if (!book.mIsInBookShelf) {
                count++;
            }
        }
        return count;
    }

    /**
     * This is a linear scan that returns the first item whose file path equals the argument, or
     * null if none matches.
     */
    public LocalBook findByFilePath(String path) {
        LocalBook book;
        int len = getCount();
        for (int i = 0; i < len; i++) {
            book = getItem(i);
            if (book.getFilePath().equals(path)) {
                return book;
            }
        }
        return null;
    }

    /**
     * These fields hold only the most recently started task of each kind, and the dialog cancel
     * callbacks act on them.
     */
    public BookDeleteTask deleteTask;//书籍删除
    public BookInsertTask addTask;
}
