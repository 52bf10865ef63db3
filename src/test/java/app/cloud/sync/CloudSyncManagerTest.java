/*
 * Tests cloud sync in CloudSyncManager against the server from StandInServer.start(). login drives
 * the phone and SMS-code login flow and reads the code from AccountBackend, and fetch turns the
 * callback of fetchUpdatedBooks into a Result by waiting for it. The bookmark test goes in order:
 * upload a mark, delete it locally, restore it from the server, then list notebooks. The last test
 * feeds a hand-built restore reply straight to BookNoteMerger, with no server call.
 */
package app.cloud.sync;

import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.AccountBackend;
import backend.CloudBackend;
import backend.ReaderBackend;
import backend.StandInServer;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import account.login.LoginType;
import account.login.PhoneLoginListener;
import account.login.PhoneLoginRequest;
import app.idea2.PercentIdeaDao;
import auth.LoginHelper;
import sync.model.BookListCallback;
import sync.model.BookRecord;
import sync.model.BookSnapshot;
import sync.model.SyncCallback;
import sync.model.LocalBook;

import reader.idea.NoteIdea;

/**
 * The cloud shelf sync (CloudSyncManager.fetchUpdatedBooks, as the cloud screen starts it): a book
 * that entered the account's cloud shelf comes down once; a sync from the last update time finds
 * nothing new; without a login the server refuses. Note sync: a bookmark uploaded from the shelf
 * book is restored after it is lost locally and the book shows in the cloud notebooks; a percent
 * note whose key a reply lists as deleted is not restored.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncManagerTest {

    /** 宿主接入阅读器时交给它的 Application */
    @Before
    public void joinReader() {
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void cloudShelfSyncBringsNewBooksOnce() {
        // The returned account name is the key under which the cloud book is added.
        String user = login("13900139001");
        CloudBackend.addCloudBook(user, 501, "三体", "刘慈欣");

        // A since time of 0 asks for every book, so the one added book comes back.
        Result first = fetch(0);
        assertEquals(1, first.books.size());
        assertEquals(501, first.books.get(0).bookId);
        assertEquals("三体", first.books.get(0).getBookName());

        // Passing the fetched book's modifiedTime as since leaves nothing newer: no books, and one
        // counted as unchanged.
        Result again = fetch(first.books.get(0).modifiedTime);
        assertEquals(0, again.books.size());
        assertEquals(1, again.unchanged);
    }

    @Test
    public void syncWithoutLoginFails() throws Exception {
        URL.useServer(StandInServer.start());
        // The saved token is not one the server accepts, so the fetch reaches onFail.
        Account.getInstance().saveUserInfo("", "nobody", "phone", "", "bad-token", "");
        Result r = fetch(0);
        assertTrue(r.failed);
    }

    @Test
    public void bookmarkIsUploadedRestoredAndListedInTheNotebooks() {
        String user = login("13900139002");
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/围城.epub";
        book.mName = "围城";
        book.mBookID = 7001;
        // insertBook returns the row id; the bookmark below refers to that row id, not to book id
        // 7001.
        long row = DBAdapter.getInstance().insertBook(book);
        BookMark mark = new BookMark();
        mark.mBookID = row;
        mark.mPositon = "12-340";
        mark.mPercent = 0.3f;
        mark.mSummary = "方鸿渐";
        mark.mDate = 1000;
        DBAdapter.getInstance().insertBookMark(mark);

        // The upload runs in the background. On the server the note is keyed as bookId_position,
        // here "7001_12-340".
        CloudSyncManager.getInstance().uploadBookId(row, "");
        waitUntil(() -> ReaderBackend.notesOf(user, "7001").contains("7001_12-340"));

        // Deleting the local marks first means the mark found afterwards can only come from the
        // server.
        DBAdapter.getInstance().deleteBookMarkByBookId(row);
        AtomicReference<Integer> restored = new AtomicReference<>();
        CloudSyncManager.getInstance().restoreFile(book.mFile, resultTo(restored));
        waitUntil(() -> restored.get() != null);
        // restoreFile finds the book by its file path and reports result 1 here.
        assertEquals(1, (int) restored.get());
        List<BookMark> marks = DBAdapter.getInstance().queryBookMarksA(row);
        assertEquals(1, marks.size());
        assertEquals("12-340", marks.get(0).mPositon);

        AtomicReference<Integer> listed = new AtomicReference<>();
        // The cast is needed to read the task's notebooks field after its callback has fired.
        FetchNotebooksTask task = (FetchNotebooksTask) CloudSyncManager.getInstance().fetchNotebooks(resultTo(listed));
        waitUntil(() -> listed.get() != null);
        assertEquals(1, task.notebooks.size());
        BookRecord notebook = task.notebooks.get(0);
        assertEquals("围城", notebook.bookName);
        assertEquals(1, notebook.markNums);
    }

    /** A restore reply lists a percent note and, in delList, its key: it was deleted elsewhere and stays away */
    @Test
    public void percentNoteInDeleteListIsNotRestored() throws Exception {
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/边城.epub";
        book.mName = "边城";
        book.mBookID = 7003;
        long row = DBAdapter.getInstance().insertBook(book);
        // The merge receives a map from book id text to a snapshot of the local row.
        LinkedHashMap<String, BookSnapshot> books = new LinkedHashMap<>();
        books.put("7003", new BookSnapshot(row));
        // The note's uniquecheck key, "7003_0.42", also appears in delList.
        JSONObject reply = new JSONObject()
                .put("bookbase", new JSONObject().put("bookid", "7003").put("name", "边城"))
                .put("bookScaleNotes", new JSONArray().put(new JSONObject()
                        .put("uniquecheck", "7003_0.42").put("percent", 0.42).put("remark", "翠翠").put("marktime", 1000)))
                .put("delList", new JSONArray().put("7003_0.42"));

        new BookNoteMerger().merge(books, reply, false, null);
        // No percent note is stored for the row after the merge.
        assertEquals(0, PercentIdeaDao.getInstance().findByBookId(row).size());
    }

    /**
     * Holds one callback's outcome: failed is set only by onFail, and books and unchanged are set
     * only by onSuccess.
     */
    static final class Result {
        List<LocalBook> books;
        int unchanged;
        boolean failed;
    }

    /**
     * Starts the fetch from the given time and blocks in waitUntil until either callback has
     * fired; total and added are not kept.
     */
    private static Result fetch(long since) {
        AtomicReference<Result> out = new AtomicReference<>();
        CloudSyncManager.getInstance().fetchUpdatedBooks(new BookListCallback<LocalBook>() {
            @Override
            public void onSuccess(int total, List<LocalBook> books, int unchanged, int added) {
                Result r = new Result();
                r.books = books;
                r.unchanged = unchanged;
                out.set(r);
            }

            @Override
            public void onFail(String failReason) {
                Result r = new Result();
                r.failed = true;
                out.set(r);
            }
        }, since);
        waitUntil(() -> out.get() != null);
        return out.get();
    }

    /**
     * Ignores per-item progress and stores only the final result code.
     */
    private static SyncCallback resultTo(AtomicReference<Integer> out) {
        return new SyncCallback() {
            @Override
            public void onItemProcessed(NoteIdea idea, int state) {
            }

            @Override
            public void onResult(int result) {
                out.set(result);
            }
        };
    }

    /** Logs in by phone and SMS code as the login page does; returns the account name */
    public static String login(String phone) {
        // The server start throws a checked exception, which is rethrown as AssertionError.
        try {
            URL.useServer(StandInServer.start());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        AtomicReference<Boolean> sent = new AtomicReference<>();
        LoginHelper helper = new LoginHelper(null);
        helper.setPhoneListener(new LoginHelper.PhoneListener() {
            @Override
            public void showMessage(String msg) {
            }

            @Override
            public void onAuthResult(boolean pass, boolean retry, String sid) {
                sent.set(pass);
            }
        });
        // Asks for an SMS code; the callback's pass flag signals that the request finished.
        helper.sendVerifyCode(phone, 0, false);
        waitUntil(() -> sent.get() != null);
        // The code is the first run of six digits in the last SMS the server sent to this phone.
        Matcher m = Pattern.compile("\\d{6}").matcher(AccountBackend.lastSmsTo(phone));
        assertTrue(m.find());
        AtomicReference<Boolean> done = new AtomicReference<>();
        PhoneLoginRequest request = new PhoneLoginRequest();
        request.setCallback(new PhoneLoginListener() {
            @Override
            public void onLoginStart() {
            }

            @Override
            public void onLoginResult(boolean success, String response, int code, String msg, String pcodeSid,
                                      boolean newlyBound, boolean merged) {
                done.set(success);
            }
        });
        // Logs in with the phone and code, then waits until the login callback reports a result,
        // which must be success.
        request.login(LoginType.Phone, phone, m.group(), null);
        waitUntil(() -> done.get() != null);
        assertTrue(done.get());
        // After login the account holds the new user, whose name is returned.
        return Account.getInstance().getUserName();
    }
}
