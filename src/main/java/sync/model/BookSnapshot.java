/*
 * Builds a snapshot of one stored book, picked by its database row id, with its bookmarks,
 * highlights and notes. load must run first: it reads the book row, derives bookKey, and then
 * fills the three maps. Each map links a unique key to a MarkRecord in sorted order. The get…Items
 * methods turn a map into a list of MarkVersion key and time pairs.
 */
package sync.model;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

import app.cloud.sync.BookKeyHelper;
import app.idea2.PercentIdeaDao;
import reader.idea.HighlightNote;
import sync.model.VersionSyncPayload.MarkVersion;

public class BookSnapshot
{
    public String bookName;
    public String bookKey;
    public long bookRowId;

    public long readTime;
    public float readPercent;
    public String readPosition;

    /**
     * Order follows the sorted query results; a repeated key replaces the earlier record but keeps
     * its first position.
     */
    public LinkedHashMap<String, MarkRecord> bookmarkMap;
    public LinkedHashMap<String, MarkRecord> highlightMap;
    public LinkedHashMap<String, MarkRecord> noteMap;

    /**
     * Only stores the row id; the other fields stay unset and the maps stay null until load
     * succeeds.
     */
    public BookSnapshot(long bookId)
    {
        bookRowId = bookId;
    }

    /**
     * Keys each highlight by bookKey plus its start and end position, so two highlights over the
     * same span collapse into one entry.
     */
    private void loadHighlights()
    {
        highlightMap = new LinkedHashMap<String, MarkRecord>();
        List<BookHighLight> results = DBAdapter.getInstance().queryHighLightsList(bookRowId);
        // A null query result counts as zero rows, which still leaves an empty, non-null map.
        int count = results == null ? 0 : results.size();
        if (count > 1)
        {
            Collections.sort(results, BookKeyHelper.getHighlightComparator());
        }
        for (int i = 0; i < count; i++)
        {
            BookHighLight highlight = results.get(i);
            String uniqueKey = BookKeyHelper.getHighlightKey(bookKey, highlight.positionS, highlight.positionE);
            MarkRecord record = new MarkRecord();
            record.recordId = highlight.id;
            // The record's date is filled from the highlight's style value, and toItems later
            // sends it as markTime.
            record.date = highlight.style;
            record.kind = 2;
            highlightMap.put(uniqueKey, record);
        }
    }

    /**
     * Follows the same pattern as highlights, keyed by bookKey and the single bookmark position;
     * kind 1 here, 2 for highlights and 3 for notes.
     */
    private void loadBookmarks()
    {
        bookmarkMap = new LinkedHashMap<String, MarkRecord>();
        List<BookMark> results = DBAdapter.getInstance().queryBookMarksA(bookRowId);
        int count = results == null ? 0 : results.size();
        if (count > 1)
        {
            Collections.sort(results, BookKeyHelper.getBookmarkComparator());
        }
        for (int i = 0; i < count; i++)
        {
            BookMark bookmark = results.get(i);
            String uniqueKey = BookKeyHelper.getBookmarkKey(bookKey, bookmark.mPositon);
            MarkRecord record = new MarkRecord();
            record.recordId = bookmark.mID;
            record.date = bookmark.mDate;
            record.kind = 1;
            bookmarkMap.put(uniqueKey, record);
        }
    }

    /**
     * Notes are keyed by their own stored unique string, so this map does not depend on bookKey.
     */
    private void loadNotes()
    {
        noteMap = new LinkedHashMap<String, MarkRecord>();
        ArrayList<HighlightNote> queryResults = PercentIdeaDao.getInstance().findByBookId(bookRowId);
        int count = queryResults == null ? 0 : queryResults.size();
        if (count > 1)
        {
            Collections.sort(queryResults, BookKeyHelper.getScaleNoteComparator());
        }
        for (int i = 0; i < count; i++)
        {
            HighlightNote note = queryResults.get(i);
            String uniqueKey = note.unique;
            MarkRecord record = new MarkRecord();
            record.recordId = note.id;
            record.date = note.style;
            record.kind = 3;
            noteMap.put(uniqueKey, record);
        }
    }

    public int bookType;
    public String filePath;

    public int bookIdNum;

    /**
     * 从数据库读取书籍基本信息及其书签、划线与笔记，书籍不存在时返回 false
     */
    public boolean load()
    {
        BookItem book = DBAdapter.getInstance().queryBook(bookRowId);
        // An unknown row id returns false and leaves every map null.
        if (book == null)
            return false;
        // bookRowId is replaced by the id found on the loaded row.
        bookRowId = book.mID;
        bookType = book.mType;
        bookIdNum = book.mBookID;
        readPosition = book.mReadPosition;
        readTime = book.mReadTime;
        filePath = book.mFile;

        readPercent = book.mReadPercent;
        bookName = book.mName;

        // Must come before the load calls below, because the bookmark and highlight keys are built
        // from bookKey.
        bookKey = BookKeyHelper.getBookKey(book);

        loadBookmarks();
        loadHighlights();
        loadNotes();
        return true;
    }

    /**
     * Returns null while the map is null, as it is before load has run. Otherwise it returns one
     * MarkVersion per entry, in map order, with markTime taken from the record's date.
     */
    private ArrayList<MarkVersion> toItems(LinkedHashMap<String, MarkRecord> map)
    {
        ArrayList<MarkVersion> result = null;
        Set<Entry<String, MarkRecord>> entries;

        if (map != null)
        {
            entries = map.entrySet();

            result = new ArrayList<MarkVersion>();
            Iterator<Entry<String, MarkRecord>> iterator = entries.iterator();
            while (iterator.hasNext())
            {
                Entry<String, MarkRecord> entry = iterator.next();
                MarkVersion version = new MarkVersion();
                version.uniqueCheck = entry.getKey();
                version.markTime = entry.getValue().date;
                result.add(version);
            }
        }

        return result;
    }

    public ArrayList<MarkVersion> getBookmarkItems()
    {
        return toItems(bookmarkMap);
    }

    public ArrayList<MarkVersion> getHighlightItems()
    {
        return toItems(highlightMap);
    }

    public ArrayList<MarkVersion> getNoteItems()
    {
        return toItems(noteMap);
    }
}
