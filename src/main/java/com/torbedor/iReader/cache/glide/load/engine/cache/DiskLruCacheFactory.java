/*
 * Holds a disk cache directory and size limit, and maps a URL to an absolute path named "glide_"
 * plus the URL's MD5, so equal URLs always share one file.
 */
package com.torbedor.iReader.cache.glide.load.engine.cache;

import com.torbedor.iReader.tools.MD5;

import java.io.File;

/**
 * 磁盘缓存目录: 每个地址对应目录下一个以其 MD5 命名的文件
 */
public class DiskLruCacheFactory {
    public final String directory;
    public final int maxSize;

    public DiskLruCacheFactory(String directory, int maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    public String getCachePath(String url) {
        return new File(directory, "glide_" + MD5.getMD5(url)).getAbsolutePath();
    }
}
