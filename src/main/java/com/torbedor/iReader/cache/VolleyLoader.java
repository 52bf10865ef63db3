/*
 * Process-wide bitmap loader that wraps a single DigestCallback, created once by init and then
 * used by every get, put and contains call. Each lookup returns null when that loader is missing
 * or the key is empty. Resource images are keyed by resource id plus the current skin name, so
 * each skin caches its own copy. View-bound loads store their ImageContainer as a tag on the view,
 * so a later call on the same view can reuse the result or cancel the pending request. On API 14
 * and above, the loader is registered for component callbacks, and onAppExit unregisters it.
 */
package com.torbedor.iReader.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;

import app.memcache.BitmapLruCache;
import app.memcache.CacheComponentCallbacks;
import app.memcache.MemorySizeCalculator;

import imageloader.DigestCallback;
import imageloader.PluginContext;

public class VolleyLoader {
    /**
     * Volatile, so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile VolleyLoader instance;

    public static final String SUFFIX = "/assets/";
    public static final String SUFFIX_RAW = "/res/raw/";
    public static final String CACHE_LRU = "lru";
    public static final String CACHE_SOFT = "soft";

    public String cacheDir;
    public DigestCallback imageLoader;
    public String skinName;

    public VolleyLoader() {
        init(PATH.getCacheDir(), CACHE_LRU);
    }

    /**
     * The source's hash code and both sizes are joined with no separator; for example "abc" at
     * 100x200 gives "96354" + "100" + "200" = "96354100200".
     */
    private String buildCacheKey(String source, int maxWidth, int maxHeight) {
        return String.valueOf(source.hashCode()) + maxWidth + maxHeight;
    }

    public static VolleyLoader getInstance() {
        if (instance == null) {
            synchronized (VolleyLoader.class) {
                if (instance == null) {
                    instance = new VolleyLoader();
                }
            }
        }
        return instance;
    }

    public void addCache(String url, Bitmap bitmap) {
        if (!PluginContext.isEmpty(url) && imageLoader != null) {
            imageLoader.put(url, bitmap);
        }
    }

    public Bitmap get(Context c, int resId) {
        if (resId == 0 || imageLoader == null) {
            return null;
        }
        // getCurrSkinName maps a null skin to "", so when no skin is set the plain resource lookup
        // is used. Otherwise the key is the id followed by the skin name, for example 42 and
        // "dark" give "42dark".
        if (PluginContext.isEmpty(getCurrSkinName())) {
            return imageLoader.get(c, resId);
        } else {
            String key;
            key = resId + skinName;
            return imageLoader.get(c, resId, key);
        }
    }

    /**
     * Uses the skinName argument in place of the current skin, which lets a caller fetch another
     * skin's copy of a resource.
     */
    public Bitmap get(Context c, int resId, String skinName) {

        if (imageLoader == null) {
            return null;
        }

        if (resId == 0) {
            return null;
        }

        if (PluginContext.isEmpty(skinName)) {
            return imageLoader.get(c, resId);
        } else {
            String key;
            key = resId + skinName;
            return imageLoader.get(c, resId, key);
        }
    }

    public Bitmap get(Context c, String key) {
        if (!PluginContext.isEmpty(key) && imageLoader != null) {
            return imageLoader.get(c, key);
        }
        return null;
    }

    public Bitmap get(Context c, String key, int requestWidth, int requestHeight) {

        if (!PluginContext.isEmpty(key) && imageLoader != null) {
            return imageLoader.get(c, key, requestWidth, requestHeight);
        }
        return null;

    }
  public Bitmap get(String key, int requestWidth, int requestHeight) {
        if (!PluginContext.isEmpty(key) && imageLoader != null) {
            return imageLoader.get(key, requestWidth, requestHeight);
        }
        return null;

    }

    /**
     * Sizes of 0 are passed on unchanged as the requested width and height.
     */
    public ImageContainer get(View view, String defaultCache, String requestUrl, ImageListener imageListener) {
        return get(view, defaultCache, requestUrl, imageListener, 0, 0);
    }


