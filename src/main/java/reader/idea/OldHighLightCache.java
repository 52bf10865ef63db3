/*
 * Holds one book's highlights as a list read through queryOldHighLightList. takeHighLight removes
 * each highlight it hands out, and reload refills the list from the database.
 */
package reader.idea;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;

public class OldHighLightCache {

    public ArrayList<BookHighLight> highLights;
    public BookItem bookItem;

    public OldHighLightCache(BookItem item) {
        bookItem = item;
        reload();
    }

    public void reload() {
        highLights = DBAdapter.getInstance().queryOldHighLightList(bookItem.mID);
    }

    /**
     * Scans in order and removes the first highlight with this id before returning it. A second
     * call for the same id finds a later duplicate or returns null.
     */
    public BookHighLight takeHighLight(long id) {
        if (highLights == null) {
            return null;
        }
        for (int i = 0; i < highLights.size(); i++) {
            BookHighLight item = highLights.get(i);
            if (item.id == id) {
                highLights.remove(i);
                return item;
            }
        }
        return null;
    }

}
