/*
 * Generic LRU cache bounded by summed item size rather than entry count. An access-ordered
 * LinkedHashMap keeps the least recently used entry first, and currentSize tracks the sum of
 * sizeOf over stored values. Every put trims from the front until the total fits maxSize,
 * reporting each eviction through entryRemoved.
 */
package app.memcache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 依据不同的尺寸进行LRU缓存的实现
 */
public abstract class SizedLruCache<T, Y>
{
    public final LinkedHashMap<T, Y> map ;
    public final int initialSize;
    public int currentSize = 0;
    public int maxSize;

    public SizedLruCache(int maxSize)
    {
        // The true flag selects access order, so get moves an entry to the most recently used end
        // and iteration starts at the next eviction candidate.
        this.map = new LinkedHashMap<T, Y>(100,0.75f, true);
        this.initialSize = maxSize;
        this.maxSize = maxSize;
    }
    private void trimToMaxSize()
    {
        trimToSize(maxSize);
    }

    /**
     * 缓存最大值为初始大小与乘数的乘积, 乘数小于0抛错
     *
     * @param multiplier 相对初始缓存大小的乘数
     */
    synchronized public void setSizeMultiplier(float multiplier)
    {
        if (multiplier < 0)
        {
            throw new IllegalArgumentException("Multiplier 必须大于或等于0");
        }
        // E.g. initialSize 1000 with multiplier 0.5 gives 500, and entries are evicted at once
        // down to that.
        maxSize = Math.round(initialSize * multiplier);
        trimToMaxSize();
    }

    /** 返回当前最大缓存大小. */
    synchronized public int getMaxSize()
    {
        return maxSize;
    }

    /** 清空内存缓存. */
    public void clearMemory()
    {
        trimToSize(0);
    }

    /** 从缓存中删除key及其相应的值，如果key存在且值不为null */
    synchronized public Y remove(T key)
    {
        final Y value = map.remove(key);
        if (value != null)
        {
            currentSize -= sizeOf(value);
        }
        return value;
    }

    /** 返回与key对应的值，如果key对应的值存在，则需要对应项重新放在LruCache的头部. */
    synchronized public Y get(T key)
    {
        return map.get(key);
    }

    /** 输入一个值，并与key相对应, 如果key存在则key对应的先前的值被返回 */
    synchronized public Y put(T key, Y item)
    {
        final int itemSize = sizeOf(item);
        // An item at least as large as the whole budget is not stored. It goes straight to
        // entryRemoved, any existing value under the key stays, and null is returned.
        if (itemSize >= maxSize)
        {
            entryRemoved(key, item);
            return null;
        }
        final Y result = map.put(key, item);
        if (item != null)
        {
            currentSize += sizeOf(item);
        }
        if (result != null)
        {
            currentSize -= sizeOf(result);
        }
        // E.g. maxSize 100 holding A(40) then B(50): putting C(30) raises the total to 120, so A,
        // the least recently used, is evicted, leaving 80.
        trimToMaxSize();
        return result;
    }

    /** 返回当前缓存的大小. */
    synchronized public int size()
    {
        return currentSize;
    }

    public abstract int sizeOf(Y y);

    /**
     * Called for LRU evictions and oversized puts, but not by remove.
     */
    public void entryRemoved(T key, Y value)
    {
        // 默认不做任何事.
    }

    /** 从最久未使用的条目开始删除，直到当前大小不超过给定值. */
    synchronized public void trimToSize(int maxSize)
    {
        while (currentSize > maxSize)
        {
            final Iterator<Map.Entry<T, Y>> iterator = map.entrySet().iterator();
            Map.Entry<T, Y> last;
            if (iterator.hasNext())
            {
                last = iterator.next();
            } else
            {
                // Stops once the map is empty even if currentSize still exceeds the target.
                break;
            }
            final Y value = last.getValue();
            currentSize -= sizeOf(value);
            final T key = last.getKey();
            map.remove(key);
            entryRemoved(key, value);
        }
    }

    /** 如果可以找到缓存的结果则返回true. */
   synchronized public boolean contains(T key)
    {
        return map.containsKey(key);
    }
}
