/*
 * Hook interface with two callbacks, each given the Context plus either the GlideBuilder to
 * configure or the Glide instance built from it.
 */
package com.torbedor.iReader.cache.glide.module;

import android.content.Context;

import com.torbedor.iReader.cache.glide.Glide;
import com.torbedor.iReader.cache.glide.GlideBuilder;

/**
 * 配置 Glide: applyOptions 在构建前设定选项, registerComponents 在构建后注册加载器
 */
public interface GlideModule {
    void applyOptions(Context context, GlideBuilder builder);

    void registerComponents(Context context, Glide glide);
}
