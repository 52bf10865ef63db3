package com.seltalia.fairyland;

import static com.seltalia.fairyland.HostTestSupport.nextStarted;
import static com.seltalia.fairyland.HostTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import backend.StandInServer;

import bookshelf.BookshelfTab;

import com.dalralia.ireadersdk.IreaderApi;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookImageView;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The reader example (README "Reader"): MintsApplication sets up the reader's lifecycle, and a host
 * activity opens the reader through the SDK's own call, IreaderApi.jumpToBookShelf. Prints what
 * the shelf's first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderStartTest {

    /** A host activity opens the shelf; the shelf activity starts from the intent the SDK built */
    public static ActivityBookShelf openShelf() throws Exception {
        StandInServer.start();
        // 宿主已经申请过的权限
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        // A bare FragmentActivity serves as the calling screen.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IreaderApi.jumpToBookShelf(host);
        // Started activities are only recorded under Robolectric; nextStarted skips other starts
        // until the shelf's intent appears, and that intent builds the shelf activity.
        return Robolectric.buildActivity(ActivityBookShelf.class, nextStarted(ActivityBookShelf.class)).setup().get();
    }

    @Test
    public void hostOpensTheShelf() throws Exception {
        for (String name : new String[]{"桃花源记", "聊斋志异"}) {
            BookItem book = new BookItem();
            book.mName = name;
            book.mFile = "/sdcard/books/" + name + ".txt";
            book.mType = 1;
            // Books go in before the shelf opens, so its first load can list them.
            DBAdapter.getInstance().insertBook(book);
        }
        ActivityBookShelf shelf = openShelf();
        List<String> shown = new ArrayList<>();
        // The list is cleared on each poll, so it holds one snapshot of the screen rather than
        // texts gathered across rounds.
        waitUntil(() -> {
            shown.clear();
            collect(shelf.getWindow().getDecorView(), shown);
            return shown.contains("《聊斋志异》");
        });
        System.out.println("== shelf: " + shown.size() + " items");
        shown.forEach(t -> System.out.println("   " + t));
        // The other book must also be on screen once the later one shows.
        assertTrue(shown.contains("《桃花源记》"));
    }

    /** What the shelf shows: its texts, the names on the drawn book covers and tabs */
    private static void collect(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Book covers are drawn, not TextViews, so the first book's name is read from the view and
        // wrapped in 《》 to match the assertions.
        if (v instanceof BookImageView && ((BookImageView) v).getBookAt(0) != null) {
            out.add("《" + ((BookImageView) v).getBookAt(0).bookName + "》");
        } else if (v instanceof BookshelfTab) {
            // Tab labels are wrapped in square brackets to set them apart in the printout.
            out.add("[" + ((BookshelfTab) v).text + "]");
        } else if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) {
            out.add(((TextView) v).getText().toString().trim());
        }
        // Children are visited only for views that passed the shown and on-screen check, so hidden
        // subtrees are skipped whole.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
