/*
 * Holds the ideas for one group id, arranged by position percent.
 */
package reader.idea;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 按位置分组的想法
 */
public class IdeaGroup {

    public int groupId = 0;
    public HashMap<Double, ArrayList<IdeaItem>> ideasByPosition = new HashMap<>();

    public void setGroupId(int id) {
        groupId = id;
    }

    public int getGroupId() {
        return groupId;
    }

    /**
     * An empty map is replaced by the given map itself. Otherwise its entries are copied in, and a
     * percent already present gets the new list instead of a merged one.
     */
    public void addIdeasByPosition(HashMap<Double, ArrayList<IdeaItem>> list) {
        if (ideasByPosition == null || ideasByPosition.size() == 0) {
            ideasByPosition = list;
        } else {
            ideasByPosition.putAll(list);
        }
    }

    public HashMap<Double, ArrayList<IdeaItem>> getIdeasByPosition() {
        return ideasByPosition;
    }



}
