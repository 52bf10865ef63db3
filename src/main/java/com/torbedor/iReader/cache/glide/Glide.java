/*
 * Holds one process-wide image configuration, created lazily on the first get. GlideModuleImpl
 * sets options on a GlideBuilder, the built instance gets its loader factories registered, and
 * only then is it published. Loaders are kept in a map keyed by model and resource class names,
 * and load builds a fresh loader from the matching factory on each call.
 */
package com.torbedor.iReader.cache.glide;

import android.content.Context;

import com.torbedor.iReader.cache.GlideModuleImpl;
import com.torbedor.iReader.cache.glide.load.DecodeFormat;
import com.torbedor.iReader.cache.glide.load.engine.cache.DiskLruCacheFactory;
import com.torbedor.iReader.cache.glide.load.model.ModelLoaderFactory;
import com.torbedor.iReader.cache.glide.module.GlideModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 图片加载的全局配置: 由 GlideModuleImpl 设定解码格式与磁盘缓存, 并注册按来源类型取数据的加载器
 */
public class Glide {
    private static volatile Glide sGlide;

    public final DecodeFormat decodeFormat;
    public final DiskLruCacheFactory diskCache;
    private final Map<String, ModelLoaderFactory<?, ?>> mLoaders = new HashMap<>();

    Glide(DecodeFormat decodeFormat, DiskLruCacheFactory diskCache) {
        this.decodeFormat = decodeFormat;
        this.diskCache = diskCache;
    }

    public static Glide get(Context context) {
        // Double-checked locking on the volatile field: the outer check skips the lock after
        // setup, and the inner one stops two threads from both building an instance.
        if (sGlide == null) {
            synchronized (Glide.class) {
                if (sGlide == null) {
                    GlideModule module = new GlideModuleImpl();
                    GlideBuilder builder = new GlideBuilder();
                    module.applyOptions(context, builder);
                    Glide glide = builder.build();
                    module.registerComponents(context, glide);
                    // Assigned after registerComponents so no caller gets an instance without its
                    // loaders.
                    sGlide = glide;
                }
            }
        }
        return sGlide;
    }

    public synchronized <T, Y> void register(Class<T> modelClass, Class<Y> resourceClass, ModelLoaderFactory<T, Y> factory) {
        // A second factory for the same pair replaces the first.
        mLoaders.put(key(modelClass, resourceClass), factory);
    }

    /**
     * 用注册的加载器把 model 读成 resourceClass 类型的数据; 没有对应加载器时抛 IOException
     */
    @SuppressWarnings("unchecked")
    public <T, Y> Y load(T model, Class<Y> resourceClass) throws IOException {
        ModelLoaderFactory<T, Y> factory;
        synchronized (this) {
            // Lookup uses the model's exact runtime class, e.g. the key
            // "java.lang.String->java.io.InputStream" for a String model. A subclass of a
            // registered class finds nothing, and a null model throws NullPointerException.
            factory = (ModelLoaderFactory<T, Y>) mLoaders.get(key(model.getClass(), resourceClass));
        }
        if (factory == null) {
            throw new IOException("no loader for " + model.getClass().getName());
        }
        return factory.build().load(model);
    }

    private static String key(Class<?> modelClass, Class<?> resourceClass) {
        return modelClass.getName() + "->" + resourceClass.getName();
    }
}
