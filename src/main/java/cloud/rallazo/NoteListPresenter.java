/*
 * Drives the note list page for one BookRecord passed in the fragment arguments. onViewCreated
 * loads the notes on a new thread, then posts the result to the page's handler, where bookFile is
 * set and the page refreshed. loadNotes matches the record's key against every shelf book to find
 * the local BookItem, then reads its highlights and percent ideas from the local stores.
 * deleteNote removes a note locally, queues its key for cloud deletion and animates the row away.
 * release sets a volatile flag that both threads check, so a load finishing after the page closes
 * is dropped.
 */
package cloud.rallazo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.ui.BookNoteListFragment;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;

import java.util.ArrayList;

import app.cloud.sync.BookKeyHelper;
import app.cloud.sync.CloudSyncManager;
import app.idea2.PercentIdeaDao;
import reader.idea.HighlightNote;
import reader.idea.NoteIdea;
import sync.model.BookNotes;
import sync.model.BookRecord;

/**
 * 一本书的笔记列表：从本地库读出划线与百分比想法，删除时同时排入云端删除
 */
public class NoteListPresenter extends FragmentPresenter<BookNoteListFragment> {

    /** Argument key of the BookRecord the page shows. */
    public static final String ARG_NOTE_BOOK = "NoteBook";

    /**
     * Defaults to an empty record, so title and loadNotes still work when no argument was passed.
     */
    public BookRecord bookData = new BookRecord();
    public BookNotes bookFile = new BookNotes();
    public String title;
    /** Local shelf row of the book, or null when it is not on this device. */
    public BookItem bookItem;
    public volatile boolean released;

    public NoteListPresenter(BookNoteListFragment fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getView() == null ? null : getView().getArguments();
        Object book = args == null ? null : args.getSerializable(ARG_NOTE_BOOK);
        // Only a BookRecord stored under ARG_NOTE_BOOK replaces the default; any other value is
        // ignored.
        if (book instanceof BookRecord) {
            bookData = (BookRecord) book;
        }
        title = bookData.bookName;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BookNotes notes = loadNotes();
                // Checked before posting and again on the main thread, because release or view
                // teardown can happen between the two.
                if (released || getView() == null) {
                    return;
                }
                getView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released && getView() != null) {
                            bookFile = notes;
                            getView().refreshNotes(notes);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Finds the shelf row whose book key matches bookData and reads its notes.
     */
    public BookNotes loadNotes() {
        BookNotes notes = new BookNotes();
        notes.bookName = bookData.bookName;
        notes.uniqueKey = bookData.getKey();
        String key = bookData.getKey();
        // An empty key skips the shelf query, so no match is looked for and only the name and key
        // are returned.
        ArrayList<BookItem> books = TextUtils.isEmpty(key) ? null : DBAdapter.getInstance().queryALLBook();
        for (int i = 0; books != null && i < books.size(); i++) {
            if (key.equals(BookKeyHelper.getBookKey(books.get(i)))) {
                // The first matching shelf book wins; bookItem is written from the worker thread.
                bookItem = books.get(i);
                break;
            }
        }
        // When the book is not on this device, the notes have no file path, type or entries.
        if (bookItem == null) {
            return notes;
        }
        notes.filePath = bookItem.mFile;
        notes.bookType = bookItem.mType;
        ArrayList<BookHighLight> highlights = DBAdapter.getInstance().queryHighLightsList(bookItem.mID);
        for (int i = 0; highlights != null && i < highlights.size(); i++) {
            notes.addHighlight(highlights.get(i));
        }
        ArrayList<HighlightNote> scaleNotes = PercentIdeaDao.getInstance().findByBookId(bookItem.mID);
        for (int i = 0; scaleNotes != null && i < scaleNotes.size(); i++) {
            notes.addScaleNote(scaleNotes.get(i));
        }
        return notes;
    }

    /**
     * Deletes the note here, queues its key for the cloud delete, then lets the row slide out.
     */
    public void deleteNote(NoteIdea note) {
        String key = bookData.getKey();
        ArrayList<String> keys = new ArrayList<String>();
        if (note instanceof BookHighLight) {
            DBAdapter.getInstance().deleteHighLight(note.id);
            keys.add(BookKeyHelper.getHighlightKey(key, note.positionS, note.positionE));
        } else if (note instanceof HighlightNote) {
            PercentIdeaDao.getInstance().deleteItem((HighlightNote) note);
            keys.add(note.unique);
        }
        // Type 1 means highlights and 2 means other notes; a note of neither kind still queues an
        // empty key list.
        CloudSyncManager.getInstance().queueIdList(note instanceof BookHighLight ? 1 : 2, key, keys);
        if (getView() != null) {
            getView().animateNoteRemoval(note);
        }
    }

    /**
     * Stops a running load from reaching the page.
     */
    public void release() {
        released = true;
    }
}
