/*
 * Tracks, for one book, which chapters have ideas, how many ideas sit at each position percent of
 * a chapter, and the chapter names. countMap holds counts from loaded idea lists, set per chapter
 * by updateCounts or copied in by addCountMap and merge. positionCountMap holds signed local
 * adjustments from markLocal. When updateCounts loads a position, it drops that position's local
 * adjustment, so the two maps do not count the same change twice.
 */
package reader.idea;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 想法章节索引
 */
public class IdeaIndex {

	public Object lock = new Object();
	/**
	 * 章节列表
	 */
	public ArrayList<Integer> chapterList = new ArrayList<>();
	public String bookKey;

	/**
	 * Chapter ids in ascending order without duplicates, unlike chapterList, which keeps insertion
	 * order.
	 */
	public TreeSet<Integer> sortedChapters = new TreeSet<>();
	/**
	 * key章节索引，value比例-计数
	 */
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> countMap = new ConcurrentHashMap<>();
	/**
	 * Only non-zero adjustments are kept; a position whose adjustments cancel out is removed.
	 */
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> positionCountMap = new ConcurrentHashMap<>();
	public ArrayList<IdeaItem> ideaList = new ArrayList<>();

	public ConcurrentHashMap<Integer, String> nameMap = new ConcurrentHashMap<>();

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}

	// <chapterId,<比例,count>>
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getPositionCountMap() {
		return positionCountMap;
	}

	public ArrayList<IdeaItem> getIdeaList() {
		return ideaList;
	}

	public boolean hasChapter(int chapterIdx) {
		return chapterList.contains(chapterIdx);
	}

	// <chapterId,<比例,count>>
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> getCountMap() {
		return countMap;
	}

	public void addSorted(int chapterId) {
		sortedChapters.add(chapterId);
	}

	public void addChapter(int key) {
		if (!chapterList.contains(key)) {
			chapterList.add(key);
		}
	}

	public boolean hasCount(int key) {
		return countMap.containsKey(key);
	}

	public ArrayList<Integer> getChapterList() {
		return chapterList;
	}

	/**
	 * Adds or subtracts one and stores the result, removing the entry when it reaches 0. Adding
	 * twice and then removing leaves 1; removing without adding leaves -1.
	 */
	public void updatePositionCount(int chapterId, double percent, boolean add) {
		ConcurrentHashMap<Double, Integer> previous = positionCountMap.get(chapterId);
		if (previous == null) {
			previous = new ConcurrentHashMap<>();
			positionCountMap.put(chapterId, previous);
		}
		Integer r = previous.get(percent);
		int count = (r == null ? 0 : r);
		count = count + (add ? 1 : -1);
		if (count != 0) {
			previous.put(percent, count);
		} else {
			previous.remove(percent);
		}
	}

	/**
	 * A note added (add) or removed on this device at chapterId/percent, counted until the server
	 * counts are fetched again.
	 */
	public void markLocal(int chapterId, double percent, boolean add) {
		updatePositionCount(chapterId, percent, add);
	}

	/**
	 * A null map becomes a new empty map, so getPositionCountMap does not return null afterwards.
	 */
	public void setPositionCountMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> map) {
		positionCountMap = map == null ? new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>() : map;
	}

	public void removeCounts(Integer... chapters) {
		for (int i = 0; i < chapters.length; i++) {
			if (chapters[i] != null) {
				countMap.remove(chapters[i]);
			}
		}
	}

	public void addCountMap(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> currentCountMap) {
		if (currentCountMap != null) {
			countMap.putAll(currentCountMap);
		}
	}

	public void setIdeaList(ArrayList<IdeaItem> datas) {
		ideaList = datas;
	}

	/**
	 * other's chapters are first removed from countMap, then its counts are put in. A chapter that
	 * other lists but has no counts for ends up with none. On the same key, its names overwrite ours.
	 */
	public void merge(IdeaIndex other) {
		if (other == null) {
			return;
		}
		if (other.chapterList != null) {
			// Chapters are appended without the duplicate check that addChapter applies.
			chapterList.addAll(other.chapterList);
			for (int i = 0; i < other.chapterList.size(); i++) {
				countMap.remove(other.chapterList.get(i));
			}

		}

		if (countMap == null) {
			countMap = other.countMap;
		} else {
			if (other.countMap != null) {
				countMap.putAll(other.countMap);
			}

		}
		if (other.sortedChapters != null)
			sortedChapters.addAll(other.sortedChapters);

		if (nameMap == null) {
			nameMap = other.getNameMap();
		} else if (other.getNameMap() != null) {
			nameMap.putAll(other.getNameMap());
		}

	}

	public ConcurrentHashMap<Integer, String> getNameMap() {
		return nameMap;
	}

	public void addNames(HashMap<Integer, String> map) {
		if (map != null) {
			nameMap.putAll(map);
		}
	}

	/**
	 * Only percents present in dataMap change. Each is set to its list size, or removed when the
	 * list is null or empty, and any local adjustment for it is dropped. Other percents in the
	 * chapter keep their counts.
	 */
	public void updateCounts(int chapterId, HashMap<Double, ArrayList<IdeaItem>> dataMap, int total) {
		ConcurrentHashMap<Double, Integer> c = countMap.get(chapterId);
		ConcurrentHashMap<Double, Integer> p = positionCountMap.get(chapterId);
		if (c == null) {
			c = new ConcurrentHashMap<>();
			countMap.put(chapterId, c);
		}
		Iterator<Double> iter = dataMap.keySet().iterator();
		while (iter.hasNext()) {
			double value = iter.next();
			ArrayList<IdeaItem> items = dataMap.get(value);
			int count = items == null ? 0 : items.size();
			if (count == 0) {
				c.remove(value);
			} else {
				c.put(value, count);
			}
			if (p != null) {
				p.remove(value);
			}
		}

	}
}
