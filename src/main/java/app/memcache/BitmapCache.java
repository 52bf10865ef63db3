/*
 * Contract for a string-keyed bitmap memory cache that can be emptied outright or trimmed
 * according to a system memory level.
 */
package app.memcache;

import android.graphics.Bitmap;

/**
 * 缓存位图
 * 
 */
public interface BitmapCache
{
    public void clearMemory();

    public void trimMemory(int level);

    public Bitmap remove(String id);

    public Bitmap put(String id, Bitmap bitmap);

    public Bitmap get(String id);
}
