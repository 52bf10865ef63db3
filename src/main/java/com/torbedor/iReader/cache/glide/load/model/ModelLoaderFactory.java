/*
 * Factory that yields a ModelLoader turning one model type into another.
 */
package com.torbedor.iReader.cache.glide.load.model;

public interface ModelLoaderFactory<T, Y> {
    ModelLoader<T, Y> build();
}
