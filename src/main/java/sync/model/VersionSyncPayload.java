/*
 * Serializes a version check request: user name, rights and one book's version info. That info
 * holds the book id, three md5 strings and three lists of MarkVersion key and time pairs. Each
 * nested object builds its own JSON, so versionlist contains the per-list arrays, and those
 * contain one object per mark.
 */
package sync.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reader.idea.JsonConvertible;

/**
 * 同步版本检查数据，生成对应json信息
 */
public class VersionSyncPayload implements JsonConvertible
{
    public String userName;
    public String rights;
    public BookVersionInfo versionList;

    @Override
    public JSONObject getJSONObject()
    {
        JSONObject json = new JSONObject();
        try
        {
            json.put("usr", userName);
            json.put("rgt", rights);
            // A null versionList is sent as an empty object instead of being left out.
            json.put("versionlist", versionList == null ? new JSONObject() : versionList.getJSONObject());
        } catch (Exception e)
        {

        }
        return json;
    }

    public static class BookVersionInfo implements JsonConvertible
    {
        public String bookId;

        public String notesMd5;
        public String scaleNotesMd5;
        public String bookmarksMd5;
        /**
         * The lists start empty, so they are written as empty arrays unless a caller sets one to
         * null.
         */
        public ArrayList<MarkVersion> notesVerList = new ArrayList<MarkVersion>();
        public ArrayList<MarkVersion> scaleNotesVerList = new ArrayList<MarkVersion>();
        public ArrayList<MarkVersion> bookmarksVerList = new ArrayList<MarkVersion>();

        public JSONArray toJsonArray(ArrayList<MarkVersion> list) throws JSONException
        {
            // Returns null for a null list; putting null into an org.json JSONObject removes the
            // key, so that list is left out of the request, as are null md5 strings.
            if (list == null)
            {
                return null;
            } else
            {
                JSONArray array = new JSONArray();
                for (int i = 0; i < list.size(); i++)
                {
                    array.put(i, list.get(i).getJSONObject());
                }
                return array;
            }
        }

        @Override
        public JSONObject getJSONObject() throws JSONException
        {
            JSONObject json = new JSONObject();
            // Even though it is declared to throw JSONException, this method catches failures and
            // returns the partly built object.
            try
            {
                json.put("bookid", bookId);

                json.put("booknotesmd5", notesMd5);
                json.put("bookScaleNotesMd5", scaleNotesMd5);
                json.put("bookmarksmd5", bookmarksMd5);

                json.put("booknotesVerList", toJsonArray(notesVerList));
                json.put("bookScaleNotesVerList", toJsonArray(scaleNotesVerList));
                json.put("bookmarksVerList", toJsonArray(bookmarksVerList));
            } catch (Exception e)
            {

            }
            return json;
        }
    }

    /**
     * Pairs a mark's unique key with its time for the per-list version arrays.
     */
    public static class MarkVersion implements JsonConvertible
    {
        public String uniqueCheck;
        public long markTime;

        @Override
        public JSONObject getJSONObject() throws JSONException
        {
            // Unlike the outer objects, this one lets a JSONException reach the caller; through
            // toJsonArray it ends in the catch of BookVersionInfo.getJSONObject.
            JSONObject json = new JSONObject();
            json.put("uniquecheck", uniqueCheck);
            json.put("marktime", markTime);
            return json;
        }
    }
}
