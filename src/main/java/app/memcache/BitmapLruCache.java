/*
 * LRU bitmap cache sized by pixel bytes. Evicted bitmaps are kept as weak references, so a miss in
 * get can still recover a bitmap the garbage collector has not yet reclaimed. trimMemory maps
 * system trim levels to either a full clear or a halving.
 */
package app.memcache;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 图片资源缓存
 */
public class BitmapLruCache extends SizedLruCache<String, Bitmap> implements BitmapCache
{
    /**
     * Filled by entryRemoved on every eviction or oversized put; an entry leaves only when get
     * reads it or a later eviction under the same key replaces it.
     */
    public HashMap<String, WeakReference<Bitmap>> weakRefs = new HashMap<String, WeakReference<Bitmap>>();
    public BitmapLruCache(int size)
    {
        super(size);
    }

    @Override
    public void trimMemory(int level)
    {
        // MODERATE and above clear everything, BACKGROUND halves the bytes in use (e.g. 8 MB trims
        // to 4 MB), and lower levels such as UI_HIDDEN leave the cache untouched.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE)
        {
            clearMemory();
        }
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND)
        {
            trimToSize(size() / 2);//回收一半
        }
    }

    @Override
    public void entryRemoved(String key, Bitmap bitmap)
    {
        super.entryRemoved(key, bitmap);
        weakRefs.put(key, new WeakReference<Bitmap>(bitmap));
    }

    /**
     * On a miss the weak reference is consumed either way; a bitmap that is still alive and not
     * recycled is put back into the LRU, otherwise null is returned.
     */
    @Override
    synchronized public Bitmap get(String key)
    {
        Bitmap result = super.get(key);
        if (result == null)
        {
            WeakReference<Bitmap> ref = weakRefs.get(key);
            if (ref != null)
            {
                result = ref.get();
                weakRefs.remove(key);
                if (result != null)
                {
                    if (result.isRecycled())
                    {
                        result = null;
                    }
                    else {
                        // This put may itself evict other entries, which then move into weakRefs.
                        put(key, result);//放入缓存
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int sizeOf(Bitmap value)
    {
        return value.getByteCount();
    }
}
