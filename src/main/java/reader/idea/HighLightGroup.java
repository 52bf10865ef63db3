/*
 * Holds the highlights that share one chapter position, keyed by id, and answers questions about
 * them. It finds which one is first by end position, how many have a remark, how many of those are
 * private, and the joined remark text. The first highlight is cached in firstHighLight: removals
 * clear it and isFirst rebuilds it lazily, while add only updates it when it is already set.
 * Iteration follows HashMap order, so the order of joined remarks is not fixed.
 */
package reader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.read.Book.BookItem;

import app.cloud.sync.BookKeyHelper;
import app.util2.StringUtil;

import java.util.HashMap;
import java.util.Iterator;

public class HighLightGroup {

    public static final int STATE_NONE = 0;
    public static final int STATE_PARTIAL = 1;
    public static final int STATE_ALL = 2;

    public HashMap<Long, BookHighLight> highLightsById = new HashMap<>();
    /**
     * Cached earliest highlight. Null means unknown, and isFirst recomputes it.
     */
    public BookHighLight firstHighLight;

    public void add(BookHighLight item) {
        if (item == null) {
            return;
        }

        highLightsById.put(item.id, item);
        // When the cache is null the new item is not considered here; isFirst picks the first one
        // later.
        if (firstHighLight != null) {
            if (core.comparePosition(item.positionE, firstHighLight.positionE) < 0) {
                firstHighLight = item;
            }
        }
    }

    public void removeHighLight(BookHighLight item) {
        if (item == null) {
            return;
        }

        removeById(item.id);
    }

    /**
     * An empty group answers true for any non-null item. Otherwise the first element met seeds the
     * cache regardless of remark, and later elements replace it only if they have a remark and end
     * earlier. With A (no remark, end 10), B (remark, end 5) and C (remark, end 3) met in that
     * order, the seed A gives way to B and then to C, so only C is first.
     */
    public boolean isFirst(BookHighLight item) {
        if (item == null) {
            return false;
        }
        if (firstHighLight != null) {
            return firstHighLight.id == item.id;
        }

        if (highLightsById == null || highLightsById.size() <= 0) {
            return true;
        }

        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight element = null;
            if (firstHighLight == null) {
                element = iterator.next();
                firstHighLight = element;
                continue;
            }

            element = iterator.next();
            if (TextUtils.isEmpty(element.remark)) {
                continue;
            }

            if (core.comparePosition(firstHighLight.positionE, element.positionE) > 0) {
                firstHighLight = element;
            }
        }

        return firstHighLight.id == item.id;
    }

    /**
     * Counts items with a non-empty remark and an idea whose privacyFlag equals 2.
     */
    public int countPrivateWithRemark() {
        if (highLightsById == null || highLightsById.size() == 0) {
            return 0;
        }
        int privateTotal = 0;
        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight item = iterator.next();
            if (item == null || TextUtils.isEmpty(item.remark)) {
                continue;
            }
            if (item.mIdea == null) {
                continue;
            }

            if (item.mIdea.privacyFlag == 2) {
                privateTotal++;
            }
        }
        return privateTotal;
    }

    /**
     * Uses the same filter as countPrivateWithRemark without the privacy check: an item needs a
     * non-empty remark and an idea.
     */
    public int countWithRemark() {
        if (highLightsById == null || highLightsById.size() == 0) {
            return 0;
        }
        int total = 0;
        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight item = iterator.next();
            if (item == null || TextUtils.isEmpty(item.remark)) {
                continue;
            }
            if (item.mIdea == null) {
                continue;
            }
            total++;
        }
        return total;
    }

    public BookHighLight getHighLight(long id) {
        return highLightsById != null ? highLightsById.get(id) : null;
    }

    public HashMap<Long, BookHighLight> getHighLightMap() {
        return highLightsById;
    }

    /**
     * The cache is cleared even when the id is not present, so the next isFirst rescans.
     */
    public void removeById(long id) {
        firstHighLight = null;
        highLightsById.remove(id);
    }

    /**
     * An item lacking a unique gets one built from the book key and its start and end positions,
     * stored on the item, so lookups fill these in as a side effect. Matching ignores case.
     */
    public BookHighLight findByUnique(BookItem bookItem, String unique) {
        if (highLightsById == null || TextUtils.isEmpty(unique)) {
            return null;
        }
        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight item = iterator.next();
            if (StringUtil.isEmpty(item.unique)) {
                item.unique = BookKeyHelper.buildUnique(BookKeyHelper.getBookKey(bookItem), item.positionS, item.positionE);
            }
            if (unique.equalsIgnoreCase(item.getUnique())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Only items with a remark count. The first private one returns STATE_PARTIAL at once.
     * Remarked items with none private give STATE_ALL, and no remarked items give STATE_NONE.
     */
    public int getPrivacyState() {
        if (highLightsById == null || highLightsById.size() == 0) {
            return STATE_NONE;
        }
        boolean empty = true;
        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight item = iterator.next();
            if (item == null || TextUtils.isEmpty(item.remark)) {
                continue;
            }
            if (item.isPrivate()) {
                return STATE_PARTIAL;
            }
            empty = false;
        }
        return empty ? STATE_NONE : STATE_ALL;
    }

    /**
     * Returns null for an empty group and an empty string when no item has a remark. Otherwise it
     * returns the remarks joined by newlines, with the trailing newline cut.
     */
    public String joinRemarks() {
        if (highLightsById == null || highLightsById.size() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        Iterator<BookHighLight> iterator = highLightsById.values().iterator();
        while (iterator.hasNext()) {
            BookHighLight item = iterator.next();
            if (item == null || TextUtils.isEmpty(item.remark)) {
                continue;
            }
            builder.append(item.remark);
            builder.append("\n");
        }
        String ret = builder.toString();
        if (ret.endsWith("\n")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

}
