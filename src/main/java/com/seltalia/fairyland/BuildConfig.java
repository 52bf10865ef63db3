package com.seltalia.fairyland;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
