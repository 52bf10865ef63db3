/*
 * Holds one chapter id with the list of ideas gathered for it.
 */
package reader.idea;

import java.util.ArrayList;

/**
 * 章节
 */
public class IdeaChapter {

    public int chapterId = 0;
    public ArrayList<IdeaItem> ideas = new ArrayList<>();

    public void setChapterId(int id) {
        chapterId = id;
    }

	public int getChapterId() {
		return chapterId;
	}

    /**
     * When the list is empty, the given list itself is adopted rather than copied, so later
     * additions also appear in the caller's list; otherwise the items are appended.
     */
    public void addIdeas(ArrayList<IdeaItem> list) {
        if (ideas == null || ideas.size() == 0) {
            ideas = list;
        } else {
            ideas.addAll(list);
        }
    }

    public ArrayList<IdeaItem> getIdeas() {
		return ideas;
    }


}
