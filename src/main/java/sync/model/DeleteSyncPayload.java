/*
 * Wraps the note ideas to delete for one book and serializes them into a JSON request holding the
 * account user name, rights and a delItems array.
 */
package sync.model;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import reader.idea.JsonConvertible;
import reader.idea.NoteIdea;

// 同步删除信息，（书籍基本信息+对应笔记删除信息）
public class DeleteSyncPayload implements JsonConvertible
{
    public ArrayList<NoteIdea> items;
    public BookItem bookItem;

    /**
     * The single-item form wraps the idea in a new one-element list; the list form stores the
     * caller's list reference.
     */
    public DeleteSyncPayload(NoteIdea item, BookItem book)
    {
        items = new ArrayList<NoteIdea>();
        items.add(item);
        bookItem = book;
    }

    public DeleteSyncPayload(ArrayList<NoteIdea> list, BookItem book)
    {
        items = list;
        bookItem = book;
    }    

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        // Any exception is caught, so a partly filled object may be returned.
        try
        {
            json.put("usr", Account.getInstance().getUserName());
            json.put("rgt", Account.getInstance().getRights());
            json.put("delItems", toJsonItems(items, bookItem));
        } catch (Exception e)
        {

        }
        return json;
    }

    /**
     * Each idea gives one object with its type, the book's mBookID and a one-element uniquecheks
     * array holding its unique value. An exception ends the loop and returns the entries built so
     * far. With an empty list the book is never read.
     */
    public static JSONArray toJsonItems(ArrayList<NoteIdea> items, BookItem book)
    {
        JSONArray jsonArray = new JSONArray();
        try
        {
            for (int i = 0; i < items.size(); i++)
            {
                JSONObject json = new JSONObject();
                NoteIdea idea = items.get(i);
                json.put("type", idea.getIdeaType());
                json.put("bookid", book.mBookID);
                JSONArray array = new JSONArray();
                array.put(0, idea.unique);
                json.put("uniquecheks", array);
                jsonArray.put(i, json);
            }
        } catch (Exception e)
        {
            
        }
        return jsonArray;
    } 
}
