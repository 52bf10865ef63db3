/*
 * Runs one flow from start to finish. A book and one highlight with a remark are written to the
 * local database and uploaded for a freshly logged-in user. The notebook web page is then reached,
 * and the do_command call embedded in it is replayed to open BookNoteListFragment. Deleting the
 * only row closes the fragment and empties the local highlights, and a second upload of the same
 * row clears the server's notes. Each step waits on a condition rather than a fixed delay, because
 * sync, page loading and fragment changes finish on their own schedule.
 */
package com.torbedor.iReader.cloud3.ui;

import static app.cloud.sync.CloudSyncManagerTest.login;
import static com.seltalia.fairyland.HostTestSupport.get;
import static com.seltalia.fairyland.HostTestSupport.visibleTexts;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import backend.ReaderBackend;

import com.chaozh.iReaderFree.R;
import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.fragment.WebFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;
import app.jsbridge.WebActionHandler;

/**
 * The cloud notebooks ("cloudnote"): the notebook page lists the book whose highlight was synced; its
 * row's command opens the book's note list (the highlight with its remark); deleting the last note
 * removes it, closes the list and leaves the cloud at the book's next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class BookNoteListFragmentTest {

    @Test
    public void notebookListsTheBookNotesAndDeletesOne() throws Exception {
        // Gives the SDK the Robolectric application as its base context before any database, login
        // or sync call in this test.
        IreaderApi.attachBaseContext(RuntimeEnvironment.getApplication());
        // The suffix is 1000 plus nanoTime modulo 9000, so it falls in 1000..9999 and each run
        // most likely logs in as a user with no cloud notes yet.
        String user = login("1390088" + (1000 + System.nanoTime() % 9000));
        BookItem book = new BookItem();
        book.mFile = "/sdcard/books/边城.epub";
        book.mName = "边城";
        book.mBookID = 8801;
        // insertBook returns the local row id, which the highlight and the uploads use, while the
        // server side is queried by the book id 8801 as a string.
        long row = DBAdapter.getInstance().insertBook(book);
        BookHighLight h = new BookHighLight();
        h.bookId = row;
        h.positionS = "3-10";
        h.positionE = "3-40";
        h.summary = "那个人也许永远不回来了";
        h.remark = "结尾";
        h.style = 1000;
        // The unique key is built from the cloud book id "8801" and both positions, the same id
        // later passed to ReaderBackend.notesOf.
        h.unique = BookKeyHelper.getUniqueKey("8801", h.positionS, h.positionE);
        DBAdapter.getInstance().insertHighLight(h);
        // Uploads this row; the wait below holds until the server lists at least one note for this
        // user and book.
        CloudSyncManager.getInstance().uploadBookId(row, "");
        waitUntil(() -> !ReaderBackend.notesOf(user, "8801").isEmpty());

        // 我的笔记: the notebook page lists the book; a tap sends the page's command
        ActivityBase activity = Robolectric.buildActivity(ActivityBase.class).setup().get();
        // No web view is passed; the Enable value cloudnote alone makes the activity push a
        // WebFragment for the notebook page.
        WebActionHandler.handleJsAction(activity, null, new JSONObject().put("Enable", "cloudnote"));
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof WebFragment);
        // Fetches the page by the URL argument the fragment was given, so its text and embedded
        // commands can be read.
        String page = get(activity.getCoverFragmentManager().getTopFragment().getArguments().getString(WebFragment.KEY_URL));
        assertTrue(page.contains("边城 1条笔记"));
        // Captures the first do_command argument as a quoted JSON string literal with its escapes;
        // wrapping it in [ ] and reading element 0 below turns it back into the command text.
        Matcher tap = Pattern.compile("do_command\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(page);
        assertTrue(tap.find());
        new JavascriptAction().do_command(new JSONArray("[" + tap.group(1) + "]").getString(0));
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() instanceof BookNoteListFragment);
        BookNoteListFragment f = (BookNoteListFragment) activity.getCoverFragmentManager().getTopFragment();
        // The list fills after the fragment appears, so the summary is waited for before the
        // remark is asserted.
        waitUntil(() -> visibleTexts(f.mListView).contains("那个人也许永远不回来了"));
        assertTrue(visibleTexts(f.mListView).contains("结尾"));

        ListView list = f.mListView;
        // Clicks the delete button in the last visible row; with one note that is the only row.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.cloud_note_delete).performClick();
        // Deleting the last note closes the list, so the wait is on the top fragment changing.
        waitUntil(() -> activity.getCoverFragmentManager().getTopFragment() != f);
        assertTrue(DBAdapter.getInstance().queryHighLightsList(row).isEmpty());
        // the delete goes to the cloud with the book's next sync
        CloudSyncManager.getInstance().uploadBookId(row, "");
        waitUntil(() -> ReaderBackend.notesOf(user, "8801").isEmpty());
    }
}
