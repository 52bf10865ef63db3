/*
 * Turns a JSON response into an IdeaIndex holding per-chapter idea counts by percent position and
 * the idea items themselves. parse creates the result first and then runs parseChapterCounts and
 * parseIdeaData in that order. Both helpers write into the shared result field, so they can only
 * run after parse has set it. Keys that do not parse as numbers are skipped rather than failing
 * the whole response, while a missing "chapter_counts" object throws JSONException. Every parsed
 * idea is stamped with the book id, its chapter, its percent group and the isLocal flag given at
 * construction.
 */
package app.idea;

import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reader.idea.IdeaIndex;
import reader.idea.IdeaItem;

public class IdeaCountParser extends JsonPostRequest<IdeaIndex> {
    public BookItem bookItem;
    /**
     * Built anew in each parse call; the private helpers add chapters to it directly, so it is
     * null until parse runs.
     */
    public IdeaIndex result;
    public boolean isLocal;

    public IdeaCountParser(BookItem item, boolean isLocal) {
        this.bookItem = item;
        this.isLocal = isLocal;
    }

    /**
     * Builds a map of chapter id to (percent to count). Example: {"12":{"0.5":3},"x":1,"7":2}
     * yields 12 → {0.5=3} and 7 → {}, while "x" is skipped because it is not an integer.
     */
    private ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> parseChapterCounts(JSONObject json) throws JSONException {
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterCounts = new ConcurrentHashMap<>();
        JSONObject countEntries = json.getJSONObject("chapter_counts");
        Iterator chapterStr = countEntries.keys();
        while (chapterStr.hasNext()) {
            String key = (String) chapterStr.next();
            // optString renders a nested object as its JSON text, which is why the brace check
            // below can parse it again.
            String value = countEntries.optString(key);

            // parse chapter id
            int chapterId;
            try {
                chapterId = Integer.parseInt(key);
                // Only ids that parse are registered, and they are registered even when their
                // value holds no counts.
                result.addChapter(chapterId);
            } catch (Exception e) {
                continue;
            }

            // count.length > 2, maybe is a json
            if (value.startsWith("{") && value.endsWith("}")) {
                ConcurrentHashMap<Double, Integer> percentCounts = new ConcurrentHashMap<>();
                JSONObject percentEntries = new JSONObject(value);
                Iterator percentStr = percentEntries.keys();
                while (percentStr.hasNext()) {
                    key = (String) percentStr.next();
                    // parse percent
                    try {
                        // A bad percent key or a non-integer count drops only that entry; the
                        // chapter keeps its other counts.
                        double percent = Double.parseDouble(key);
                        int count = percentEntries.getInt(key);
                        percentCounts.put(percent, count);
                    } catch (Exception e) {
                        continue;
                    }
                }
                chapterCounts.put(chapterId, percentCounts);
                continue;
            }

            ConcurrentHashMap<Double, Integer> emptyCounts = new ConcurrentHashMap<>(1);
            chapterCounts.put(chapterId, emptyCounts);
        }
        return chapterCounts;
    }

    private ArrayList<IdeaItem> parseIdeaData(JSONObject json) throws JSONException {
        ArrayList<IdeaItem> ideaItems = new ArrayList<>();
        // optJSONObject gives null when "data" is absent or not an object, so a response with
        // counts only yields an empty list.
        JSONObject chapterEntries = json.optJSONObject("data");
        if (chapterEntries == null) {
            return ideaItems;
        }
        Iterator chapterStr = chapterEntries.keys();
        while (chapterStr.hasNext()) {
            String key = (String) chapterStr.next();
            String ideaStr = chapterEntries.optString(key);

            int chapterId;
            try {
                chapterId = Integer.parseInt(key);
            } catch (Exception e) {
                continue;
            }
            // Every numeric chapter key is added here, even when its value is not an object and
            // contributes no ideas.
            result.addSorted(chapterId);

            // parse ideas for each percent
            if (ideaStr.startsWith("{") && ideaStr.endsWith("}")) {
                JSONObject percentEntries = new JSONObject(ideaStr);
                Iterator percentStr = percentEntries.keys();
                while (percentStr.hasNext()) {
                    key = (String) percentStr.next();
                    double percent;
                    try {
                        percent = Double.parseDouble(key);
                    } catch (Exception e) {
                        continue;
                    }

                    JSONArray ideaArray = percentEntries.optJSONArray(key);
                    for (int i = 0; i < ideaArray.length(); ++i) {
                        // Each array element is read as a string and handed to IdeaItem.fromJson;
                        // book, chapter, group and locality are set after parsing, so they come
                        // from this request rather than from the element.
                        IdeaItem idea = IdeaItem.fromJson(ideaArray.optString(i));
                        idea.bookId = bookItem.mBookID;
                        idea.chapterId = chapterId;
                        idea.groupId = percent;
                        idea.isLocal = isLocal;
                        ideaItems.add(idea);
                    }
                }
            }
        }
        return ideaItems;
    }

    @Override
    public IdeaIndex parse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // The result is replaced, so reusing one parser instance does not carry entries over from
        // an earlier response.
        result = new IdeaIndex();

        // get idea count for each percent
        ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> chapterCounts = parseChapterCounts(json);
        result.addCountMap(chapterCounts);

        // get idea for each percent
        ArrayList<IdeaItem> ideaItems = parseIdeaData(json);
        result.setIdeaList(ideaItems);

        return result;
    }
}
