package app.util2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * 描    述：集合工具类
 */
public class CollectionUtil {
	public CollectionUtil() {
		throw new AssertionError();
	}

	/**
	 * **功能：返回 a 和 b 集合间的差异<br>
	 * @param <T>
	 * @param a	集合a
	 * @param b	集合b
	 * @return (a - b) U (b - a)
	 */
	public static <T> List<T> symmetricDifference(List<T> a, List<T> b) {
		if (a == null || a.size() == 0) {
			return b;
		}

		if (b == null || b.size() == 0) {
			return a;
		}

		List<T> result = new ArrayList<T>();
		List<T> dest;
		List<T> other;

		if (a.size() < b.size()) {
			dest = b;
			other = a;
		} else {
			dest = a;
			other = b;
		}

		Map<T, Integer> sign = new HashMap<T, Integer>(dest.size());
		for (T item : dest) {
			sign.put(item, 1);
		}

		for (T item : other) {
			if (sign.get(item) == null) {
				result.add(item);
			} else {
				sign.put(item, 2);
			}
		}

		for (Map.Entry<T, Integer> entry : sign.entrySet()) {
			if (entry.getValue() == 1) {
				result.add(entry.getKey());
			}
		}

		return result;
	}

	/**
	 * **功能：创建 HashSet<br>
	 * @param <E>
	 * @param elements	元素
	 * @return HashSet
	 */
	public static <E> HashSet<E> newHashSet(E... elements) {
		HashSet<E> set = new HashSet<E>(elements.length);
		Collections.addAll(set, elements);
		return set;
	}
}
