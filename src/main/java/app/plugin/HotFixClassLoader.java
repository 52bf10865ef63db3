/*
 * A class loader that answers findClass from a chain of patch dex files. The constructor adds the
 * first patch and addDexPath appends more. findClass tries them in insertion order and returns the
 * first hit.
 */
package app.plugin;

import java.io.File;
import java.util.ArrayList;

import dalvik.system.DexClassLoader;

/**
 * 插在宿主 ClassLoader 与其原父加载器之间. 宿主先问父加载器, 所以补丁 dex 里的类先于宿主自己的类被找到.
 * 每个补丁一个 DexClassLoader, 先加入的优先.
 */
public class HotFixClassLoader extends ClassLoader {
    private final ArrayList<DexClassLoader> mDexLoaders = new ArrayList<DexClassLoader>();
    private final ArrayList<String> mPathInfos;
    private ClassLoader mBaseClassLoader;

    public HotFixClassLoader(String dexPath, String optimizedDir, String libPath, ArrayList<String> pathInfos, ClassLoader parent) {
        super(parent);
        // A given list is kept as is, not copied; it records which pathInfos already have a
        // loader.
        mPathInfos = pathInfos != null ? pathInfos : new ArrayList<String>();
        mDexLoaders.add(new DexClassLoader(dexPath, optimizedDir, libPath, parent));
    }

    /**
     * 被替换了父加载器的宿主 ClassLoader, 卸下补丁时把父加载器还给它
     */
    public void setBaseClassLoader(ClassLoader baseClassLoader) {
        mBaseClassLoader = baseClassLoader;
    }

    /**
     * 同一 pathInfo 只加一次
     */
    public synchronized void addDexPath(String dexPath, String libPath, String pathInfo) {
        if (mPathInfos.contains(pathInfo)) {
            return;
        }
        mPathInfos.add(pathInfo);
        // Its optimized dex output goes next to the dex file, while the first loader uses the
        // directory passed to the constructor.
        mDexLoaders.add(new DexClassLoader(dexPath, new File(dexPath).getParent(), libPath, getParent()));
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        ArrayList<DexClassLoader> loaders;
        synchronized (this) {
            // Snapshot under the lock so addDexPath can append while a lookup iterates.
            loaders = new ArrayList<DexClassLoader>(mDexLoaders);
        }
        for (DexClassLoader loader : loaders) {
            try {
                return loader.loadClass(name);
            } catch (ClassNotFoundException e) {
                // 下一个补丁
            }
        }
        throw new ClassNotFoundException(name + " in hotfix loader");
    }
}
