/*
 * Relays system memory callbacks to the BitmapCache held in the inherited cache field. Low memory
 * empties it, trim requests pass their level straight through, and configuration changes are
 * ignored.
 */
package app.memcache;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import imageloader.DigestCallback;

public class CacheComponentCallbacks extends DigestCallback implements ComponentCallbacks2
{

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
    }

    @Override
    public void onLowMemory()
    {
        if (cache != null)
        {
            cache.clearMemory();
        }
    }

    @Override
    public void onTrimMemory(int i)
    {
        if (cache != null)
        {
            cache.trimMemory(i);
        }
    }

    public CacheComponentCallbacks(BitmapCache cache)
    {
        super(cache);
    }
}
