package com.torbedor.iReader.cache.glide.load.model;

import java.io.IOException;

/**
 * 把一种来源 (如 GlideUrl) 读成另一种数据 (如 InputStream)
 */
public interface ModelLoader<T, Y> {
    Y load(T model) throws IOException;
}
