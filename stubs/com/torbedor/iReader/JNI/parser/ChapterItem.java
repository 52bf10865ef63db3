// Stand-in for the native reading engine's catalogue entry (the .so is not rebuilt): plain Java data.
package com.torbedor.iReader.JNI.parser;

public class ChapterItem {
    public String mName;
    /** Catalogue depth; top-level entries are 0 or 1 depending on the book format. */
    public int mLevel;
    public boolean mMissing;
    public int mWordCount;
    protected int mId;

    public ChapterItem() {
    }

    public ChapterItem(String name, int id) {
        mName = name;
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
