// Stand-in for the native reading engine's in-book gallery record (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.engine;

import java.util.ArrayList;
import java.util.List;

public class JNIGalleryImageInfo {
    public List<String> mImages = new ArrayList<>();
    public List<String> mMainTitles = new ArrayList<>();
    public List<String> mSubTitles = new ArrayList<>();

    public List<String> getGalleryImages() {
        return mImages;
    }

    public List<String> getGalleryMainTitles() {
        return mMainTitles;
    }

    public List<String> getGallerySubTitles() {
        return mSubTitles;
    }
}
