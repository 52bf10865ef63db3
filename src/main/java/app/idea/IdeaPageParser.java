/*
 * Parses one page of ideas for a single chapter position: the response's "total" and "data" array
 * become an IdeaChapter whose items are tagged with the book, chapter and percent given at
 * construction and marked non-local.
 */
package app.idea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reader.idea.IdeaChapter;
import reader.idea.IdeaItem;

public class IdeaPageParser extends JsonPostRequest<IdeaChapter> {
    public int chapterIndex;
    public int chapterId;
    public Double percent;

    public IdeaPageParser(int bookId, int chapterId, Double percent) {
        this.chapterIndex = bookId;
        this.chapterId = chapterId;
        this.percent = percent;
    }

    @Override
    public IdeaChapter parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        IdeaChapter chapter = new IdeaChapter();
        // The total count is stored through setChapterId; ParagraphIdeaLoader reads it back with
        // getChapterId as the server total.
        chapter.setChapterId(object.optInt("total"));
        // getJSONArray throws when "data" is missing, whereas a missing total becomes 0.
        JSONArray dx = object.getJSONArray("data");
        ArrayList<IdeaItem> items = new ArrayList<>();
        for (int i = 0; i < dx.length(); ++i) {
            IdeaItem ide = IdeaItem.fromJson(dx.getString(i));
            ide.bookId = chapterIndex;
            ide.chapterId = chapterId;
            ide.groupId = percent;
            ide.isLocal = false;
            items.add(ide);
        }
        chapter.addIdeas(items);
        return chapter;
    }
}