    public ImageContainer get(View view, String defaultCache, String requestUrl, ImageListener imageListener,
            int requestWidth, int requestHeight) {
        if (imageLoader == null)
            return null;

        if (PluginContext.isEmpty(requestUrl))
            return null;

        int viewId = view.getId();
        String cacheKey = PluginContext.buildKey(requestUrl, requestWidth, requestHeight);
        
        // View.setTag(int, Object) rejects keys that are not app resource ids, so views whose id
        // is not positive or is not an app resource id fall back to an untagged load.
        if (viewId <= 0 || (viewId >>> 24) < 2) {
            // For example, id 0x7f0a0012 shifts to 0x7f and gets tagged, while 0x01020002 shifts
            // to 1 and takes this path. Nothing is stored on the view here, so a repeat call
            // cannot reuse or cancel the earlier load.
            return get(defaultCache, requestUrl, imageListener, requestWidth, requestHeight);
        }

        // The tag keyed by the view's own id holds the container from the last call on this view,
        // or null before the first call.
        ImageContainer imageContainer = (ImageContainer) view.getTag(viewId);
        
        if (imageContainer != null
                && !PluginContext.isBitmapInvalid(imageContainer.mBitmap)
                && cacheKey.equals(imageContainer.mTaskCacheKey)) {
        	//View 已持有同一 key 的有效图片时直接复用
            imageListener.onResponse(imageContainer, true);
            return imageContainer;
        }else if (imageContainer != null){
        	// The view now wants a different key, or its old bitmap is no longer valid, so the
        	// pending request is cancelled before a new container replaces the tag.
        	imageContainer.cancelRequest();
        }
        
        imageContainer = imageLoader.load(defaultCache, requestUrl, imageListener, requestWidth, requestHeight);
        // Storing the container lets the next call on this view compare its key against
        // mTaskCacheKey.
        view.setTag(viewId, imageContainer);
        return imageContainer;
    }
    /**
     * Gives one view several independent image slots, one for each index.
     */
    public ImageContainer get(View view, String defaultCache, String requestUrl, ImageListener imageListener,
            int requestWidth, int requestHeight,int index) {
        if (imageLoader == null)
            return null;

        if (PluginContext.isEmpty(requestUrl))
            return null;

        int viewId = view.getId();
        String cacheKey = PluginContext.buildKey(requestUrl, requestWidth, requestHeight);
        
        if (viewId <= 0 || (viewId >>> 24) < 2) {
            return get(defaultCache, requestUrl, imageListener, requestWidth, requestHeight);
        }
        
        // Index 0 keeps the view id, index 1 doubles it and index 2 triples it, so each slot reads
        // and writes its own tag.
        viewId = viewId*(index+1);

        ImageContainer imageContainer = (ImageContainer) view.getTag(viewId);
        if (imageContainer != null
                && !PluginContext.isBitmapInvalid(imageContainer.mBitmap)
                && cacheKey.equals(imageContainer.mTaskCacheKey)) {
            imageListener.onResponse(imageContainer, true);
            return imageContainer;
        }else if (imageContainer != null){
        	imageContainer.cancelRequest();
        }
        
        // Unlike the overload without an index, this load passes an extra true flag and an
        // explicit RGB_565 format.
        imageContainer = imageLoader.load(defaultCache, requestUrl, true, imageListener, requestWidth, requestHeight, Bitmap.Config.RGB_565);
        view.setTag(viewId, imageContainer);
        return imageContainer;
    }

    public Bitmap getCachedBitmap(String defaultCache, int requestWidth, int requestHeight) {
        // Returns null when the loader is missing, instead of failing.
        return imageLoader == null ? null : imageLoader.getCached(defaultCache, requestWidth, requestHeight);
    }

