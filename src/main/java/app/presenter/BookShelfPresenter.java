/*
 * Drives lifecycle work for the bookshelf fragment. onCreate registers for account changes and
 * creates the TaskSubmitter that submitItem forwards books to, and onDestroy removes the callback.
 * Each onResume refreshes the dialog queue and may resume a cloud restore after a delay that grows
 * with the shelf's scroll offset. It also reports book exposure, which happens at most once per
 * presenter. onPause clears the restoring state.
 */
package app.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import app.bookshelf.AudioSyncManager;
import app.bookshelf.CloudSyncManager;
import app.bookshelf.TaskSubmitter;
import book.BookInfo;
import ui.fragment.dialog.DialogQueue;

import java.util.ArrayList;

public class BookShelfPresenter extends FragmentPresenter<BookShelfFragment> implements IAccountChangeCallback {
    public boolean exposureReported = false;
    /**
     * Created in onCreate, so submitItem called before onCreate would find it null.
     */
    public TaskSubmitter shelfModel;

    public BookShelfPresenter(BookShelfFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Account.getInstance().addAccountChangeCallback(this);
        shelfModel = new TaskSubmitter();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Account.getInstance().removeAccountChangeCallback(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        DialogQueue.getInstance().refreshCurrent();
        // The restore resumes only when this stored flag is true; a missing flag defaults to
        // false.
        if (SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false)) {
            int offset = getView().computeScrollOffset();
            int delay = 0;
            // The delay grows with scroll distance. With a viewHeightPx of 300, an offset of 3500
            // exceeds 3000 and waits 800 ms, an offset of 1000 waits 500 ms, and an offset of 0
            // runs without delay.
            if (offset > BookImageView.viewHeightPx * 10) {
                delay = 800;
            } else if (offset != 0) {
                delay = 500;
            }
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    CloudSyncManager.getInstance().resumeRestore();
                }
            }, delay);
        }
        reportExposure();
    }

    @Override
    public void onPause() {
        super.onPause();
        CloudSyncManager.getInstance().clearRestoring();
    }

    @Override
    public boolean onBeforeAccountChange(String oldAccount, String newAccount) {
        return false;
    }

    @Override
    public boolean onAfterAccountChange(String oldAccount, String newAccount) {
        // Returns true when the change is to the same non-empty account or when no one is logged
        // in afterwards. Any other change returns false.
        if (!TextUtils.isEmpty(oldAccount) && oldAccount.equals(newAccount)) {
            // 同账号
            return true;
        }

        if (!Account.getInstance().isLoggedIn()) {
            return true;
        }
        return false;
    }

    /**
     * 更新任务数据
     */
    public void submitItem(BookInfo book) {
        shelfModel.submitTask(book);
    }

    /** 上报细分类型的书籍曝光数据 */
    public void reportExposure() {
        if (exposureReported) {
            return;
        }
        // The flag is set before the query, so an empty shelf also counts as reported and later
        // resumes skip the work.
        exposureReported = true;
        ArrayList<BookItem> books = DBAdapter.getInstance().queryALLBook();
        if (books == null || books.size() == 0) {
            return;
        }
        int netBookSize = 0;
        int lastBookId = 0;
        StringBuilder builder = new StringBuilder();

        for (int j = 0; j < books.size(); j++) {
            BookItem mBook = books.get(j);
            // Only books whose source is 2 are collected into a comma list; for example, ids 11
            // and 25 give "11,25". lastBookId ends as the last such id, and only that id decides
            // the activity_type value.
            if (mBook.mBookSrc == 2) {
                builder.append((netBookSize == 0) ? "" : ",").append(mBook.mBookID);
                lastBookId = mBook.mBookID;
                netBookSize++;
            }
        }
        if (netBookSize != 0) {
            EventMapData map = new EventMapData();
            map.page_type = "bookshelf";
            map.page_name = "书架页";
            map.cli_res_type = "expose";
            map.cli_res_id = builder.toString();
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("book_type", "1");
            ext.put("activity_type", AudioSyncManager.getInstance().isFreeBook(String.valueOf(lastBookId)) ? "限免" : "");
            map.ext = ext;
            Util.showEvent(map);
        }
    }
}
