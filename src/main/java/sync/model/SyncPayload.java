/*
 * Builds the upload JSON for locally changed books: the account user name and rights, plus a books
 * array with one object per BookSyncEntry. Each entry carries the book's base fields and whichever
 * of its bookmarks, highlights, scale notes and deleted ids are non-empty; null or empty lists are
 * left out. Lists are filled either one item at a time through add methods, which create the list
 * on first use, or replaced whole through setters that store the caller's list.
 */
package sync.model;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.cloud.sync.BookKeyHelper;
import reader.idea.HighlightNote;
import reader.idea.JsonConvertible;

// 本地更新同步 jsonObject的参数
public class SyncPayload implements JsonConvertible
{
    /**
     * Null until addBook or setBooks runs; while it is null, no books key is written.
     */
    public ArrayList<BookSyncEntry> books;

    public void addBook(BookSyncEntry newBook)
    {
        if (books == null) books = new ArrayList<BookSyncEntry>();
        books.add(newBook);
    }

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("usr", Account.getInstance().getUserName());
            json.put("rgt", Account.getInstance().getRights());
            // Without books, the request carries only usr and rgt.
            if (books != null)
            {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < books.size(); i++)
                {
                    // Each entry builds its own JSON. An exception here is caught by the outer
                    // catch, so the whole books key is missing while usr and rgt remain.
                    jsonArray.put(i, books.get(i).getJSONObject());
                }
                json.put("books", jsonArray);
            }
        } catch (Exception e)
        {
        }
        return json;
    }

    /**
     * 同步附带的书籍信息，包括基本信息，书签，笔记，比例笔记与删除列表
     */
    public static class BookSyncEntry implements JsonConvertible
    {
        /**
         * When bookItem is null, the bookbase object is skipped but the mark lists are still
         * written.
         */
        public BookItem bookItem;
        public ArrayList<BookMark> bookmarks;
        public ArrayList<BookHighLight> highlights;
        public ArrayList<HighlightNote> scaleNotes;
        public ArrayList<String> deletedIds;

        public BookSyncEntry(BookItem item)
        {
            bookItem = item;
        }

        public void addBookmark(BookMark bookmark)
        {
            if (bookmarks == null) bookmarks = new ArrayList<BookMark>();
            bookmarks.add(bookmark);
        }

        /**
         * Replaces any list built by addBookmark; a later addBookmark then appends to the list
         * passed in here, or creates a new one if null was passed.
         */
        public void setBookmarks(ArrayList<BookMark> list)
        {
            bookmarks = list;
        }

        public void addHighlight(BookHighLight hightlight)
        {
            if (highlights == null) highlights = new ArrayList<BookHighLight>();
            highlights.add(hightlight);
        }

        public void addScaleNote(HighlightNote scaleNote)
        {
            if (scaleNotes == null) scaleNotes = new ArrayList<HighlightNote>();
            scaleNotes.add(scaleNote);
        }

        public void setDeletedIds(ArrayList<String> allDel)
        {
            deletedIds = allDel;
        }

        public void setHighlights(ArrayList<BookHighLight> list)
        {
            highlights = list;
        }

        public void setScaleNotes(ArrayList<HighlightNote> list)
        {
            scaleNotes = list;
        }

        @Override
        public JSONObject getJSONObject()
        {
            JSONObject json = new JSONObject();
            try
            {
                if (bookItem != null)
                {
                    JSONObject base = new JSONObject();
                    base.put("name", bookItem.mName);
                    base.put("type", bookItem.mType);
                    base.put("readpostion", bookItem.mReadPosition);
                    base.put("readpercent", bookItem.mReadPercent);
                    // bookid is the key derived by BookKeyHelper, whereas the delete payload sends
                    // mBookID.
                    base.put("bookid", BookKeyHelper.getBookKey(bookItem));
                    base.put("updatetime", bookItem.mReadTime);
                    // Brand and model are joined with no separator.
                    base.put("deviceName", DeviceInfor.mBrand + DeviceInfor.mModelNumber); // 设备名称信息
                    base.put("marknum", bookmarks == null ? 0 : bookmarks.size()); // 书签数量
                    // notenum counts highlights only; scale notes are not included.
                    base.put("notenum", highlights == null ? 0 : highlights.size()); // 笔记数量
                    json.put("bookbase", base);
                }
                // Arrays are filled by explicit index, so the JSON keeps the list order.
                if (bookmarks != null && bookmarks.size() > 0)
                {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < bookmarks.size(); i++)
                    {
                        jsonArray.put(i, bookmarks.get(i).getJSONObject());
                    }
                    json.put("bookmarks", jsonArray);
                }
                if (highlights != null && highlights.size() > 0)
                {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < highlights.size(); i++)
                    {
                        jsonArray.put(i, highlights.get(i).getJSONObject());
                    }
                    json.put("booknotes", jsonArray);
                }
                if (scaleNotes != null && scaleNotes.size() > 0)
                {
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < scaleNotes.size(); i++)
                    {
                        jsonArray.put(i, scaleNotes.get(i).getJSONObject());
                    }
                    json.put("bookScaleNotes", jsonArray);
                }
                if (deletedIds != null && deletedIds.size() > 0)
                {
                    // The id strings are wrapped directly into a JSON array under delList.
                    JSONArray jsonArray = new JSONArray(deletedIds);
                    json.put("delList", jsonArray);
                }
            } catch (Exception e)
            {
            }
            return json;
        }
    }

    public void setBooks(ArrayList<BookSyncEntry> list)
    {
        // Replaces any list built by addBook; a null list makes getJSONObject leave out books.
        books = list;
    }
}
