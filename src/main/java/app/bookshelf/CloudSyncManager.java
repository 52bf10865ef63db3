/*
 * Keeps a process-wide snapshot of the bookshelf and moves it to and from a server backup. reload
 * copies the top-level items, the per-folder book lists and the group items out of a
 * BookShelfLoader under lock. Most other methods read those fields without null checks of their
 * own, so they need reload or reloadIfNeeded to have run. Uploading turns the top-level items into
 * JSON, passes it through Util.encrypt, compresses it and posts it as a signed multipart form.
 * Downloading fetches a backup descriptor and either parks it in a CloudCache on disk or shows a
 * dialog that leads to doRestore, which fetches, merges or replaces, saves and reloads the shelf.
 * The volatile syncing flag works as a cancel switch shared by the download and restore listeners.
 */
package app.bookshelf;

import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.chaozh.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import book.BookInfo;

import account.login.BaseLoginRequest;
import account.login.LaunchSource;
import account.login.LoginLauncher;

import app.bookshelf2.ShelfItem;

import app.http.AbstractHttpRequest;
import app.http.HttpEventListener;
import app.http.HttpRequest;

import app.util2.ArchiveExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudSyncManager {

    /**
     * Response code from the download endpoint that means the server holds no backup;
     * downloadShelf handles it before the success check, so it never reaches the failure toast.
     */
    public static final int CODE_BACKUP_EMPTY = 20711;

    public static final String KEY_SHOW_SYNC_TIP = "KEY_SHOW_SYNC_TIP";
    public static final String KEY_SHOW_SYNC_RESTORE_TIP = "KEY_SHOW_SYNC_RESTORE_TIP";

    /**
     * Suffix of a per-account preference key, built as user name + "_" + this, that stores the
     * date of the last silent upload. autoSync compares that date with today's to upload silently
     * at most once per date.
     */
    public static final String AUTO_SYNC_BOOK_DATE_KEY = "KEY_AUTO_SYNC_BOOK_DATE";
    public static final int CODE_SUCCESS = 0;
    /**
     * Values of ShelfItem.type for a single book and for a folder; other type values, such as 6,
     * also appear among the top-level items.
     */
    public static final int TYPE_BOOK = 1;
    public static final int TYPE_FOLDER = 2;
    /**
     * Merge modes for doRestore and mergeList: keep merges the backup with local books, overwrite
     * uses the backup list unchanged.
     */
    public static final int MODE_KEEP = 0;
    public static final int MODE_OVERWRITE = 1;
    /**
     * Appended to both the upload and download URLs after URL.appendURLParam has added the shared
     * parameters.
     */
    public static final String PARAM_ENABLE_SYNC = "&enableSync=1";
    /**
     * Top-level shelf entries as of the last reload. reload replaces the whole list, while
     * removeMarkedItem and mergeList remove entries from it in place.
     */
    public volatile CopyOnWriteArrayList<SyncItem> localItems;
    /**
     * Filled from store.getGroupItems on reload; here it is only counted by getRemoteCount.
     */
    public volatile CopyOnWriteArrayList<SyncItem> remoteItems;
    /**
     * Created lazily in getInstance; volatile so that under the Java memory model no thread sees a
     * partly built instance.
     */
    public static volatile CloudSyncManager instance;
    public BookShelfLoader store = new BookShelfLoader();
    /**
     * Books per folder name, filled on reload and refreshed per folder by loadFolder. mergeList
     * removes books from these lists when it moves them into the backup layout.
     */
    public ConcurrentHashMap<String, CopyOnWriteArrayList<BookInfo>> folderBooks;
    /**
     * Guards reload and loadFolder so the snapshot fields are swapped together and a folder list
     * is not written into a map that is being replaced; the readers in this class do not take it.
     */
    public Object lock = new Object();
    /**
     * Starts true so the first reloadIfNeeded loads; markDirty sets it again and reload clears it.
     */
    public volatile boolean needReload = true;
    /**
     * Set by resumeRestore and cleared by clearRestoring. While it is set, a silent download shows
     * the restore dialog instead of parking the result, and a finished restore sends message
     * 10112.
     */
    public boolean restoring;
    /**
     * Download result held back for later display, written to and read from
     * PATH.getCloudCachePath.
     */
    public CloudCache cache;
    /**
     * True while a restore dialog is open; the dialog's button handler sets it back to false.
     */
    public boolean showingDialog;
    /**
     * Latest HttpRequest; the progress-dialog cancel callback in downloadShelf cancels it.
     */
    public HttpRequest httpTask;
    /**
     * Cancel flag. Once set by the progress-dialog cancel, the download and restore listeners
     * ignore every event; downloadShelf and autoSync reset it to false.
     */
    public volatile boolean syncing;

    /**
     * Double-checked locking: the unsynchronized first check keeps later calls lock-free, and the
     * second check inside the class lock stops two threads that both saw null from creating two
     * instances.
     */
    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                if (instance == null) {
                    instance = new CloudSyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * store.reload must run first because the three getters read what it loaded. needReload is
     * cleared only after all fields are replaced.
     */
    public void reload() {
        synchronized (lock) {
            store.reload();
            localItems = store.getTopLevelItems();
            folderBooks = store.getFolderBooks();
            remoteItems = store.getGroupItems();
            needReload = false;
        }
    }

    /**
     * Guard for callers about to read the snapshot; a reload happens only on first use or after
     * markDirty.
     */
    public void reloadIfNeeded() {
        if (needReload) {
            reload();
        }
    }

    public void clearRestoring() {
        restoring = false;
    }

    /**
     * Marks a restore as requested. If a download result was parked, its dialog shows now, with
     * isBookShelf true and refresh taken from cache.fromDisk, so a result read back from disk
     * leads to a silent autoSync. The cache is then cleared.
     */
    public void resumeRestore() {
        restoring = true;
        if (cache != null) {
            showRestoreDialog(cache.message, cache.json, cache.fromDisk, true);
            clearCache();
        }
    }

    public void markDirty() {
        needReload = true;
    }

    public void resetCache() {
        clearCache();
    }

    /**
     * Removes the last top-level entry whose ShelfItem.type is 6; the loop keeps overwriting its
     * match, so only one such entry goes even when there are several.
     */
    public void removeMarkedItem() {
        if (localItems != null) {
            SyncItem shelfItem = null;
            for (SyncItem shelfItemTemp : localItems) {
                if (shelfItemTemp != null) {
                    if (shelfItemTemp.item != null) {
                        ShelfItem item = shelfItemTemp.item;
                        if (item != null) {
                            if (6 == item.type) {
                                shelfItem = shelfItemTemp;
                            }
                        }
                    }

                }
            }
            if (shelfItem != null) {
                localItems.remove(shelfItem);
            }
        }
    }

    /**
     * Serializes cache with fastjson (fromDisk is excluded by its annotation), passes it through
     * Util.encrypt and writes it. Parent directories are created first so the write has a folder
     * to land in.
     */
    public void saveCache() {
        if (cache != null) {
            File file = new File(PATH.getCloudCachePath());
            file.getParentFile().mkdirs();
            FILE.writeFile(Util.encrypt(JSON.toJSONString(cache)).getBytes(), PATH.getCloudCachePath());
        }
    }

    /**
     * Reads a parked download result back, marks it fromDisk and deletes the file, so each saved
     * result is read once. Any exception is only logged and leaves cache as it was; if cache is
     * still null afterwards, a silent autoSync runs instead.
     */
    public void loadCache() {
        try {
            // Applies the same Util.encrypt call that saveCache applied before writing.
            String content = Util.encrypt(FILE.read(PATH.getCloudCachePath()));
            cache = JSON.parseObject(content, CloudSyncManager.CloudCache.class);
            if (cache != null) {
                cache.fromDisk = true;
            }
            FILE.delete(PATH.getCloudCachePath());
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        if (cache == null) {
            autoSync(true);
        }
    }

    public boolean isNeedReload() {
        return needReload;
    }

    public int getLocalCount() {
        return localItems == null ? 0 : localItems.size();
    }

    public int getRemoteCount() {
        return remoteItems == null ? 0 : remoteItems.size();
    }

    /**
     * Counts books on the shelf. A folder adds the size of its list in folderBooks (nothing if the
     * folder has no entry there), type-6 entries add nothing, and every other entry adds one.
     * Example: two books, a folder holding three books and one type-6 entry give 5.
     */
    public int getItemCount() {
        // Local copy so a concurrent reload cannot swap the list in the middle of the loop.
        CopyOnWriteArrayList<SyncItem> localItems = this.localItems;
        if (localItems == null) {
            return 0;
        }

        int count = 0;
        for (SyncItem shelfItem : localItems) {
            //文件夹不能算
            if (shelfItem == null || shelfItem.item == null) continue;
            if (shelfItem.item.type == TYPE_FOLDER) {
                CopyOnWriteArrayList<BookInfo> books = getFolder(shelfItem.item.name);
                if (books != null) {
                    count += books.size();
                }
            } else if (shelfItem.item.type != 6) {
                count++;

            }
        }
        return count;
    }

    /**
     * Linear search of the loader's shelf books, comparing ids as decimal text: "42" matches
     * bookId 42, but "042" does not. An empty or null id returns null at once.
     */
    public BookInfo findBook(String bookId) {
        if (TextUtils.isEmpty(bookId)) {
            return null;
        }
        CopyOnWriteArrayList<BookInfo> books = store.getShelfBooks();
        if (books == null) return null;
        for (int i = 0; i < books.size(); i++) {
            BookInfo book = books.get(i);
            if (bookId.equals(String.valueOf(book.bookId))) {
                return book;
            }
        }
        return null;
    }

    /**
     * Loads one folder's books and caches them in folderBooks under the same lock reload uses. If
     * no reload has run yet, the list is returned but not cached.
     */
    public CopyOnWriteArrayList<BookInfo> loadFolder(String folderName) {
        synchronized (lock) {
            CopyOnWriteArrayList<BookInfo> opwlArray = store.loadBooksByClass(folderName);
            if (folderBooks != null) {
                folderBooks.put(folderName, opwlArray);
            }
            return opwlArray;
        }
    }

    /**
     * Bounds-checked lookup: a negative or out-of-range index, or no snapshot yet, gives null
     * instead of an exception.
     */
    public SyncItem getItem(int index) {
        if (localItems != null && index >= 0 && index < localItems.size()) {
            return localItems.get(index);
        }
        return null;
    }

    /**
     * Fetches the backup descriptor with a GET. syncing is reset first so an earlier cancel does
     * not mute this request. Non-silent calls show a cancellable progress dialog; its cancel sets
     * syncing and cancels httpTask.
     */
    private void downloadShelf(final boolean silent) {
        syncing = false;
        if (!silent) {
            APP.showProgressDialog("", new APP.ProgressCallback() {
                @Override
                public void onCancel(Object obj) {
                    syncing = true;
                    httpTask.cancel();
                }
            });
        }
        httpTask = new HttpRequest();

        httpTask.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpTask, int msgType, Object param) {
                // Drops every event once the user has cancelled.
                if (syncing) return;
                switch (msgType) {
                    // Message type 0 is handled as a failure: the progress dialog is hidden, and
                    // the toast shows only for non-silent calls.
                    case 0:
                        APP.hideProgressDialog();
                        if (!silent) APP.showToast(R.string.online_net_error_tip);
                        return;
                    // Message type 5 carries the response text. Its JSON gives code, body and msg;
                    // a parse failure leaves code at -1, which ends in the failure toast.
                    case 5:
                        APP.hideProgressDialog();
                        int code = -1;
                        String jsonInfo = null;
                        String tip = null;
                        try {
                            JSONObject json = new JSONObject((String) param);
                            code = json.optInt("code");
                            jsonInfo = json.optString("body");
                            tip = json.optString("msg");
                        } catch (JSONException e) {
                            LOG.E("log", e.getMessage());
                        }
                        if (code == CODE_BACKUP_EMPTY) {// 服务器备份数据为空
                            if (!silent) APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                            return;
                        }
                        if (code == 0) {
                            // A silent run that is not restoring parks the result in cache and on
                            // disk instead of interrupting the user; resumeRestore or loadCache
                            // brings it back later. Otherwise the dialog shows now with refresh
                            // false, and silent is passed as isBookShelf.
                            if (silent && !restoring) {
                                cache = new CloudCache();
                                cache.json = jsonInfo;
                                cache.message = tip;
                                saveCache();
                            } else {
                                showRestoreDialog(tip, jsonInfo, false, silent);
                            }
                        } else {
                            if (!silent) APP.showToast(APP.getString(R.string.bookshelf_sync_restore_fail));
                        }
                        break;
                }

            }
        });
        // The URL gets the shared parameters from URL.appendURLParam first, then the enableSync
        // flag.
        String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + PARAM_ENABLE_SYNC;
        httpTask.doGet(url);
    }

    public CopyOnWriteArrayList<BookInfo> getFolder(String folderName) {
        return folderBooks == null ? null : folderBooks.get(folderName);
    }

    /**
     * Sets hidden on every shelf book: true only where the id equals bookID and selected is true,
     * false everywhere else. Each call therefore clears the flag on all other books.
     */
    public void setBookSelected(int bookID, boolean selected) {
        CopyOnWriteArrayList<BookInfo> books = store.getShelfBooks();
        if (books == null) return;
        for (int i = 0; i < books.size(); i++) {
            BookInfo book = books.get(i);
            book.hidden = bookID == book.bookId && selected;
        }
    }

    /**
     * Nothing is sent when the loader reports no book items, when buildUploadJson finds nothing
     * with a nonzero id, or when the MD5 or the user name is empty. The request runs
     * asynchronously on OkHttp with a 10-second connect timeout and a 15-second write timeout.
     */
    private void uploadShelf(final boolean silent) {
        if (store.getBookItemCount() == 0) {
            if (!silent) APP.showToast(R.string.bookshelf_sync_book_empty);
            return;
        }
        if (!silent) {
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", "backup");
            params.put("cli_res_type", "backup");
            params.put("status", "begin");
            BEvent.clickEvent(params, true, null);
        }
        String json = buildUploadJson();
        if (json != null) {
            byte[] content = null;
            try {
                // The encrypted JSON is UTF-8 encoded and compressed by ArchiveExtractor; the form
                // part is named file, with file name a.gzip.
                content = ArchiveExtractor.compress(json.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOG.E("log", e.getMessage());
            }
            Request request;

            String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + PARAM_ENABLE_SYNC;
            RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), content);
            MultipartBody.Builder entity_builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "a.gzip", body);

            // The MD5 is taken over the exact compressed bytes, so fileSign matches the part being
            // uploaded.
            String fileMd5 = MD5.fileMD5(new ByteArrayInputStream(content));

            ArrayMap<String, String> paramsMap = new ArrayMap<>();
            String userName = Account.getInstance().getUserName();
            if (TextUtils.isEmpty(fileMd5) || TextUtils.isEmpty(userName)) {
                return;
            }
            paramsMap.put("fileSign", fileMd5);
            paramsMap.put("usr", userName);
            // Signing runs after fileSign and usr are in the map and before the map is copied into
            // the form, so whatever signParams leaves in the map is what gets sent.
            BaseLoginRequest.signParams(paramsMap);
            for (String key : paramsMap.keySet()) {
                entity_builder.addFormDataPart(key, paramsMap.get(key));
            }
            request = new Request.Builder().url(url).post(entity_builder.build()).build();

            OkHttpClient client = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).writeTimeout(15, TimeUnit.SECONDS).build();

            Call call = client.newCall(request);
            // The callbacks run on an OkHttp thread. Silent uploads show nothing on failure.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!silent) {
                        APP.hideProgressDialog();
                        APP.showToast(R.string.online_net_error_tip);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Non-silent: the server code becomes a toast, and a finish event is logged; a
                    // body that is not JSON is only logged. Silent: today's date is stored under
                    // the per-user key, whatever the response code, which stops autoSync from
                    // uploading again on the same date. The response is then closed.
                    if (!silent) {
                        try {
                            APP.hideProgressDialog();
                            String data = response.body().string();
                            JSONObject json = new JSONObject(data);
                            int code = json.optInt("code");
                            if (code == 0) {
                                APP.showToast(R.string.bookshelf_sync_backup_success);
                            } else {
                                APP.showToast(json.optString("msg"));
                            }
                        } catch (JSONException e) {
                            LOG.E("log", e.getMessage());
                        }
                        ArrayMap<String, String> event = new ArrayMap<>();
                        event.put("page_type", "backup");
                        event.put("cli_res_type", "backup");
                        event.put("status", "finish");
                        BEvent.clickEvent(event, true, null);
                    } else {
                        SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY, DATE.getDateYMD());
                        response.close();
                    }
                }
            });
            // This toast shows right after enqueueing, before any response arrives.
            if (!silent) APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
        }
    }

    /**
     * Non-silent calls always upload, through LoginLauncher, so a logged-out user can log in
     * first. Silent calls upload only when the user is logged in, no upload is recorded for today
     * and the book count reaches KEY_BOOKSYNC_AUTO_UPLOAD_NUM. Example: threshold 20, 25 books and
     * a last date of yesterday uploads; 19 books, or today's date, skips.
     */
    public void autoSync(boolean silent) {
        syncing = false;
        // A missing or empty snapshot is reloaded first because buildUploadJson walks localItems.
        if (localItems == null || localItems.size() == 0) {
            reload();
        }
        boolean sync = true;
        if (silent) {
            String nowDate = DATE.getDateYMD();
            String accountName = Account.getInstance().getUserName();
            String lastDate = SPHelperTemp.getInstance().getString(accountName + "_" + AUTO_SYNC_BOOK_DATE_KEY, "");
            int syncThreshold = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
            // An unset or zero threshold becomes Integer.MAX_VALUE, which the book count does not
            // reach, so silent uploads stay off until a positive threshold is stored.
            if (syncThreshold == 0) {
                syncThreshold = Integer.MAX_VALUE;
            }
            if (nowDate.equals(lastDate) || store.getBookItemCount() < syncThreshold) {
                sync = false;
            }
        }
        if (sync) {
            if (silent) {
                if (Account.getInstance().isLogin()) {
                    uploadShelf(silent);
                }
            } else {
                final boolean finalSilent = silent;
                LoginLauncher.loginOrRunNow(APP.getCurrActivity(), new Runnable() {
                    @Override
                    public void run() {
                        uploadShelf(finalSilent);
                    }
                }, 0, 500, false, LaunchSource.CloudSync);
            }
        }
    }

    /**
     * Runs downloadShelf once LoginLauncher has a logged-in user, which may come after a login
     * prompt.
     */
    public void downloadWhenReady(boolean silent) {
        final boolean finalSilent = silent;
        LoginLauncher.loginOrRunNow(APP.getCurrActivity(), new Runnable() {
            @Override
            public void run() {
                downloadShelf(finalSilent);

            }
        }, 0, 500, false, LaunchSource.CloudSync);
    }

    /**
     * Copies mFile into uuid and mCoverPath into bookPath of the first matching book, checking
     * top-level book entries before folder contents. Needs a loaded snapshot, since localItems and
     * folderBooks are used without null checks.
     */
    public void updateBook(BookItem bookItem) {
        for (SyncItem shelfItem : localItems) {
            if (shelfItem.item.type == TYPE_BOOK && bookItem.mBookID == shelfItem.book.bookId) {
                shelfItem.book.uuid = bookItem.mFile;
                shelfItem.book.bookPath = bookItem.mCoverPath;
                return;
            }
        }
        for (CopyOnWriteArrayList<BookInfo> bookInfos : folderBooks.values()) {
            for (BookInfo book : bookInfos) {
                if (book.bookId == bookItem.mBookID) {
                    book.uuid = bookItem.mFile;
                    book.bookPath = bookItem.mCoverPath;
                    return;
                }
            }
        }
    }

    /**
     * url is the body string taken from the download response. The fetched bytes are decompressed,
     * passed through Util.encrypt, parsed into SyncItems, merged by mode and saved through the
     * loader. isBookShelf only picks the toast wording; refresh triggers a silent autoSync after
     * success.
     */
    private void doRestore(final String url, final int mode, final boolean refresh, final boolean isBookShelf) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("page_type", "recovery");
        params.put("cli_res_type", "recovery");
        params.put("status", "begin");
        BEvent.clickEvent(params, true, null);
        APP.showToast(R.string.bookshelf_sync_restoring);
        httpTask = new HttpRequest();

        httpTask.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(AbstractHttpRequest httpTask, int msgType, Object param) {
                if (syncing) return;
                switch (msgType) {
                    case 0:
                        APP.showToast(isBookShelf ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        return;
                    case 6:
                        try {
                            // Message type 6 carries the raw bytes fetched by getNoCompress.
                            byte[] result = ArchiveExtractor.decompress((byte[]) param);
                            String json = Util.encrypt(new String(result, "UTF-8"));
                            List<SyncItem> list = JSON.parseArray(json, SyncItem.class);
                            // The merge must run before reload because keep mode reads and edits
                            // the current localItems and folderBooks.
                            list = mergeList(list, mode);
                            store.saveShelf(list);
                            // Reloads so the snapshot reflects the shelf that was just saved.
                            reload();
                            APP.hideProgressDialog();
                            APP.showToast(isBookShelf ? R.string.bookshelf_sync_restore_success_tip2 : R.string.bookshelf_sync_restore_success);
                            if (restoring) {
                                APP.sendEmptyMessage(10112);
                            }
                            ArrayMap<String, String> params = new ArrayMap<>();
                            params.put("page_type", "recovery");
                            params.put("cli_res_type", "recovery");
                            params.put("status", "finish");
                            BEvent.clickEvent(params, true, null);
                            if (refresh) {
                                autoSync(true);
                            }
                        } catch (Exception e) {
                            LOG.E("log", e.getMessage());
                            APP.showToast(isBookShelf ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        }
                        break;
                }

            }
        });
        httpTask.getNoCompress(url);
    }

    /**
     * Overwrite returns the backup list as it is, and keep with an empty backup returns the local
     * items. Otherwise the backup's order is kept, and each backup book found locally is replaced
     * by the local object, whether that copy sat at top level or in a folder. Unmatched local
     * books are appended at the end. Local folders are appended too, or, when a backup folder has
     * the same name, their books are added to it.
     */
    private List<SyncItem> mergeList(List<SyncItem> remoteList, int mode) {
        // 1覆盖 0保留
        if (mode == 1) {
            return remoteList;
        } else if (remoteList == null || remoteList.size() == 0) {
            return localItems;
        } else if (localItems == null) {
            return localItems;
        }
        Map<String, ArrayList<BookInfo>> folders = new HashMap<String, ArrayList<BookInfo>>();
        // Walks backwards so that removing index i or j does not skip the next entry. Example: a
        // folder with bookTypes 3, 28 and 5 keeps 3 and 5; a folder left empty is removed from the
        // list.
        for (int i = remoteList.size() - 1; i >= 0; i--) {
            SyncItem item = remoteList.get(i);
            if (item.item.type == TYPE_FOLDER) {
                ArrayList<BookInfo> folder = item.folder;
                for (int j = folder.size() - 1; j >= 0; j--) {
                    if (folder.get(j).bookType > 27) {
                        folder.remove(j);
                    }
                }
                // The folders map holds the very lists inside remoteList, so the addAll near the
                // end changes the backup entries in place.
                if (folder.size() > 0) folders.put(item.item.name, folder);
                else remoteList.remove(i);
            } else {
                if (item.book.bookType > 27) {
                    remoteList.remove(i);
                }
            }

        }
        // Top-level local books are indexed by id (id 0 skipped), and folder books by id (positive
        // ids only) along with their folder name. A later book with the same id replaces an
        // earlier one.
        SparseArray<SyncItem> localBooks = new SparseArray<SyncItem>(localItems.size());
        SparseArray<FolderBookRef> fbooks = new SparseArray<FolderBookRef>(folderBooks.size() * 2);
        for (SyncItem topItem : localItems) {// 记录本地顶级Items
            if (topItem.item.type == TYPE_BOOK) {
                if (topItem.book.bookId != 0) {
                    localBooks.put(topItem.book.bookId, topItem);
                }
            }
        }
        for (String folderName : folderBooks.keySet()) {// 记录本地文件夹内书籍
            CopyOnWriteArrayList<BookInfo> books = folderBooks.get(folderName);
            for (BookInfo book : books) {
                if (book.bookId > 0) {
                    FolderBookRef fbr = new FolderBookRef();
                    fbr.folderName = folderName;
                    fbr.book = book;
                    fbooks.put(book.bookId, fbr);
                }
            }
        }
        // Stops early once every indexed local book has been matched.
        for (int i = 0; i < remoteList.size() && (localBooks.size() > 0 || fbooks.size() > 0); i++) {
            // 遍历在线列表，根据本地Book构建本地Item列表
            SyncItem item = remoteList.get(i);
            if (item.item.type == TYPE_FOLDER) {
                ArrayList<BookInfo> folder = remoteList.get(i).folder;
                for (int j = 0; j < folder.size(); j++) {
                    BookInfo book = folder.get(j);
                    int index = localBooks.indexOfKey(book.bookId);
                    if (index >= 0) {
                        SyncItem shelfItem = localBooks.valueAt(index);
                        localBooks.remove(book.bookId);
                        localItems.remove(shelfItem);
                        // Adding at j and then removing j+1 replaces in place, swapping the backup
                        // BookInfo for the local one. The matched item leaves localItems, so the
                        // closing loop does not append it again.
                        folder.add(j, shelfItem.book);
                        folder.remove(j + 1);
                        continue;
                    }
                    index = fbooks.indexOfKey(book.bookId);
                    if (index >= 0) {
                        FolderBookRef fbr = fbooks.valueAt(index);
                        fbooks.remove(book.bookId);
                        // The book leaves its local folder list, so it appears only where the
                        // backup puts it.
                        folderBooks.get(fbr.folderName).remove(fbr.book);
                        folder.add(j, fbr.book);
                        folder.remove(j + 1);
                        continue;
                    }
                }
            } else {
                int index = localBooks.indexOfKey(item.book.bookId);
                if (index >= 0) {
                    SyncItem shelfItem = localBooks.valueAt(index);
                    localBooks.remove(item.book.bookId);
                    localItems.remove(shelfItem);
                    remoteList.add(i, shelfItem);
                    remoteList.remove(i + 1);
                    continue;
                }
                index = fbooks.indexOfKey(item.book.bookId);
                if (index >= 0) {
                    FolderBookRef fbr = fbooks.valueAt(index);
                    fbooks.remove(item.book.bookId);
                    folderBooks.get(fbr.folderName).remove(fbr.book);
                    // A local folder book that the backup places at top level gets a new TYPE_BOOK
                    // SyncItem wrapped around the local BookInfo.
                    SyncItem shelfItem = new SyncItem();
                    shelfItem.book = fbr.book;
                    shelfItem.item = new ShelfItem();
                    shelfItem.item.type = TYPE_BOOK;
                    remoteList.add(i, shelfItem);
                    remoteList.remove(i + 1);
                    continue;
                }
            }
        }
        // 添加剩余本地书籍到远程书架末尾
        for (int i = 0; i < localItems.size(); i++) {
            // Only book and folder entries carry over; top-level entries of any other type are not
            // added. Each folder takes its remaining local books as an ArrayList.
            SyncItem shelfItem = localItems.get(i);
            if (shelfItem.item.type == TYPE_BOOK) {
                remoteList.add(shelfItem);
            } else if (shelfItem.item.type == TYPE_FOLDER) {
                shelfItem.folder = toArrayList(folderBooks.get(shelfItem.item.name));
                if (folders.containsKey(shelfItem.item.name)) {
                    folders.get(shelfItem.item.name).addAll(shelfItem.folder);
                } else {
                    if (shelfItem.folder.size() > 0) {
                        remoteList.add(shelfItem);
                    }
                }
            }
        }
        return remoteList;
    }

    /**
     * Copies into a plain ArrayList, the type SyncItem.folder holds; null stays null.
     */
    private ArrayList<BookInfo> toArrayList(CopyOnWriteArrayList<BookInfo> books) {
        if (books == null) return null;
        ArrayList<BookInfo> array = new ArrayList<BookInfo>();
        for (BookInfo book : books) {
            array.add(book);
        }
        return array;
    }


    /**
     * Books with id 0 are left out. Folders carry only their books with nonzero ids and are
     * dropped when none remain or when folderBooks has no list for them. Each kept folder item
     * gets the filtered list in its folder field, which changes the shared SyncItem. Returns null
     * when nothing is left, and then uploadShelf sends nothing.
     */
    private String buildUploadJson() {
        ArrayList<SyncItem> uploadList = new ArrayList<SyncItem>();
        for (int i = 0; i < localItems.size(); i++) {
            SyncItem shelfItem = localItems.get(i);
            if (shelfItem.item.type == TYPE_FOLDER) {
                CopyOnWriteArrayList<BookInfo> folder = folderBooks.get(shelfItem.item.name);
                if (folder != null) {
                    ArrayList<BookInfo> books = new ArrayList<BookInfo>();
                    for (int j = 0; j < folder.size(); j++) {
                        if (folder.get(j).bookId == 0) continue;
                        books.add(folder.get(j));
                    }
                    if (books.size() <= 0) continue;
                    shelfItem.folder = books;
                    uploadList.add(shelfItem);
                }
            } else {
                if (shelfItem.book.bookId == 0) continue;
                uploadList.add(shelfItem);
            }
        }
        if (uploadList.size() == 0) {
            return null;
        } else {
            // The JSON is passed through Util.encrypt before it is returned; uploadShelf then
            // UTF-8 encodes and compresses it.
            String base64 = Util.encrypt(JSON.toJSONString(uploadList));
            return base64;
        }
    }

    /**
     * Types 26 and 27 use the voice cover URL with type=2 and type=1. Any other type uses the
     * cover download URL, but only for a nonzero bookId. A non-empty result gets &p5= plus
     * DeviceInfor.getLCDType(). Example: type 1 with bookId 0 returns an empty string.
     */
    public static String buildCoverUrl(int type,int bookId){
        String bookCover ="";
        switch (type){
            case 26:
                bookCover = URL.URL_VOICE_COVER + bookId+"&type=2";
                break;
            case 27:
                bookCover = URL.URL_VOICE_COVER + bookId+"&type=1";
                break;
            default:
                if (bookId!=0){
                    bookCover = URL.URL_COVER_DOWNLOAD+bookId;
                }
                break;
        }

        if (!TextUtils.isEmpty(bookCover)){
            bookCover = bookCover+"&p5="+ DeviceInfor.getLCDType();
            return bookCover;
        }
        return "";
    }

    /**
     * json is the address later passed to doRestore. With no local items there is nothing to keep:
     * the bookshelf variant offers only overwrite or cancel, and the other variant overwrites at
     * once without asking. With local items, button 11 keeps (merge), 13 overwrites and 12
     * cancels. When refresh is set and no restore is chosen, a silent autoSync runs instead.
     */
    private void showRestoreDialog(String msg, final String json, final boolean refresh, final boolean isBookShelf) {
        if (localItems == null || localItems.size() == 0) {
            reload();
        }
        String title = APP.getString(R.string.bookshelf_sync_restore_tip_title);
        if (localItems == null || localItems.size() == 0) {
            if (isBookShelf) {
                // The flag and GlobalFieldRely.isShowShelfSync stay true while the dialog is open;
                // the button handler clears both.
                showingDialog = true;
                GlobalFieldRely.isShowShelfSync = true;
                APP.showDialog(title, msg, R.array.cloud_restore_localEmpty, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object msg) {
                        boolean click = false;
                        ArrayMap<String, String> params = new ArrayMap<>();
                        if (which == 11) { // 覆盖
                            click = true;
                            doRestore(json, 1, refresh, isBookShelf);
                            params.put("cli_res_type", "recovery");
                        } else if (which == 12) {
                            params.put("cli_res_type", "cancel");
                        }

                        if (!click && refresh) {
                            autoSync(true);
                        }
                        params.put("page_type", isBookShelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                        params.put("page_name", isBookShelf ? "书架" : "书籍备份设置页面");
                        params.put("block_type", "window");
                        params.put("block_name", "同步书籍备份弹窗2");
                        BEvent.clickEvent(params, true, null);
                        showingDialog = false;
                        GlobalFieldRely.isShowShelfSync = false;
                    }
                }, null);
                // The expose event is sent right after the dialog is shown, separate from the
                // click event sent by the handler.
                ArrayMap<String, String> params = new ArrayMap<>();
                params.put("page_type", isBookShelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                params.put("page_name", isBookShelf ? "书架" : "书籍备份设置页面");
                params.put("cli_res_type", "expose");
                params.put("block_type", "window");
                params.put("block_name", "同步书籍备份弹窗2");
                BEvent.showEvent(params, true, null);
            } else {
                doRestore(json, 1, refresh, isBookShelf);
            }
        } else {
            showingDialog = true;
            GlobalFieldRely.isShowShelfSync = true;
            APP.showDialog(title, msg, R.array.cloud_restore, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object msg) {
                    boolean click = false;
                    ArrayMap<String, String> params = new ArrayMap<>();
                    if (which == 11) {
                        click = true;
                        doRestore(json, 0, refresh, isBookShelf);
                        params.put("cli_res_type", "hold");
                    } else if (which == 13) {
                        click = true;
                        doRestore(json, 1, refresh, isBookShelf);
                        params.put("cli_res_type", "empty");
                    } else if (which == 12) { // 取消
                        params.put("cli_res_type", "cancel");
                    }
                    if (!click && refresh) {
                        autoSync(true);
                    }
                    params.put("page_type", isBookShelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
                    params.put("page_name", isBookShelf ? "书架" : "书籍备份设置页面");
                    params.put("block_type", "window");
                    params.put("block_name", "同步书籍备份弹窗1");
                    BEvent.clickEvent(params, true, null);
                    showingDialog = false;
                    GlobalFieldRely.isShowShelfSync = false;
                }
            }, null);
            ArrayMap<String, String> params = new ArrayMap<>();
            params.put("page_type", isBookShelf ? "bookshelf-书架" : "backup_set-书籍备份设置页面");
            params.put("page_name", isBookShelf ? "书架" : "书籍备份设置页面");
            params.put("cli_res_type", "expose");
            params.put("block_type", "window");
            params.put("block_name", "同步书籍备份弹窗1");
            BEvent.showEvent(params, true, null);
        }
        // The parked download result is dropped whichever branch ran, since it has now been used.
        clearCache();
    }

    public void clearCache() {
        cache = null;
        FILE.delete(PATH.getCloudCachePath());
    }

    /**
     * Drops any parked result, then, unless the source is CloudSync, starts a silent download once
     * a user is logged in.
     */
    public void onSourceChanged(LaunchSource source) {
        clearCache();
        if (source != LaunchSource.CloudSync) {
            downloadWhenReady(true);
        }
    }

    /**
     * A parked download result: json is the response body and message the server's msg text.
     * fromDisk is left out of serialization, is set only by loadCache and later serves as the
     * refresh flag.
     */
    public static class CloudCache {
        public String json;
        @JSONField(serialize = false)
        public boolean fromDisk;
        public String message;
    }

    /**
     * One shelf entry as uploaded and restored: item holds the type and name, book is used by book
     * entries and folder by folder entries. The JSON names are fixed by the annotations, so
     * renaming the fields does not change the stored format.
     */
    public static class SyncItem {
        @JSONField(name = "item")
        public ShelfItem item;

        @JSONField(name = "book")
        public BookInfo book;

        @JSONField(name = "folder")
        public ArrayList<BookInfo> folder;
    }

    /**
     * Pairs a folder book with its folder name so mergeList can remove it from that folder's list.
     */
    public static class FolderBookRef {
        public String folderName;
        public BookInfo book;
    }

    /**
     * Folder test that returns false, instead of throwing, when the entry or its item is null.
     */
    public static boolean isFolder(SyncItem shelfItem) {
        return shelfItem != null && shelfItem.item != null && shelfItem.item.type == TYPE_FOLDER;
    }
}