    public Bitmap getCachedBitmap(String cacheKey) {
        // Unlike the overload above, this one requires init to have set imageLoader already.
        return imageLoader.get(cacheKey);
    }

    public void cancelImage(ImageContainer container) {
    }

    @Deprecated
    public ImageContainer get(String defaultCache, String requestUrl, ImageListener imageListener) {
        return get(defaultCache, requestUrl, imageListener, 0, 0);
    }

    public ImageContainer get(String defaultCache, String requestUrl, ImageListener imageListener, Bitmap.Config format) {
        return get(defaultCache, requestUrl, imageListener, 0, 0, format);
    }

    public ImageContainer get(String defaultCache, String requestUrl, ImageListener imageListener, int requestWidth,
            int requestHeight) {
        return get(defaultCache, requestUrl, imageListener, requestWidth, requestHeight, Bitmap.Config.RGB_565);
    }

    public ImageContainer get(String defaultCache, String requestUrl, ImageListener imageListener, int requestWidth,
            int requestHeight, Bitmap.Config format) {
        if (imageLoader == null) {
            return null;
        }
        // With no request URL, a synthetic one is built from cacheDir and buildCacheKey. This
        // calls hashCode on defaultCache, so defaultCache must be non-null in that case.
        String imageRequestUrl = PluginContext.isEmpty(requestUrl) ? cacheDir
                + buildCacheKey(defaultCache, requestWidth, requestHeight) : requestUrl;

        ImageContainer imageContainer = imageLoader.load(defaultCache, imageRequestUrl, imageListener, requestWidth,
                requestHeight, format);

        return imageContainer;
    }

    /**
     * Runs only once, because a non-null imageLoader returns early. Only the LRU type creates a
     * memory cache, sized by MemorySizeCalculator; any other type, including null, passes a null
     * cache to the loader.
     */
    public final void init(String cacheDir, String cacheType) {
        if (imageLoader != null) {
            return;
        }
        this.cacheDir = cacheDir;
        BitmapLruCache bitmapCache = null;
        if (cacheType != null && cacheType.equalsIgnoreCase(CACHE_LRU)) {
            MemorySizeCalculator calculator = new MemorySizeCalculator.Builder(APP.getAppContext()).build();

            int maxSize = calculator.getMaxSize();
            bitmapCache = new BitmapLruCache(maxSize);
        }

        // Context.registerComponentCallbacks exists from API 14, so the callback-aware loader is
        // registered only there. Older devices get a plain DigestCallback.
        if (Build.VERSION.SDK_INT >= 14) {
            imageLoader = new CacheComponentCallbacks(bitmapCache);
            APP.getAppContext().registerComponentCallbacks((CacheComponentCallbacks) imageLoader);
        } else {
            imageLoader = new DigestCallback(bitmapCache);
        }

    }

    /**
     * Undoes the registration made in init. imageLoader is left set, so a later init call returns
     * early and does not register again.
     */
    public void onAppExit() {
        if (Build.VERSION.SDK_INT >= 14) {
            if (imageLoader != null) {
                if (imageLoader instanceof CacheComponentCallbacks) {
                    APP.getAppContext().unregisterComponentCallbacks(
                            (CacheComponentCallbacks) imageLoader);
                }
            }
        }
    }

    public void resumeLoadBitmap() {
    }

    public void pauseLoadBitmap() {
    }

    public boolean isCached(String key) {
        // Null and "" both report not cached. Any other key requires imageLoader to be non-null.
        if (key == null || key.equals("")) {
            return false;
        }

        return imageLoader.contains(key);
    }

    /**
     * Synchronized with getCurrSkinName, so a skin switch is seen by later resource lookups.
     */
    public synchronized void switchSkinName(String skinName) {
        this.skinName = skinName;

    }

    public synchronized String getCurrSkinName() {
        if (skinName == null) {
            return "";
        } else {
            return skinName;
        }
    }

    public DigestCallback getImageLoader() {
        return imageLoader;
    }

}
