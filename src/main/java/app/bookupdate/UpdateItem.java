/*
 * Carries one update candidate: its ItemType, new and local chapter counts, and a string-keyed
 * integer extras map that putExtra creates on the first write.
 */
package app.bookupdate;

import androidx.collection.ArrayMap;

/**
 * 实体类
 */
public class UpdateItem {
    public static final String MAGIC_ID_KEY = "magicId";

    public enum ItemType {
        EBK3, MAGIC
    }

    public int newChapterCount;
    public int localChapterCount;

    public ItemType itemType;

    public ArrayMap<String, Integer> extras;


    public void putExtra(String key, Integer value) {
        if (extras == null) {
            extras = new ArrayMap<>();
        }
        extras.put(key, value);
    }

    /**
     * Returns -1 when no value has been stored for the key.
     */
    public int getExtra(String key) {
        // A stored -1 cannot be told apart from a missing key.
        if (extras != null && extras.get(key) != null) {
            return extras.get(key);
        } else {
            return -1;
        }
    }
}
